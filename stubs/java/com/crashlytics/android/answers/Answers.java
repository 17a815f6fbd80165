// Stand-in for Fabric Answers (com.crashlytics.android.answers): only the members this project calls.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
    /** The kit installed by Fabric.with, or null before that. */
    public static Answers getInstance() {
        return Fabric.getKit(Answers.class);
    }

    public void logPurchase(PurchaseEvent event) {
        Fabric.callsForTest().add(new Object[] {"logPurchase", event.attributes});
    }

    public void logCustom(CustomEvent event) {
        Fabric.callsForTest().add(new Object[] {"logCustom", event.name, event.attributes});
    }
}

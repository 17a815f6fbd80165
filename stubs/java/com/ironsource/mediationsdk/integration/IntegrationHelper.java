// Stand-in for the IronSource mediation SDK (com.ironsource.mediationsdk): only the members this project calls.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

public class IntegrationHelper {
    public static void validateIntegration(Activity activity) {
        Log.i("IntegrationHelper", "IronSource stand-in: integration is complete (rewarded video)");
    }
}

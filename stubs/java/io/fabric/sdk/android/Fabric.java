// Stand-in for the Fabric SDK (io.fabric.sdk.android): only the members this project calls.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Fabric {
    private static final List<Object[]> CALLS = new CopyOnWriteArrayList<Object[]>();
    private static volatile Fabric singleton;

    private final List<Kit> kits;
    private final boolean debuggable;

    private Fabric(List<Kit> kits, boolean debuggable) {
        this.kits = kits;
        this.debuggable = debuggable;
    }

    /**
     * Test accessor: every call that reached Fabric, Crashlytics or Answers, as {method, args...}:
     * {"with", List<Kit>, debuggable}, {"setUserIdentifier", id}, {"logPurchase", attributes},
     * {"logCustom", name, attributes}.
     */
    public static List<Object[]> callsForTest() {
        return CALLS;
    }

    /** The first call initialises Fabric with its kits; later calls keep that instance. */
    public static synchronized Fabric with(Fabric fabric) {
        if (singleton == null) {
            singleton = fabric;
            CALLS.add(new Object[] {"with", fabric.kits, fabric.debuggable});
        }
        return singleton;
    }

    /** The installed kit of this class, or null before Fabric.with installed one. */
    public static <T extends Kit> T getKit(Class<T> type) {
        Fabric fabric = singleton;
        if (fabric != null) {
            for (Kit kit : fabric.kits) {
                if (type.isInstance(kit)) {
                    return type.cast(kit);
                }
            }
        }
        return null;
    }

    public static class Builder {
        private Kit[] kits = new Kit[0];
        private boolean debuggable;

        public Builder(Context context) {
        }

        public Builder kits(Kit... kits) {
            this.kits = kits;
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Fabric build() {
            return new Fabric(Arrays.asList(kits.clone()), debuggable);
        }
    }
}

// Stand-in for the Fabric SDK (io.fabric.sdk.android): only the members this project calls.
package io.fabric.sdk.android;

public abstract class Kit {
}

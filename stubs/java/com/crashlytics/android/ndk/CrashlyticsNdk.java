// Stand-in for Crashlytics NDK (com.crashlytics.android.ndk): only the members this project calls.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}

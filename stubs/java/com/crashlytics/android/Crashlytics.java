// Stands in for Crashlytics' com.crashlytics.android.Crashlytics (written from the app's calls, not
// the real library). Crash reporting is a service this build does not rebuild.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}

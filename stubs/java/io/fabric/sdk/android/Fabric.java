// Stands in for Fabric's io.fabric.sdk.android.Fabric (written from the app's calls, not the real
// library). Crash reporting is a service this build does not rebuild: the kits are only logged.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final String TAG = "Fabric";

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i(TAG, kit.getClass().getSimpleName() + " started; no crash reports are sent");
        }
    }
}

// Stands in for the C2DM client library's com.google.android.c2dm.C2DMBroadcastReceiver (written
// from the app's calls, not the real library). Hands the push service's broadcasts to the app's
// C2DMReceiver service.
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        C2DMBaseReceiver.runIntentInService(context, intent);
    }
}

// Stands in for the C2DM client library's com.google.android.c2dm.C2DMBaseReceiver (written from
// the app's calls, not the real library).
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

/**
 * Turns the push service's intents into callbacks, on the service's worker thread: a REGISTRATION
 * intent with an id stores it and calls onRegistered, one marked unregistered clears it and calls
 * onUnregistered, one with an error calls onError; a RECEIVE intent calls onMessage.
 */
public abstract class C2DMBaseReceiver extends IntentService {
    private static final String TAG = "C2DMBaseReceiver";

    public C2DMBaseReceiver(String senderId) {
        super(senderId);
    }

    protected abstract void onMessage(Context context, Intent intent);

    public abstract void onError(Context context, String errorId);

    public void onRegistered(Context context, String registrationId) throws IOException {
    }

    public void onUnregistered(Context context) {
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (C2DMessaging.REGISTRATION.equals(intent.getAction())) {
            handleRegistration(context, intent);
        } else if (C2DMessaging.RECEIVE.equals(intent.getAction())) {
            onMessage(context, intent);
        }
    }

    private void handleRegistration(Context context, Intent intent) {
        String registrationId = intent.getStringExtra(C2DMessaging.EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(C2DMessaging.EXTRA_ERROR);
        if (intent.getStringExtra(C2DMessaging.EXTRA_UNREGISTERED) != null) {
            C2DMessaging.clearRegistrationId(context);
            onUnregistered(context);
        } else if (error != null) {
            onError(context, error);
        } else if (registrationId != null) {
            C2DMessaging.setRegistrationId(context, registrationId);
            try {
                onRegistered(context, registrationId);
            } catch (IOException e) {
                Log.e(TAG, "onRegistered failed", e);
            }
        }
    }

    /** Starts the app's service, named <package>.C2DMReceiver, with the push service's intent. */
    static void runIntentInService(Context context, Intent intent) {
        intent.setClassName(context, context.getPackageName() + ".C2DMReceiver");
        context.startService(intent);
    }
}

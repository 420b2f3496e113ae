// Stands in for the C2DM client library's com.google.android.c2dm.C2DMessaging (written from the
// app's calls, not the real library). It is also the push service itself: an id is made here and
// handed to the app the way the service hands it over, as a REGISTRATION broadcast to the app's
// own package.
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class C2DMessaging {
    static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.google.android.c2dm";
    private static final String REGISTRATION_ID = "dm_registration";

    public static void register(Context context, String senderId) {
        Intent intent = registrationIntent(context);
        if (senderId == null || senderId.length() == 0) {
            intent.putExtra(EXTRA_ERROR, "INVALID_SENDER");
        } else {
            intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
        }
        context.sendBroadcast(intent);
    }

    public static void unregister(Context context) {
        Intent intent = registrationIntent(context);
        intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
        context.sendBroadcast(intent);
    }

    /** The stored id, or "" when not registered. */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(REGISTRATION_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString(REGISTRATION_ID, registrationId).commit();
    }

    static void clearRegistrationId(Context context) {
        preferences(context).edit().remove(REGISTRATION_ID).commit();
    }

    private static Intent registrationIntent(Context context) {
        Intent intent = new Intent(REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        return intent;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}

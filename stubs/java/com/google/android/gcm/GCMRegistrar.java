/*
 * Stand-in for Google Cloud Messaging's client library (com.google.android.gcm), a push service
 * that can't be had here. Registering issues a registration id and hands it to the app's
 * GCMIntentService as GCM would; the service stores it and routes the GCM intents to its
 * callbacks.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.Arrays;
import java.util.UUID;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String KEY_REGISTRATION_ID = "regId";

    /**
     * The emulated device carries GCM, so there is nothing to refuse.
     */
    public static void checkDevice(Context context) {
    }

    /**
     * Checks that the app declares the permission GCM messages are sent under.
     */
    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
    }

    /**
     * Issues an id for this device and these senders and delivers it to the app's
     * GCMIntentService.
     */
    public static void register(Context context, String... senderIds) {
        // The id comes straight to the app's service here; the library asks Google's service and
        // gets it back through a broadcast receiver.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String registrationId = UUID.nameUUIDFromBytes((context.getPackageName() + androidId + Arrays.toString(senderIds)).getBytes()).toString();
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        intent.putExtra("registration_id", registrationId);
        context.startService(intent);
    }
}

/*
 * Stand-in for the Flurry SDK (com.flurry.android), an ad service that can't be had here. Loads answer "no ad"
 * through the listener given, unless a test switches hasAd on; a show then reports the ad
 * displayed and closed.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
    /** Whether a session is running; ads are fetched only within one. */
    static boolean inSession;

    public static void setUserId(String id) {
    }

    public static void onStartSession(Context context, String apiKey) {
        inSession = true;
    }

    public static void onEndSession(Context context) {
        inSession = false;
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void setLogLevel(int level) {
    }
}

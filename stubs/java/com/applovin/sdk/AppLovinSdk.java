/*
 * Stand-in for the AppLovin SDK (com.applovin), an ad service that can't be had here. Loads answer "no ad"
 * through the listener given, unless a test switches hasAd on; a show then reports the ad
 * displayed and closed, with its video played through.
 */
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdk {
    /** Whether the network has an ad to give; a test may switch it on. */
    public static boolean hasAd = false;

    private static AppLovinSdk instance;
    private final AppLovinAdService adService = new AppLovinAdService();

    public static void initializeSdk(Context context) {
        getInstance(context);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public AppLovinAdService getAdService() {
        return adService;
    }
}

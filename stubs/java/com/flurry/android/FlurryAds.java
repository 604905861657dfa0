/*
 * Stand-in for the Flurry SDK (com.flurry.android), an ad service that can't be had here. Loads answer "no ad"
 * through the listener given, unless a test switches hasAd on and a session is running; a show
 * then reports the ad displayed and closed.
 */
package com.flurry.android;

import android.content.Context;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class FlurryAds {
    /** Whether the network has an ad to give; a test may switch it on. */
    public static boolean hasAd = false;

    private static FlurryAdListener listener;
    private static final Set<String> fetched = new HashSet<String>();

    public static void setAdListener(FlurryAdListener adListener) {
        listener = adListener;
    }

    public static void enableTestAds(boolean enabled) {
    }

    public static void setUserCookies(Map<String, String> cookies) {
    }

    public static void fetchAd(Context context, String adSpace, ViewGroup viewGroup, FlurryAdSize size) {
        if (hasAd && FlurryAgent.inSession) {
            fetched.add(String.valueOf(adSpace));
            listener.spaceDidReceiveAd(adSpace);
        } else {
            listener.spaceDidFailToReceiveAd(adSpace);
        }
    }

    public static void displayAd(Context context, String adSpace, ViewGroup viewGroup) {
        if (fetched.remove(String.valueOf(adSpace)) && listener.shouldDisplayAd(adSpace, FlurryAdType.WEB_TAKEOVER)) {
            listener.onAdOpened(adSpace);
            listener.onRendered(adSpace);
            listener.onAdClosed(adSpace);
        } else {
            listener.onRenderFailed(adSpace);
        }
    }
}

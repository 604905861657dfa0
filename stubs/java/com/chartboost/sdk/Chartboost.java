/*
 * Stand-in for the Chartboost SDK (com.chartboost.sdk), an ad service that can't be had here. Loads answer "no ad"
 * through the listener given, unless a test switches hasAd on; a show then reports the ad
 * displayed and closed.
 */
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

public final class Chartboost {
    /** Whether the network has an ad to give; a test may switch it on. */
    public static boolean hasAd = false;

    private static ChartboostDelegate delegate;
    private static final Set<String> cached = new HashSet<String>();

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    /**
     * The delegate hears back before this returns here; the SDK answers later, from the network.
     */
    public static void cacheInterstitial(String location) {
        if (hasAd && delegate.shouldRequestInterstitial(location)) {
            cached.add(location);
            delegate.didCacheInterstitial(location);
        } else {
            delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
        }
    }

    public static void showInterstitial(String location) {
        if (cached.remove(location) && delegate.shouldDisplayInterstitial(location)) {
            delegate.didDisplayInterstitial(location);
            delegate.didDismissInterstitial(location);
            delegate.didCloseInterstitial(location);
        } else {
            delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
        }
    }

    /**
     * Interstitials close as soon as they are shown here, so there is never one to take the back
     * key.
     */
    public static boolean onBackPressed() {
        return false;
    }
}

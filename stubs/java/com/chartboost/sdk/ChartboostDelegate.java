/*
 * Stand-in for the Chartboost SDK (com.chartboost.sdk), an ad service that can't be had here. Loads answer "no ad"
 * through the listener given, unless a test switches hasAd on; a show then reports the ad
 * displayed and closed.
 */
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

/**
 * Every callback is abstract here, so a subclass must implement all of them; in the Chartboost SDK
 * they have default bodies, with the should methods answering true.
 */
public abstract class ChartboostDelegate {
    public abstract boolean shouldRequestInterstitial(String location);

    public abstract boolean shouldDisplayInterstitial(String location);

    public abstract void didCacheInterstitial(String location);

    public abstract void didFailToLoadInterstitial(String location, CBError.CBImpressionError error);

    public abstract void didDismissInterstitial(String location);

    public abstract void didCloseInterstitial(String location);

    public abstract void didClickInterstitial(String location);

    public abstract void didDisplayInterstitial(String location);

    public abstract boolean shouldRequestMoreApps(String location);

    public abstract boolean shouldDisplayMoreApps(String location);

    public abstract void didFailToLoadMoreApps(String location, CBError.CBImpressionError error);

    public abstract void didCacheMoreApps(String location);

    public abstract void didDismissMoreApps(String location);

    public abstract void didCloseMoreApps(String location);

    public abstract void didClickMoreApps(String location);

    public abstract void didDisplayMoreApps(String location);

    public abstract void didFailToRecordClick(String uri, CBError.CBClickError error);

    public abstract boolean shouldDisplayRewardedVideo(String location);

    public abstract void didCacheRewardedVideo(String location);

    public abstract void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error);

    public abstract void didDismissRewardedVideo(String location);

    public abstract void didCloseRewardedVideo(String location);

    public abstract void didClickRewardedVideo(String location);

    public abstract void didCompleteRewardedVideo(String location, int reward);

    public abstract void didDisplayRewardedVideo(String location);
}

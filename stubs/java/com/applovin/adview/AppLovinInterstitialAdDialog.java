/*
 * Stand-in for the AppLovin SDK (com.applovin), an ad service that can't be had here. Loads answer "no ad"
 * through the listener given, unless a test switches hasAd on; a show then reports the ad
 * displayed and closed, with its video played through.
 */
package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

public final class AppLovinInterstitialAdDialog {
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAdVideoPlaybackListener videoListener;

    AppLovinInterstitialAdDialog() {
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    /**
     * This stub ignores the click listener; the AppLovin SDK calls it when the ad is clicked.
     */
    public void setAdClickListener(AppLovinAdClickListener listener) {
    }

    public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener) {
        videoListener = listener;
    }

    /**
     * Shows the ad, plays its video through and closes it; without an ad nothing is shown.
     */
    public void showAndRender(AppLovinAd ad) {
        if (ad == null) {
            return;
        }
        displayListener.adDisplayed(ad);
        videoListener.videoPlaybackBegan(ad);
        videoListener.videoPlaybackEnded(ad, 100, true);
        displayListener.adHidden(ad);
    }
}

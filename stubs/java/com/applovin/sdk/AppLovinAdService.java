/*
 * Stand-in for the AppLovin SDK (com.applovin), an ad service that can't be had here. Loads answer "no ad"
 * through the listener given, unless a test switches hasAd on; a show then reports the ad
 * displayed and closed, with its video played through.
 */
package com.applovin.sdk;

public final class AppLovinAdService {
    private static final int NO_FILL = 204;

    AppLovinAdService() {
    }

    public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener) {
        if (AppLovinSdk.hasAd) {
            listener.adReceived(new AppLovinAd() {
            });
        } else {
            listener.failedToReceiveAd(NO_FILL);
        }
    }
}

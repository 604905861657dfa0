/*
 * Stand-in for the AppLovin SDK (com.applovin), an ad service that can't be had here. Loads answer "no ad"
 * through the listener given, unless a test switches hasAd on; a show then reports the ad
 * displayed and closed, with its video played through.
 */
package com.applovin.adview;

import android.app.Activity;

import com.applovin.sdk.AppLovinSdk;

public final class AppLovinInterstitialAd {
    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Activity activity) {
        return new AppLovinInterstitialAdDialog();
    }
}

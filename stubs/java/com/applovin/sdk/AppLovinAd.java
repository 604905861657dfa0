/*
 * Stand-in for the AppLovin SDK (com.applovin), an ad service that can't be had here. Loads answer "no ad"
 * through the listener given, unless a test switches hasAd on; a show then reports the ad
 * displayed and closed, with its video played through.
 */
package com.applovin.sdk;

public interface AppLovinAd {
}

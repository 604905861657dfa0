/*
 * Stand-in for the Flurry SDK (com.flurry.android), an ad service that can't be had here. Loads answer "no ad"
 * through the listener given, unless a test switches hasAd on; a show then reports the ad
 * displayed and closed.
 */
package com.flurry.android;

public enum FlurryAdSize {
    FULLSCREEN
}

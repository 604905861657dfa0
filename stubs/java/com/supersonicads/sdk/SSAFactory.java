/*
 * Stand-in for the Supersonic SDK (com.supersonicads.sdk), an ad service that can't be had here. Loads answer "no ad"
 * through the listener given, unless a test switches hasAd on; a show then reports the ad
 * displayed and closed, with its reward credited.
 */
package com.supersonicads.sdk;

import android.content.Context;

public final class SSAFactory {
    private static SSAPublisher publisher;

    public static synchronized SSAPublisher getPublisherInstance(Context context) {
        if (publisher == null) {
            publisher = new SSAPublisher();
        }
        return publisher;
    }
}

/*
 * Stand-in for the HyprMX SDK (com.hyprmx.android.sdk), an ad service that can't be had here.
 * Preparing answers "no offers" unless a test switches hasAd on. A shown offer runs as an activity
 * started for a result; the result handed back completes the offer (RESULT_OK) or cancels it.
 */
package com.hyprmx.android.sdk;

import android.app.Activity;
import android.content.Intent;

import com.hyprmx.android.sdk.api.data.Offer;
import com.hyprmx.android.sdk.api.data.OffersAvailableResponse;
import com.hyprmx.android.sdk.utility.OfferHolder;

public class HyprMXPresentation {
    static final int REQUEST_CODE = 0x4859;

    private Offer offer;

    public void prepare(OfferHolder.OnOffersAvailableResponseReceivedListener listener) {
        if (HyprMXHelper.hasAd) {
            offer = new Offer();
            listener.onOffersAvailable(new OffersAvailableResponse());
        } else {
            listener.onNoOffersAvailable(new OffersAvailableResponse());
        }
    }

    public void show(Activity activity) {
        HyprMXHelper.showing = offer;
        activity.startActivityForResult(new Intent("com.hyprmx.android.sdk.SHOW_OFFER"), REQUEST_CODE);
    }
}

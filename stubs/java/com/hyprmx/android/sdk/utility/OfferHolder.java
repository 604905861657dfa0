/*
 * Stand-in for the HyprMX SDK (com.hyprmx.android.sdk), an ad service that can't be had here.
 * Preparing answers "no offers" unless a test switches hasAd on. A shown offer runs as an activity
 * started for a result; the result handed back completes the offer (RESULT_OK) or cancels it.
 */
package com.hyprmx.android.sdk.utility;

import com.hyprmx.android.sdk.api.data.OffersAvailableResponse;

public class OfferHolder {
    public interface OnOffersAvailableResponseReceivedListener {
        void onOffersAvailable(OffersAvailableResponse response);

        void onNoOffersAvailable(OffersAvailableResponse response);

        void onError(int errorCode);
    }
}

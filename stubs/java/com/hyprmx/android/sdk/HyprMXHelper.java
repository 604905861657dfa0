/*
 * Stand-in for the HyprMX SDK (com.hyprmx.android.sdk), an ad service that can't be had here.
 * Preparing answers "no offers" unless a test switches hasAd on. A shown offer runs as an activity
 * started for a result; the result handed back completes the offer (RESULT_OK) or cancels it.
 */
package com.hyprmx.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.hyprmx.android.sdk.api.data.Offer;

public class HyprMXHelper {
    /** Whether the network has offers to give; a test may switch it on. */
    public static boolean hasAd = false;

    public interface HyprMXListener {
        void onOfferCompleted(Offer offer);

        void onOfferCancelled(Offer offer);

        void onNoContentAvailable();

        void onUserOptedOut();
    }

    private static HyprMXHelper instance;
    static Offer showing;

    private HyprMXHelper() {
    }

    public static HyprMXHelper getInstance(Context context, String distributorId, String propertyId, String userId) {
        instance = new HyprMXHelper();
        return instance;
    }

    public static HyprMXHelper getInstance() {
        return instance;
    }

    /**
     * The stand-in never holds rewards back, so there are none to deliver.
     */
    public void deliverPendingRewards(Activity activity) {
    }

    /**
     * Ends the offer being shown when its activity's result comes back.
     */
    public static void processActivityResult(Activity activity, int requestCode, int resultCode, Intent data, HyprMXListener listener) {
        if (requestCode != HyprMXPresentation.REQUEST_CODE) {
            return;
        }
        Offer offer = showing;
        showing = null;
        if (offer == null) {
            listener.onNoContentAvailable();
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onOfferCompleted(offer);
        } else {
            listener.onOfferCancelled(offer);
        }
    }

    public static void handleOnBackPressed() {
    }
}

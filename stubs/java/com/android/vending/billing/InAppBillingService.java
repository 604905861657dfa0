/*
 * Stand-in for Google Play's in-app billing service (version 3), a billing service that can't be
 * had here. Every purchase answers "not paid" (the user cancelled) unless a test's own call sets
 * it to pay; a paid purchase answers with its purchase data, as Google Play reports it.
 */
package com.android.vending.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public final class InAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;

    public interface PurchaseListener {
        void onPurchaseFinished(int responseCode, String purchaseData, String signature);
    }

    private static boolean paying = false;

    /** For tests only: whether purchases are paid. */
    public static void setPaying(boolean pay) {
        paying = pay;
    }

    /**
     * Runs the purchase flow; the listener hears the outcome on the main thread.
     */
    public static void purchase(final Context context, final String sku, final String developerPayload, final PurchaseListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!paying) {
                    listener.onPurchaseFinished(RESULT_USER_CANCELED, null, null);
                    return;
                }
                try {
                    String token = UUID.randomUUID().toString();
                    String data = new JSONObject()
                            .put("orderId", "GPA." + token.substring(0, 18))
                            .put("packageName", context.getPackageName())
                            .put("productId", sku)
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", 0)
                            .put("developerPayload", developerPayload)
                            .put("purchaseToken", token)
                            .toString();
                    // The signature here is the data's hex hash code, not the Base64 RSA signature
                    // that Google Play sends.
                    listener.onPurchaseFinished(RESULT_OK, data, Integer.toHexString(data.hashCode()));
                } catch (JSONException e) {
                    listener.onPurchaseFinished(RESULT_USER_CANCELED, null, null);
                }
            }
        });
    }
}

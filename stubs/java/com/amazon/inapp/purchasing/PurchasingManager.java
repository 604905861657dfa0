/*
 * Stand-in for Amazon's in-app purchasing (com.amazon.inapp.purchasing), a billing service that
 * can't be had here. A purchase request gets its request id, and no purchase ever completes.
 */
package com.amazon.inapp.purchasing;

import java.util.UUID;

public final class PurchasingManager {
    public static String initiatePurchaseRequest(String sku) {
        return UUID.randomUUID().toString();
    }
}

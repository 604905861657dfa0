/*
 * Parses the billing service's purchase JSON once. It keeps the raw text and the signature for
 * forwarding, and extracts the order id, product id and developer payload. Malformed data throws
 * JSONException from the constructor, which StoreHelperV3 treats as a failed purchase.
 */
package com.tellenix.eldorado.billingv3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A completed Google Play purchase, as the billing service reports it: its JSON purchase data and
 * signature.
 */
public class Purchase
{
	private final String originalJson;
	private final String signature;
	private final String orderId;
	private final String sku;
	private final String developerPayload;

	public Purchase(String purchaseData, String signature) throws JSONException
	{
		JSONObject json = new JSONObject( purchaseData );
		this.originalJson = purchaseData;
		this.signature = signature;
		// optString yields "" for a missing key instead of throwing, so only JSON that cannot be
		// parsed fails.
		this.orderId = json.optString( "orderId" );
		this.sku = json.optString( "productId" );
		this.developerPayload = json.optString( "developerPayload" );
	}

	public String getOriginalJson()
	{
		return originalJson;
	}

	public String getSignature()
	{
		return signature;
	}

	public String getDeveloperPayload()
	{
		return developerPayload;
	}

	public String toSplunkString()
	{
		// For example, product "gems_1" with order "A1" gives "&sku=gems_1&order_id=A1"; the
		// values are appended without encoding.
		return "&sku=" + sku + "&order_id=" + orderId;
	}
}

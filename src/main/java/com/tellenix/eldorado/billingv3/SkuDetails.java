/*
 * Reads a product's id and price from the billing service's JSON; a missing field becomes "" and
 * malformed JSON throws JSONException.
 */
package com.tellenix.eldorado.billingv3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the billing service describes it.
 */
public class SkuDetails
{
	private final String sku;
	private final String price;

	public SkuDetails(String json) throws JSONException
	{
		JSONObject o = new JSONObject( json );
		sku = o.optString( "productId" );
		price = o.optString( "price" );
	}

	public String toSplunkString()
	{
		// Builds a query-style fragment such as "&sku=gems_1&price=0.99", with the values appended
		// without encoding.
		return "&sku=" + sku + "&price=" + price;
	}
}

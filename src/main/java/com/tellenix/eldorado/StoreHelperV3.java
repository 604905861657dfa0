/*
 * Runs the Google Play store as a lazily created singleton. Inventory requests pass straight to
 * StoreHelper. purchaseItem records the Lua handler on StoreHelper, logs the start, and launches
 * an in-app billing purchase whose listener sorts the outcome into cancel, success or failure.
 * Each outcome is logged to Splunk and posted to Lua through StoreHelper.
 */
package com.tellenix.eldorado;

import com.android.vending.billing.InAppBillingService;
import com.tellenix.eldorado.billingv3.Purchase;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The store on Google Play: the inventory comes from the game server, as with any store, and
 * purchases go through Google Play's in-app billing. Results reach the engine through
 * StoreHelper's handler.
 */
public class StoreHelperV3
{
	private static final Logger logger = LoggerFactory.getLogger( StoreHelperV3.class );

	private static StoreHelperV3 singletonObject;

	/**
	 * The method is synchronized, so concurrent first calls still create a single instance.
	 */
	public static synchronized StoreHelperV3 sharedManager()
	{
		if (singletonObject == null)
			singletonObject = new StoreHelperV3();
		return singletonObject;
	}

	public void getStoreInventory(String playerID, String authToken, boolean allPackages, Integer nHandler)
	{
		StoreHelper.sharedManager().getStoreInventory( playerID, authToken, allPackages, nHandler );
	}

	/**
	 * The purchase id travels as the developer payload, so the completed purchase names it.
	 */
	public void purchaseItem(String playerID, String authToken, final String productID, final String purchaseID, int nHandler)
	{
		final StoreHelper store = StoreHelper.sharedManager();
		// The handler is stored on the shared StoreHelper before billing starts, and it replaces
		// any handler stored by an earlier purchase.
		store.m_LastPurchaseCallback = nHandler;
		new SplunkLog().setLog( "iap_purchase_start" ).setProductID( productID ).setPurchaseID( purchaseID ).setLuaHandler( nHandler ).dispatch();

		InAppBillingService.purchase( store.getActivity(), productID, purchaseID, new InAppBillingService.PurchaseListener() {
			@Override
			public void onPurchaseFinished(int responseCode, String purchaseData, String signature)
			{
				// A user cancel is handled first and returns early, so it is never logged or
				// posted as a failure.
				if (responseCode == InAppBillingService.RESULT_USER_CANCELED) {
					new SplunkLog().setLog( "iap_purchase_cancel" ).setProductID( productID ).setPurchaseID( purchaseID ).dispatch();
					store.postBillingCancelToLua();
					return;
				}
				try {
					// Any other non-OK code becomes an exception carrying the code, so it joins
					// parse errors in the single catch below.
					if (responseCode != InAppBillingService.RESULT_OK)
						throw new IllegalStateException( "billing response " + responseCode );
					Purchase purchase = new Purchase( purchaseData, signature );
					new SplunkLog().setLog( "iap_purchase_success" ).setPurchase( purchase ).dispatch();
					// The raw purchase JSON is reparsed and the signature added to it, so Lua
					// receives {"result":"success","data":{...purchase
					// fields...,"signature":...}}.
					JSONObject data = new JSONObject( purchase.getOriginalJson() );
					data.put( "signature", purchase.getSignature() );
					store.postBillingSuccessToLua( new JSONObject().put( "result", "success" ).put( "data", data ).toString() );
				}
				catch (Exception e) {
					logger.error( "Purchase of {} failed. e={}", productID, e.toString() );
					new SplunkLog().setLog( "iap_purchase_failure" ).setProductID( productID ).setPurchaseID( purchaseID )
							.setError( e.toString() ).setErrorCode( responseCode ).dispatch();
					// Lua receives only an empty failure string; the product, the error and the
					// response code go to the log and to Splunk.
					store.postBillingFailureToLua( "" );
				}
			}
		} );
	}
}

/*
 * Routes store inventory and purchase requests from native code onto the UI thread, and sends them
 * to StoreHelperV3 unless EldoradoApplication.USES_AMAZON_STORE() holds. For inventory, it issues
 * HTTP request 1000, reshapes the JSON reply and queues it on the GL view's thread for the native
 * callback. Purchases start through PurchasingManager, and the handler ID waits in
 * m_LastPurchaseCallback until a success, failure or cancel post delivers a result and resets it
 * to 0. validateAmazonPurchase sends request 1010, keeps the purchase token in an outstanding set
 * and removes it once the server accepts it. One shared instance from sharedManager holds the
 * activity, so setActivity must run before the static entry points.
 */
package com.tellenix.eldorado;

import android.app.Activity;
import android.text.TextUtils;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.tellenix.eldorado.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HttpTask reports every finished request to HttpTaskDelegate_onComplete, which picks the handler
 * by request ID.
 */
public class StoreHelper implements HttpTask.HttpTaskDelegate {
    private static final Logger logger = LoggerFactory.getLogger(StoreHelper.class);
    
    /**
     * A value of 0 means no purchase is waiting. Only one purchase is tracked, so a second
     * purchaseItem before the first response overwrites the first handler.
     */
    int m_LastPurchaseCallback = 0;

    /**
     * Created lazily by sharedManager.
     */
    private static StoreHelper singletonObject;
    /**
     * Needed for runOnUiThread, for building each HttpTask and, cast to eldorado, for the GL view
     * queue; it stays null until setActivity.
     */
    Activity				    m_Activity;

    private static boolean      m_hasReportedBillingVersion = false;

    /**
     * Static entry point that moves the work to the UI thread. The four values travel in the
     * IGRunnable and come back as arg1 and arg2 for the player ID and token, obj for the boxed
     * handler and obj2 for the boxed flag.
     */
    public static void androidGetStoreInventory(final String playerID, final String authToken, final boolean allPackages, final int nHandler) {
        logger.trace("Getting store inventory");
        sharedManager().getActivity().runOnUiThread(new IGRunnable(playerID, authToken, nHandler, allPackages) {
            @Override
            public void run() {
                Integer nCallback = (Integer)obj;
                Boolean bAllPackages = (Boolean)obj2;
                // Only builds using that store take this class's own HTTP inventory path; all
                // others go to StoreHelperV3.
                if (!EldoradoApplication.USES_AMAZON_STORE()) {
                    StoreHelperV3.sharedManager().getStoreInventory(arg1, arg2, bAllPackages, nCallback);
                } else {
                    StoreHelper.sharedManager().getStoreInventory(arg1, arg2, bAllPackages, nCallback);
                }
            }
        });
    }

    public static void androidPurchaseItem(final String playerID, final String authToken, final String productID, final String purchaseID, final int nHandler) {
        // The five values travel in an Object[] and are read back by index, so the order of the
        // array must match indices 0 to 4 below.
        sharedManager().getActivity().runOnUiThread(new IGRunnable(new Object[] {playerID, authToken, productID, purchaseID, nHandler}) {
            @Override
            public void run() {
                String sPlayerID = (String) args[0];
                String sAuthToken = (String) args[1];
                String sProductID = (String) args[2];
                String sPurchaseID = (String) args[3];
                Integer nCallback = (Integer)args[4];

				if (!EldoradoApplication.USES_AMAZON_STORE()){
					StoreHelperV3.sharedManager().purchaseItem(sPlayerID, sAuthToken, sProductID, sPurchaseID, nCallback);
				} else {
					StoreHelper.sharedManager().purchaseItem(sPlayerID, sAuthToken, sProductID, sPurchaseID, nCallback);
				}
            }
        });
    }

    /**
     * Only starts the purchase; the outcome arrives later through one of the post methods, which
     * use the handler saved here.
     */
    public void purchaseItem(String playerID, String authToken, String productID, String purchaseID, int nHandler) {
        logger.debug("Purchasing item: {} purchaseID={}", productID, purchaseID);
        boolean ok = false;

        try {
            if (EldoradoApplication.USES_AMAZON_STORE()) {
                // The returned request ID is only logged and is never matched against later
                // responses.
                String requestId = PurchasingManager.initiatePurchaseRequest(productID);
                logger.debug("purchase requestId={}", requestId);
                ok = true;
            } else {
                // should never get here
                logger.error("Should not be here");
                assert (false);
            }
        } catch (Exception e) {
            logger.error("Exception purchasing item: {}", e.toString());
            ok = false;
        }

        // Saved after the try so that both paths keep the handler. On failure it is used at once
        // below; on success it waits for the asynchronous response.
        m_LastPurchaseCallback = nHandler;
        if (!ok){
            // An empty string makes postBillingFailureToLua send its default err_android_billing
            // JSON.
            postBillingFailureToLua("");
        } else {
            // wait for the purchase response callback
        }

    }

    /**
     * Non-empty input goes to the handler unchanged. Because of this, callers such as
     * onCompleteHttpValidateAmazonPurchase can pass bare codes like err_http_error, which are not
     * wrapped in JSON.
     */
    public void postBillingFailureToLua(String inResponse) {
        logger.info("postBillingFailureToLua: {}", inResponse);

        int nHandler = m_LastPurchaseCallback;
        // A handler of 0 means nothing is waiting or it was already answered, so the response is
        // only logged.
        if (nHandler == 0) {
            logger.error("Got billing failure response but no Lua handler. response={}", inResponse);
        } else {
            String response;
            if (!TextUtils.isEmpty(inResponse)) {
                response = inResponse;
            } else {
                response = "{ \"result\": \"err_android_billing\" }";
            }

            JNIUtils.callLuaHandlerWithString(nHandler, response);
            // Clearing it means a duplicate or late response can't call the same handler a second
            // time.
            m_LastPurchaseCallback = 0;
        }
    }

    /**
     * Sends the fixed err_cancel JSON to the pending handler and clears it, like the failure path.
     */
    public void postBillingCancelToLua() {
        int nHandler = m_LastPurchaseCallback;
        if (nHandler == 0) {
            logger.error("Got billing cancel response but no lua handler");
        } else {
            String response = "{ \"result\": \"err_cancel\" }";
            JNIUtils.callLuaHandlerWithString(nHandler, response);
            m_LastPurchaseCallback = 0;
        }
    }

    /**
     * Passes jsonResponse to the handler as given, then clears the handler.
     */
    public void postBillingSuccessToLua(String jsonResponse) {
        logger.info("postBillingSuccessToLua: {}", jsonResponse);

        int nHandler = m_LastPurchaseCallback;
        if (nHandler == 0) {
            logger.error("Got billing success response but no lua handler. response={}", jsonResponse);
        } else {
            JNIUtils.callLuaHandlerWithString(nHandler, jsonResponse);
            m_LastPurchaseCallback = 0;
        }
    }

    @Override
    public void HttpTaskDelegate_onComplete(int requestID, int err, int responseCode, int responseLength, String response, List<String> headers, HttpTask controller) {
        // These IDs must match the ones set in getStoreInventory (1000) and validateAmazonPurchase
        // (1010).
        if (requestID == 1000) {
            onCompleteHttpGetStoreInventory(requestID, err, responseCode, response, headers, controller);
        } else if (requestID == 1010) {
            onCompleteHttpValidateAmazonPurchase(requestID, err, responseCode, response, headers, controller);
        } else {
            logger.error("http onComplete but we don't handle it. requestID={} response={}", requestID, response);
        }
    }

    /**
     * Tries the JNIUtils defaults first, then DefaultsManager, and returns defaultValue only when
     * both are empty. For example, if JNIUtils gives "" and DefaultsManager gives "42", the result
     * is "42".
     */
    private static String getValueFromDefaults(String key, String defaultValue) {
        String value = JNIUtils.defaultsGetStringForKey(key, "");
        if (!TextUtils.isEmpty(value)) {
            defaultValue = value;
        } else {
            value = DefaultsManager.getAppString(key, "");
            if (!TextUtils.isEmpty(value)) {
                defaultValue = value;
            }
        }
        return defaultValue;
    }

    /**
     * Returns false only when the player ID or auth token is empty. True means the request was
     * sent, not that the purchase is valid; that result comes through
     * onCompleteHttpValidateAmazonPurchase.
     */
    public boolean validateAmazonPurchase(String amazonUserId, String purchaseToken, String sku) {
        boolean ok = true;

        HttpTask httpClient = new HttpTask(m_Activity, this);

        String url = JNIUtils.getBaseRequestURL("/api/verify_amazon_receipt/");

        String playerID = getValueFromDefaults("pref.player_id", "");
        if (TextUtils.isEmpty(playerID)) {
            logger.error("empty {}", "pref.player_id");
            ok = false;
        } else {
            String authToken = getValueFromDefaults("pref.persist_auth_token", "");
            if (TextUtils.isEmpty(authToken)) {
                logger.error("empty {}", "pref.persist_auth_token");
                ok = false;
            } else {
                // seed our outstanding purchase request with this token
                DefaultsManager.addToStringSetKindle("eldorado.amazon.iap.outstanding", purchaseToken);

                List<NameValuePair> urlParams = new ArrayList();
                urlParams.add(new org.apache.http.message.BasicNameValuePair("uid", playerID));
                urlParams.add(new org.apache.http.message.BasicNameValuePair("token", authToken));
                urlParams.add(new org.apache.http.message.BasicNameValuePair("amazon_user_id", amazonUserId));
                urlParams.add(new org.apache.http.message.BasicNameValuePair("purchase_token", purchaseToken));
                urlParams.add(new org.apache.http.message.BasicNameValuePair("sku", sku));
                urlParams.add(new org.apache.http.message.BasicNameValuePair("client_app_id", Integer.toString(2)));
                // The HttpTask carries this map so that the completion handler can find which
                // token to remove from the outstanding set.
                Map<String, String> userInfo = new HashMap<String, String>();
                userInfo.put("amazon_user_id", amazonUserId);
                userInfo.put("purchase_token", purchaseToken);
                httpClient.setUserInfo(userInfo);
                // Builds the form-encoded key=value&... query string from the parameters, in list
                // order.
                String queryStr = URLEncodedUtils.format(urlParams, (String) null);

                // ID 1010 sends the completion to onCompleteHttpValidateAmazonPurchase.
                HttpTask.HttpTaskArgs args = new HttpTask.HttpTaskArgs(1010, url, queryStr, false);
                logger.debug("Issuing request: {}", url);
                httpClient.execute(args);
            }
        }

        return (ok);
    }

    public void onCompleteHttpValidateAmazonPurchase(int requestID, int err, int responseCode, String response, List<String> headers, HttpTask controller) {
        // Anything other than err 0 with HTTP 200 falls to the else branch and posts
        // err_http_error.
        if ((err == 0) && (responseCode == 200)) {
            JSONObject jsonData = null;

            try {
                jsonData = new JSONObject(response);
            } catch (Exception e) {
                logger.error("Exception parsing AMZN purchase response={} e={}", response, e.toString());
            }

            if (jsonData == null) {
                postBillingFailureToLua("err_json_format");
            } else {
                String resultVal = JSONUtil.getString(jsonData, "result", "");
                // A missing or empty "result" counts as success, as does "success"; any other
                // value, such as "invalid", posts the default failure.
                if (!resultVal.equals("") && !resultVal.equals("success")) {
                    logger.error("Invalid result on AMZN validation response: {}", resultVal);
                    postBillingFailureToLua("");
                } else {
                    JSONObject jsonResult = null;
                    String jsonResultStr = "";
                    try {
                        // On success the server object is wrapped as
                        // {"result":"success","data":{...}} before it goes to the handler.
                        jsonResult = new JSONObject();
                        jsonResult.put("result", "success");
                        jsonResult.put("data", jsonData);
                        jsonResultStr = jsonResult.toString();
                    } catch (Exception e) {
                        logger.error("Exception serializing JSON. e={}", e.toString());
                    }
                    if (jsonResult == null) {
                        logger.error("Error normalizing purchase json data");
                        postBillingFailureToLua("err_json_format");
                    } else {
                        postBillingSuccessToLua(jsonResultStr);

                        // the purchase got validated, remove this purchase token from the outstanding list
                        Map<String, String> userInfo = (Map<String, String>)controller.getUserInfo();
                        // The token comes from the userInfo set in validateAmazonPurchase, not
                        // from the server reply.
                        DefaultsManager.removeFromStringSetKindle("eldorado.amazon.iap.outstanding", userInfo.get("purchase_token"));
                    }
                }
            }
        } else {
            logger.error("HTTP error validating receipt err={} responseCode={} response={}", err, responseCode, response);
            postBillingFailureToLua("err_http_error");
        }
    }

    public void getStoreInventory(String playerID,String authToken,boolean allPackages, Integer nHandler) {
        HttpTask httpClient = new HttpTask(m_Activity, this);
        // The handler travels as the HttpTask's user info, so onCompleteHttpGetStoreInventory
        // knows which callback to answer.
        httpClient.setUserInfo(nHandler);

        String url = JNIUtils.getBaseRequestURL("/api/currency_packages/");

        List<NameValuePair> urlParams = new ArrayList();
        urlParams.add(new org.apache.http.message.BasicNameValuePair("uid",playerID));
        urlParams.add(new org.apache.http.message.BasicNameValuePair("token",authToken));
        urlParams.add(new org.apache.http.message.BasicNameValuePair("mobile","1"));
        // The flag is sent as "1" or "0".
        String allStr = allPackages ? "1" : "0";
        urlParams.add(new org.apache.http.message.BasicNameValuePair("all",allStr));
        urlParams.add(new org.apache.http.message.BasicNameValuePair("client_app_id", Integer.toString(2)));
        String queryStr = URLEncodedUtils.format(urlParams, (String) null);

        HttpTask.HttpTaskArgs args = new HttpTask.HttpTaskArgs(1000, url, queryStr, false);
        logger.debug("Issuing request: {}", url);

        httpClient.execute(args);
    }

    public void onCompleteHttpGetStoreInventory(int requestID, int err, int responseCode, String response, List<String> headers, HttpTask controller) {
        // Relies on getStoreInventory having stored an Integer; unboxing a null would throw here.
        Integer nCallback = (Integer)controller.getUserInfo();
        int callbackID = nCallback;

        // On a transport error or a non-200 status, the handler gets err_iap JSON with both codes.
        if (!((err == 0) && (responseCode == 200))) {
            logger.error("error in store request {}: err={} responseCode={} response={}", "/api/currency_packages/", err, responseCode, response);
            String jsonErrResponse;
            jsonErrResponse = getJSONErrResponse(err, responseCode);
            onAndroidGetStoreInventoryComplete(callbackID, jsonErrResponse);
        } else {
            String jsonData = null;

            boolean usingOldFormat = false;
            try {
                JSONObject testObj = new JSONObject(response);
                // A JSON object that has "result" is the new format. Text that is not a JSON
                // object, such as a bare array, is the old format. An object without "result" is
                // also marked old, then fails to parse as an array and ends in the bad-format
                // error below.
                if (!testObj.has("result")) {
                    // no result code, use the old format
                    usingOldFormat = true;
                }
            } catch (Exception e) {
                logger.debug("Old inventory format detected");
                usingOldFormat = true;
            }

            try {
                // the result of the request was successful.
                JSONArray responseArray = null;
                JSONObject responseObj = null;

                // legacy style response: no result and just an array of store packages
                if(usingOldFormat) {
                    responseArray = new JSONArray(response);
                } else {
                    responseObj = new JSONObject(response);
                    responseArray = responseObj.getJSONArray("currency_packages");
                }

                // for each package from server, add formatted prices
                int len = responseArray.length();
                // Each package gets "$%.2f" strings, so a price of 4.5 gives formattedPrice
                // "$4.50". A missing price or regular_price skips only that field. An element that
                // is not an object makes the cast throw and sends the whole reply to the error
                // path.
                for (int i = 0; i < len; i++) {
                    JSONObject curData = (JSONObject) responseArray.get(i);
                    try {
                        double price = curData.getDouble("price");
                        // Locale.ENGLISH keeps "." as the decimal separator whatever the device
                        // locale.
                        Locale theLocale = Locale.ENGLISH;
                        String formattedPrice = String.format(theLocale, "$%.2f", price);
                        curData.put("formattedPrice", formattedPrice);
                    } catch (Exception e) {
                    }

                    try {
                        double regularPrice = curData.getDouble("regular_price");
                        Locale theLocale = Locale.ENGLISH;
                        String formattedPrice = String.format(theLocale, "$%.2f", regularPrice);
                        curData.put("formatted_regular_price", formattedPrice);
                    } catch (Exception e) {

                    }
                }

                // The old array is wrapped in the same
                // {"result":"success","currency_packages":[...]} shape, so the native side gets
                // one shape either way.
                if(usingOldFormat) {
                    responseObj = new JSONObject();
                    responseObj.put("result","success");
                    responseObj.put("currency_packages",responseArray);
                }

                // For the new format, the server's own object is serialized again with the added
                // price strings, and any other fields are kept.
                jsonData = responseObj.toString();
            } catch (Exception e) {
                jsonData = null;
            }

            if (jsonData == null) {
                logger.error("Invalid store response");
                // Gives {"result":"err_iap","err_code":-1,"status_code":0}, which no HTTP reply
                // produces, so it marks an unreadable body.
                jsonData = getJSONErrResponse(-1, 0);   // custom error code for bad response format
            }

            logger.debug("Calling back store complete to native");
            onAndroidGetStoreInventoryComplete(callbackID, jsonData);
        }
    }

    public static native void sendAndroidGetStoreInventoryComplete(int callbackID, String jsonResponse);

    /**
     * Requires m_Activity to be an eldorado instance, or the cast throws. The callback runs on the
     * GL view's queue, with the JSON in arg1 and the boxed callback ID in obj.
     */
    public void onAndroidGetStoreInventoryComplete(int callbackID, String jsonResponse) {
        eldorado test = (eldorado)m_Activity;
        test.getGLView().queueEvent(new IGRunnable(jsonResponse, "", callbackID, null) {
            @Override
            public void run() {
                // Casts the Object straight to int, which unboxes the Integer stored by the
                // constructor.
                int theCallbackId = (int)obj;
                String theJsonResponse = arg1;
                sendAndroidGetStoreInventoryComplete(theCallbackId, theJsonResponse);
            }
        });
    }

    /**
     * For example, err 0 with status 503 gives
     * {"result":"err_iap","err_code":0,"status_code":503}.
     */
    private String getJSONErrResponse(int err, int responseCode) {
        String jsonErrResponse;
        jsonErrResponse = String.format(Locale.ENGLISH, "{ \"result\": \"err_iap\", \"err_code\": %d, \"status_code\": %d }", err, responseCode);
        return jsonErrResponse;
    }

    public void setActivity(Activity c) {
        m_Activity = c;
    }

    public Activity getActivity() {
        return m_Activity;
    }

    /**
     * Synchronized so that two threads calling it first at the same moment still get one shared
     * instance.
     */
    public static synchronized StoreHelper sharedManager()
    {
        if (singletonObject == null)
            singletonObject = new StoreHelper();
        return singletonObject;
    }

    @Override
    public Object clone() throws CloneNotSupportedException  {
        throw new CloneNotSupportedException();
    }

}

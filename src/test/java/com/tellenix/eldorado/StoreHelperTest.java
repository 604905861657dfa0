/*
 * Checks StoreHelper's inventory and purchase calls. Inventory is fetched over HTTP from a local
 * GameServer and answered to the engine with formatted prices. Purchases go through the
 * InAppBillingService stub, are answered on the given Lua handler and are logged as Splunk events.
 * The stub's paying flag is static, so stopServer clears it after each test along with closing the
 * server.
 */
package com.tellenix.eldorado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testutil.Loopers.waitFor;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreHelperTest {
    private GameServer server;

    @Before
    public void startGame() throws Exception {
        EngineStub.clear();
        server = new GameServer();
        Robolectric.buildActivity(eldorado.class).setup();
    }

    @After
    public void stopServer() throws Exception {
        InAppBillingService.setPaying(false);
        server.close();
    }

    private static String inventory(int count) throws Exception {
        // Waits until the count-th answer has been recorded and returns it, so the tests read
        // answers in order 1, 2, 3.
        waitFor("inventory " + count, () -> EngineStub.calls("sendAndroidGetStoreInventoryComplete").size() == count);
        return EngineStub.calls("sendAndroidGetStoreInventoryComplete").get(count - 1);
    }

    @Test
    public void theInventoryGetsFormattedPricesInEitherFormatAndAnHttpErrorAnswersErrIap() throws Exception {
        server.reply(200, "{\"result\":\"success\",\"currency_packages\":[{\"sku\":\"chips_1\",\"price\":4.99,\"regular_price\":9.5}]}");
        StoreHelper.androidGetStoreInventory("p1", "tok", true, 31);
        // Each package gains formattedPrice, and formatted_regular_price when regular_price is
        // present, both with two decimals: 9.5 becomes $9.50.
        assertEquals("31|{\"result\":\"success\",\"currency_packages\":[{\"sku\":\"chips_1\",\"price\":4.99,\"regular_price\":9.5,"
                + "\"formattedPrice\":\"$4.99\",\"formatted_regular_price\":\"$9.50\"}]}", inventory(1));
        GameServer.Request request = server.requests.get(0);
        // The true flag is sent as all=1, and uid and token come from the first two arguments.
        assertEquals("POST /api/currency_packages/ uid=p1&token=tok&mobile=1&all=1&client_app_id=2",
                request.method + " " + request.target + " " + request.body);

        // A bare array is wrapped in a success object. Price 1 is formatted as $1.00, and no
        // regular price field is added because none was sent.
        server.reply(200, "[{\"sku\":\"chips_2\",\"price\":1}]");
        StoreHelper.androidGetStoreInventory("p1", "tok", false, 32);
        assertEquals("32|{\"result\":\"success\",\"currency_packages\":[{\"sku\":\"chips_2\",\"price\":1,\"formattedPrice\":\"$1.00\"}]}",
                inventory(2));

        server.reply(403, "no");
        StoreHelper.androidGetStoreInventory("p1", "tok", false, 33);
        // A 403 ends in err_iap with err_code 0 and the status code.
        assertEquals("33|{ \"result\": \"err_iap\", \"err_code\": 0, \"status_code\": 403 }", inventory(3));
    }

    @Test
    public void anUnpaidPurchaseAnswersCancelAndAPaidOneItsPurchaseData() throws Exception {
        // Without payment the billing stub cancels, and the engine gets err_cancel on handler 41.
        StoreHelper.androidPurchaseItem("p1", "tok", "chips_1", "pur-9", 41);
        waitFor("the cancel", () -> EngineStub.calls("sendCallLuaHandlerWithString").size() == 1);
        assertEquals("41|{ \"result\": \"err_cancel\" }", EngineStub.calls("sendCallLuaHandlerWithString").get(0));

        InAppBillingService.setPaying(true);
        StoreHelper.androidPurchaseItem("p1", "tok", "chips_1", "pur-10", 42);
        waitFor("the purchase", () -> EngineStub.calls("sendCallLuaHandlerWithString").size() == 2);
        String answer = EngineStub.calls("sendCallLuaHandlerWithString").get(1);
        assertTrue(answer, answer.startsWith("42|"));
        // substring(3) drops the "42|" handler prefix.
        JSONObject result = new JSONObject(answer.substring(3));
        assertEquals("success", result.getString("result"));
        JSONObject data = result.getJSONObject("data");
        assertEquals("chips_1", data.getString("productId"));
        // The purchase id is carried as developerPayload.
        assertEquals("pur-10", data.getString("developerPayload"));
        assertTrue(data.has("signature"));

        List<String> splunk = EngineStub.calls("logSplunkStringDict");
        // The log runs start and cancel for the first purchase, then entries for the second. The
        // fourth of these is the success, with an order id starting "GPA.".
        assertEquals("log=iap_purchase_start&productID=chips_1&purchaseID=pur-9&lua_handler=41&is_c=0", splunk.get(0));
        assertTrue(splunk.get(1), splunk.get(1).startsWith("log=iap_purchase_cancel&productID=chips_1&purchaseID=pur-9"));
        assertTrue(splunk.get(3), splunk.get(3).startsWith("log=iap_purchase_success&purchaseID=pur-10&sku=chips_1&order_id=GPA."));
    }
}

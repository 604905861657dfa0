/*
 * Tests nGage directly against a new NGageServer for each test. setUp gives a plain Activity a
 * fixed ANDROID_ID and creates a new nGage whose api points at the server and whose dialog
 * listener records into events. start runs onCreate and waits for initialized. openAchievements
 * follows the started intent into a real nGageActivity and lays out and draws the Engagement view,
 * and tap sends a touch-down into one slot and redraws. Assertions read the request paths logged
 * by the server, listener callbacks and view fields, while the parse test feeds edited copies of
 * NGageServer.achievements() to handleLaunchResponse without starting.
 */
package com.drarelin.ngage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Loopers.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NGageTest {
    private NGageServer server;
    private Activity activity;
    private nGage ngage;
    private ActivityController<nGageActivity> screenController;
    /**
     * Holds dialog callbacks in order as "willDialogShow <b>" or "details <state> <message>", so a
     * test can compare a whole sequence through toString.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private final nGageDialogListener dialogListener = new nGageDialogListener() {
        @Override
        public void willDialogShow(boolean showing) {
            events.add("willDialogShow " + showing);
        }

        @Override
        public void dialogDetails(int dialogState, String message) {
            events.add("details " + dialogState + " " + message);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new NGageServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ngage = newInstance();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private nGage newInstance() {
        // Clearing the singleton makes getInstance build a new object. baseUrl and the listener
        // are set before start so that the first request and callback are caught.
        nGage.instance = null;
        nGage engine = nGage.getInstance();
        engine.api.baseUrl = server.baseUrl();
        engine.setDialogListener(dialogListener);
        return engine;
    }

    private void start(nGage engine) throws Exception {
        engine.onCreate(activity, "game-key");
        // Blocks until the login reply has set initialized.
        waitFor("login", () -> engine.initialized);
    }

    @Test
    public void startCreatesTheDeviceOnceThenLogsIn() throws Exception {
        JSONObject created = NGageServer.achievements().put("success", 1);
        // Marks app 0's first action as not completed in the create reply.
        created.getJSONArray("apps").getJSONObject(0).getJSONArray("actions").getJSONObject(0).put("completed", 0);
        server.results.put("create", created.toString());

        start(ngage);
        // Starting two instances in turn gives one create and one login between them, so the
        // device is created only on the first start.
        start(newInstance());

        assertEquals(1, server.requests("create").size());
        assertEquals(1, server.requests("login").size());
        String create = server.requests("create").get(0);
        assertTrue(create.contains("/api_key/game-key/identifier/" + ngage.deviceId + "/"));
        // The IP segment is optional; when present, it must be dotted digits belonging to an
        // interface of this machine.
        if (create.contains("/ip_address/")) {
            String ip = create.substring(create.indexOf("/ip_address/") + 12).split("/")[0];
            assertTrue(ip, ip.matches("[0-9.]+") && NetworkInterface.getByInetAddress(InetAddress.getByName(ip)) != null);
        }
        // Each start reports one willDialogShow true.
        assertEquals("[willDialogShow true, willDialogShow true]", events.toString());
        waitFor("launch action", () -> server.requests("completeaction").size() == 1);
        // Starting sends a single launch action.
        assertTrue(server.requests("completeaction").get(0).endsWith("/action_name/launch"));
    }

    @Test
    public void completeActionReportsItAndShowsTheCompletedBanner() throws Exception {
        start(ngage);

        ngage.completeAction("win_hands", 3);

        waitFor("banner", () -> ngage.adManager.popup != null && ngage.adManager.popup.isAttachedToWindow());
        // The value is appended as /value/3 after the action name. The banner's label and text
        // come from the default completeaction reply.
        assertTrue(server.requests("completeaction").get(0).endsWith("/action_name/win_hands/value/3"));
        assertEquals("Completed: ", ngage.adManager.popup.label);
        assertEquals("Win 3 hands", ngage.adManager.popup.text);
    }

    @Test
    public void pendingRewardsReachTheRewardListener() throws Exception {
        start(ngage);
        final List<String> rewards = new ArrayList<>();
        ngage.setRewardListener(new nGageListener() {
            @Override
            public void nGageReward(int amount, String token) {
                rewards.add(amount + " " + token);
            }
        });

        ngage.getPendingRewards();

        waitFor("reward", () -> rewards.size() == 1);
        // Taken from the default reply: amount 250 and token claim-1.
        assertEquals("250 claim-1", rewards.get(0));

        // a first reply without a result is tried again a second later
        String reward = server.results.put("getpendingrewards", "null");
        ngage.getPendingRewards(2, 1);
        waitFor("first attempt", () -> server.requests("getpendingrewards").size() == 2);
        server.results.put("getpendingrewards", reward);
        waitFor("second reward", () -> rewards.size() == 2);
        assertEquals("250 claim-1", rewards.get(1));
        // Three in total: one request from the first call, plus two from the retried call, the
        // empty first attempt and the second one.
        assertEquals(3, server.requests("getpendingrewards").size());
    }

    private Engagement openAchievements() throws Exception {
        start(ngage);
        ngage.showAchievements();
        waitFor("achievements activity", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(nGageActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the screen from the captured intent, since Robolectric only records a started
        // activity and does not launch it.
        screenController = Robolectric.buildActivity(nGageActivity.class, intent).setup();
        Engagement engagement = ngage.engagementView;
        // A zero width would make the bitmap in draw fail, so the view is given a 960x640 size
        // when Robolectric did not lay it out.
        if (engagement.getWidth() == 0) {
            engagement.layout(0, 0, 960, 640);
        }
        // Keeps drawing until renderer.canvasSaved is false, so callers start with that flag
        // clear.
        while (engagement.renderer.canvasSaved) {
            draw(engagement);
        }
        return engagement;
    }

    private static void draw(Engagement engagement) {
        engagement.draw(new Canvas(Bitmap.createBitmap(engagement.getWidth(), engagement.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void tap(Engagement engagement, int slot) {
        AdSlot target = engagement.touchState.slots[slot];
        long now = SystemClock.uptimeMillis();
        // Sends only an ACTION_DOWN one pixel inside the slot's top-left corner, then draws the
        // view once more.
        engagement.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, target.x + 1, target.y + 1, 0));
        draw(engagement);
    }

    @Test
    public void achievementsScreenDrawsAndClaimsAReadyReward() throws Exception {
        Engagement engagement = openAchievements();

        // The first tier, from the rewards key silver, is titled Bronze.
        assertEquals("Bronze", ngage.api.rewards[0].title);
        tap(engagement, engagement.touchState.firstRewardSlot);

        // The claim is for reward 600, the silver tier and the only one ready to claim.
        waitFor("claim", () -> engagement.dialogState == engagement.stateBusy);
        assertEquals(1, ngage.api.rewards[0].claimed);
        String claim = server.requests("claimreward").get(0);
        // auth_hash is the SHA-1 hex of the game key, device id, reward id 600 and the salt text,
        // concatenated in that order.
        assertTrue(claim.endsWith("/reward_id/600/auth_hash/"
                + EngageApiClient.sha1Hex("game-key" + ngage.deviceId + 600 + "REWARD_HASH_SALT_PLACEHOLDER")));
        assertEquals("Claim successful.", engagement.wrappedLines.get(0));
        draw(engagement);
    }

    @Test
    public void achievementsScreenTapsOpenStoresReportTapsAndSendMail() throws Exception {
        Engagement engagement = openAchievements();
        nGageActivity screen = (nGageActivity) ngage.currentActivity;

        // INSTALL_ICONS + 1 is app 1's install icon. The store link is therefore com.example.app1,
        // and the tap report carries that app's first action: advertiser 301, campaign 401, set
        // action 210 and id 110.
        tap(engagement, engagement.touchState.INSTALL_ICONS + 1);
        assertEquals("market://details?id=com.example.app1", shadowOf(screen).getNextStartedActivity().getDataString());
        waitFor("tap report", () -> server.requests("tap").size() == 1);
        assertTrue(server.requests("tap").get(0).endsWith("/advertiser_app_id/301/campaign_id/401/achievement_set_action_id/210/action_type_id/3/id/110/app_exists/0"));

        // Help opens the busy dialog. Its send-mail button starts a chooser wrapping an email
        // intent whose text includes app names, and close returns the dialog to idle.
        tap(engagement, engagement.touchState.HELP_ICON);
        assertEquals(engagement.stateBusy, engagement.dialogState);
        tap(engagement, engagement.touchState.SEND_MAIL);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("App 2 Name:App 1"));
        tap(engagement, engagement.touchState.CLOSE_BUTTON);
        assertEquals(engagement.stateIdle, engagement.dialogState);

        // The server answers the reset with an error: a successful reset ends the process.
        tap(engagement, engagement.touchState.RESET_VIEW);
        waitFor("reset request", () -> server.requests("resetdevice").size() == 1);

        // Destroying the achievements screen hands currentActivity back to the game activity.
        screenController.pause().stop().destroy();
        assertSame(activity, ngage.currentActivity);
    }

    @Test
    public void interstitialShowsOverTheGameAndClosesFromItsBridgeOrBackKey() throws Exception {
        start(ngage);
        final List<String> shown = new ArrayList<>();
        ngage.setInterstitialListener(new nGageInterstitialListener() {
            @Override
            public void nGageInterstitial(boolean success, String message) {
                shown.add(success + " " + message);
            }
        });
        final Interstitial interstitial = ngage.interstitial;

        ngage.showInterstitial("home");
        // The interstitial counts as shown once its container is attached to a window.
        waitFor("interstitial", () -> interstitial.container.isAttachedToWindow());
        assertEquals("[true Interstitial Displayed.]", shown.toString());
        // The relative web_view_url from custom_text is resolved against the server's base URL.
        assertEquals(server.baseUrl() + "/page", shadowOf(interstitial.webView).getLastLoadedUrl());
        // The placement name "home" is sent as the last path segment.
        assertTrue(server.requests("custom_text").get(0).endsWith("/custom_text/home"));
        Interstitial.MyJavaScriptInterface bridge =
                (Interstitial.MyJavaScriptInterface) shadowOf(interstitial.webView).getJavascriptInterface("AndroidFunction");
        // Calling the bridge directly acts as a tap in the page: it requests /tapped, opens the
        // google_play_url and closes the interstitial.
        bridge.tap();
        waitFor("closed after tap", () -> !interstitial.container.isAttachedToWindow());
        assertEquals(1, server.requests("tapped").size());
        assertEquals("market://details?id=com.example.ad", shadowOf(activity).getNextStartedActivity().getDataString());

        ngage.showIncentedInterstitial();
        waitFor("incented interstitial", () -> interstitial.container.isAttachedToWindow());
        // Back returns true and closes the interstitial while one is open; once it is closed, back
        // returns false.
        assertTrue(ngage.onBackPressed());
        waitFor("closed by back key", () -> !interstitial.container.isAttachedToWindow());
        assertFalse(ngage.onBackPressed());

        ngage.showInterstitial();
        waitFor("third interstitial", () -> interstitial.container.isAttachedToWindow());
        // Only methods annotated with JavascriptInterface can be called from page JavaScript, so
        // the test checks the annotation before calling closeWebView.
        assertNotNull(Interstitial.MyJavaScriptInterface.class.getMethod("closeWebView").getAnnotation(JavascriptInterface.class));
        bridge.closeWebView();
        waitFor("closed from page", () -> !interstitial.container.isAttachedToWindow());
    }

    @Test
    public void parseRulesForPromptsMissingFieldsTiersAndGrowingReplies() throws Exception {
        // There is no start here, so events is still empty and each response is fed in directly.
        EngageApiClient api = ngage.api;

        // Prompt 406 sets the no-apps message, reports it with its code as the dialog state, then
        // hides the dialog.
        api.handleLaunchResponse(new JSONObject().put("prompt", 406));
        assertEquals("No apps available to show. Try again later.", api.statusMessage);
        assertEquals("[details 406 No apps available to show. Try again later., willDialogShow false]", events.toString());

        JSONObject twoApps = NGageServer.achievements();
        JSONArray apps = twoApps.getJSONArray("apps");
        // Removing the third app leaves two apps, and the status message is cleared.
        apps.remove(2);
        api.handleLaunchResponse(twoApps);
        assertNull(api.statusMessage);
        assertEquals(2, api.apps.length);

        JSONObject big = NGageServer.achievements();
        // Platinum's 25000 with currency_info K is stored as amount 25 with currencyInfo K. Gold,
        // the second tier, is titled Silver and has an empty unit.
        big.getJSONObject("rewards").getJSONObject("platinum").put("currency_amount", 25000).put("currency_info", "K");
        big.getJSONObject("rewards").getJSONObject("gold").put("currency_amount", 12000).put("currency_info", "Free");
        api.handleLaunchResponse(big);
        assertEquals(3, api.apps.length);
        assertEquals("com.example.app2", api.apps[2].packageName);
        assertEquals(5, api.apps[2].actions[1].goal);
        assertEquals("Silver", api.rewards[1].title);
        assertEquals("", api.rewards[1].unit);
        assertEquals(25, api.rewards[2].amount);
        assertEquals("K", api.currencyInfo);

        JSONObject missing = NGageServer.achievements();
        // Without the testing field the reply is still accepted, and the error is posted to
        // /engage/exceptionlog/.
        missing.remove("testing");
        events.clear();
        api.handleLaunchResponse(missing);
        assertNull(api.statusMessage);
        waitFor("exception log", () -> server.requests.contains("/engage/exceptionlog/"));

        JSONObject done = NGageServer.achievements();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                done.getJSONArray("apps").getJSONObject(i).getJSONArray("actions").getJSONObject(j).put("completed", 1);
            }
            // Marks all nine actions completed and all three rewards claimed, one tier for each
            // pass of the app loop.
            done.getJSONObject("rewards").getJSONObject(new String[] {"silver", "gold", "platinum"}[i]).put("claimed", 1);
        }
        events.clear();
        api.handleLaunchResponse(done);
        // With everything done, the dialog is still shown, with state -800.
        assertEquals("[details -800 All offers complete., willDialogShow true]", events.toString());

        // Counts the earlier completeaction requests so that only the new launch report is
        // awaited.
        int launches = server.requests("completeaction").size();
        // An empty apps list still triggers a launch action report.
        api.handleLaunchResponse(NGageServer.achievements().put("apps", new JSONArray()));
        waitFor("launch without apps", () -> server.requests("completeaction").size() > launches);
    }
}

/*
 * Robolectric tests that drive VoxelSDK against a local VoxelServer. setUp registers campaigns 42
 * and 43 and an unparsable entry 8, connects simulated wifi, resets the SDK and points its
 * ApiClient at the server. Each test initializes the SDK, uses waitFor for asynchronous effects,
 * and then asserts both the ordered listener events and the requests the server logged. tearDown
 * stops the connection monitor and the server so that background work does not run into the next
 * test.
 */
package com.belriza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Loopers.waitFor;

import testutil.Network;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;

import com.belriza.api.ApiClient;
import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.ad.CampaignBasicInfo;
import com.belriza.sdk.ad.VoxelAppDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoxelSDKTest {
    private VoxelServer server;
    private Activity activity;
    /**
     * A synchronized list lets the listener add events from whatever thread the SDK calls it on
     * while the test thread reads them.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * This is the value onInstallRequested returns. The interstitial test sets it to false and
     * then finds a market intent started on the activity.
     */
    private boolean consumeInstall = true;

    private final VoxelAppDialog.AdListener listener = new VoxelAppDialog.BasicAdListener() {
        @Override
        public void onAdDisplayed(CampaignBasicInfo info) {
            events.add("displayed");
        }

        @Override
        public void onAdClosed(CampaignBasicInfo info) {
            events.add("closed");
        }

        @Override
        public void onDisplayFailed(CampaignBasicInfo info) {
            events.add("failed");
        }

        @Override
        public void onSessionStarted(CampaignBasicInfo info) {
            events.add("started");
        }

        @Override
        public void onSessionFinished(CampaignBasicInfo info, VoxelAppDialog.FinishReason reason, long time) {
            events.add("finished " + reason);
        }

        @Override
        public boolean onInstallRequested(CampaignBasicInfo info) {
            events.add("install " + info.getBundleId());
            return consumeInstall;
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new VoxelServer();
        // Campaign 42 gets a duration, and the interstitial test expects it to end with
        // TIMER_FINISHED. Campaign 43 gets a preroll type, which showStaticPreroll expects to show
        // a VoxelStaticPreroll.
        server.addCampaign(42, "\"duration\":1,");
        server.addCampaign(43, "\"preroll_type\":1,");
        // Entry 8 is stored as broken JSON, so its fetch fails for a different reason than
        // campaign 7, which is not registered at all.
        server.campaigns.put(8L, "{not json");
        Network.connectWifi();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // VoxelSDK is used through static members, so each test resets it and gives it a client
        // aimed at this server's port.
        VoxelSDK.reset();
        VoxelSDK.apiClient = new ApiClient("127.0.0.1", server.port(), false);
    }

    @After
    public void tearDown() throws Exception {
        // The monitor is null when a test never initialized the SDK.
        if (VoxelSDK.connectionMonitor != null) {
            VoxelSDK.connectionMonitor.stopMonitoring();
        }
        server.stop();
    }

    private void initialize() throws Exception {
        VoxelSDK.initialize(RuntimeEnvironment.getApplication(), "app-token", "app-secret");
        // initialize returns before the connection check finishes, so this waits until the monitor
        // reports the device as connectable.
        waitFor("connectable", () -> VoxelSDK.getConnectionMonitor().isConnectable());
    }

    @Test
    public void initializeMeasuresTheTestMachinesAndBecomesConnectable() throws Exception {
        initialize();

        assertTrue(VoxelSDK.isConnectable());
        assertEquals(Collections.singletonList("local"), VoxelSDK.getConnectionMonitor().getBestDatacenters());
        assertEquals(1, server.requests("POST /client_devices.json").size());
        waitFor("latency report", () -> server.requests("PUT /client_devices/test_complete").size() == 1);
        // The latency report must carry can_connect=true and a numeric latency[local], with the
        // brackets percent-encoded.
        assertTrue(server.requests("PUT /client_devices/test_complete").get(0).matches(".*can_connect=true.*latency%5Blocal%5D=\\d+.*"));
    }

    @Test
    public void prepareCampaignFetchesTheCampaignAndItsImages() throws Exception {
        initialize();
        final List<Object> fetched = new ArrayList<>();
        VoxelSDK.AdFetchListener fetchListener = new VoxelSDK.AdFetchListener() {
            @Override
            public void onAdFetched(CampaignInfo campaignInfo) {
                fetched.add(campaignInfo.getCampaignId());
            }

            @Override
            public void onFetchFailed(long campaignId) {
                fetched.add("failed " + campaignId);
            }
        };

        VoxelSDK.prepareCampaign(42, fetchListener);
        VoxelSDK.prepareCampaign(7, fetchListener);
        VoxelSDK.prepareCampaign(8, fetchListener);

        waitFor("fetch results", () -> fetched.size() == 3);
        assertTrue(fetched.contains(42L));
        assertTrue(fetched.contains("failed 7"));
        assertTrue(fetched.contains("failed 8"));
        waitFor("icon download", () -> server.requests("GET /img/icon.png").size() == 1);
        assertEquals(0, server.requests("GET /img/p.png").size());

        // error replies give their connections back: more of them than the pool holds
        server.adStatus = 404;
        // Each round waits for its failure before the next one starts. failures is i + 1 because
        // the fetch of 7 above already recorded one failure, so round 1 expects 2.
        for (int i = 1; i <= 6; i++) {
            VoxelSDK.prepareCampaign(7, fetchListener);
            final int failures = i + 1;
            waitFor("error reply " + i, () -> Collections.frequency(fetched, "failed 7") == failures);
        }
        server.adStatus = 200;
        // A successful fetch after the six error replies shows that requests still go through.
        VoxelSDK.prepareCampaign(43, fetchListener);
        waitFor("fetch after the errors", () -> fetched.contains(43L));
    }

    @Test
    public void displayInterstitialRunsATimedSessionThroughToTheInstallRequest() throws Exception {
        initialize();
        // This is set before display so the SDK opens the store itself.
        consumeInstall = false;

        assertTrue(VoxelSDK.displayInterstitial(activity, 42, listener));

        waitFor("install request", () -> events.contains("install com.example.game"));
        // The order is asserted exactly: the timer ends the session and the dialog closes before
        // the install request arrives.
        assertEquals("[displayed, started, finished TIMER_FINISHED, closed, install com.example.game]", events.toString());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.game", store.getData().toString());
        waitFor("metrics", () -> server.requests("PUT /app_sessions/5/update_metric").size() >= 2);
        assertTrue(server.requests("POST /app_sessions.json").get(0).contains("datacenter=local"));
    }

    @Test
    public void onStopDuringASessionClosesIt() throws Exception {
        initialize();
        VoxelSDK.displayInterstitial(activity, 42, listener);
        waitFor("session start", () -> events.contains("started"));

        VoxelSDK.onStop(activity);

        waitFor("close", () -> events.contains("closed"));
        assertEquals("[displayed, started, finished USER_CLOSED, closed]", events.toString());
        // The dialog state is read through a static check, so it covers any dialog the SDK holds
        // and not just this activity.
        assertFalse(VoxelAppDialogImpl.isDialogShowing());
        // Stopping the activity is reported to the server as close_method=backgrounded.
        waitFor("close method", () -> server.requests("PUT /app_sessions/5/update_metric").toString().contains("close_method=backgrounded"));
    }

    private Dialog showStaticPreroll() throws Exception {
        initialize();
        VoxelSDK.displayInterstitial(activity, 43, listener);
        waitFor("preroll", () -> events.contains("displayed"));
        Dialog preroll = ShadowDialog.getLatestDialog();
        assertTrue(preroll instanceof VoxelStaticPreroll);
        return preroll;
    }

    @Test
    public void staticPrerollReportsItsDisplayAndClose() throws Exception {
        Dialog preroll = showStaticPreroll();

        preroll.onBackPressed();

        assertEquals("[displayed, closed]", events.toString());
        waitFor("close report", () -> server.requests("POST /ad_server/report").toString().contains("user_action=close"));
    }

    @Test
    public void aClickOnAnUntimedStaticPrerollClosesItAndRequestsTheInstall() throws Exception {
        Dialog preroll = showStaticPreroll();
        // Takes the first child of the dialog's content frame, then the first child of that view's
        // first child, and clicks it.
        ViewGroup view = (ViewGroup) ((ViewGroup) preroll.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) view.getChildAt(0)).getChildAt(0).performClick();

        waitFor("install request", () -> events.contains("install com.example.game"));
        // An untimed static preroll records no started or finished events, only displayed, closed
        // and the install request.
        assertEquals("[displayed, closed, install com.example.game]", events.toString());
        assertFalse(preroll.isShowing());
    }

    @Test
    public void voxelAppViewReportsItsSessionToRegisteredListenersOnly() throws Exception {
        initialize();
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        SessionListener kept = new RecordingListener("kept", seen);
        SessionListener removed = new RecordingListener("removed", seen);
        VoxelAppView view = new VoxelAppView(activity);
        VoxelAppConfig config = new VoxelAppConfig();
        config.setCampaignId(42);
        view.setAppConfig(config);
        view.addSessionListener(kept);
        view.addSessionListener(removed);
        // The removed listener must receive nothing, which the exact list asserted after stop
        // confirms.
        view.removeSessionListener(removed);

        view.startSession();
        waitFor("session start", () -> seen.contains("kept started"));
        assertEquals(VoxelAppView.State.STARTED, view.getState());
        view.stop();

        waitFor("session end", () -> seen.contains("kept finished"));
        assertEquals("[kept started, kept finished]", seen.toString());
        // A second startSession on the same view after stop is expected to leave it PREPARED
        // rather than start a session.
        view.setAppConfig(config);
        view.startSession();
        assertEquals(VoxelAppView.State.PREPARED, view.getState());

        int closedPort;
        // Binding port 0 gets a free port, and try-with-resources then closes the socket, leaving
        // a port number that nothing listens on.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        VoxelSDK.apiClient = new ApiClient("127.0.0.1", closedPort, false);
        VoxelSDK.apiClient.setToken("app-token");
        VoxelSDK.apiClient.setSecretKey("app-secret");
        VoxelAppView unreachable = new VoxelAppView(activity);
        unreachable.setAppConfig(config);
        unreachable.addSessionListener(kept);
        unreachable.startSession();
        // After the view leaves STARTING, the extra 500 ms idle gives a duplicate failure callback
        // time to show up, and exactly one "kept failed" entry is allowed.
        waitFor("session failure", () -> unreachable.getState() != VoxelAppView.State.STARTING);
        testutil.Loopers.idleFor(500);
        assertEquals(VoxelAppView.State.FAILED, unreachable.getState());
        assertEquals(1, seen.stream().filter(s -> s.startsWith("kept failed")).count());
    }

    @Test
    public void disabledCampaignsCannotRun() throws Exception {
        initialize();

        // Campaign 99 is the negative case: the SDK must refuse both to run it and to display it.
        assertFalse(VoxelSDK.canRunCampaign(99));
        assertTrue(VoxelSDK.canRunCampaign(42));
        assertFalse(VoxelSDK.displayInterstitial(activity, 99, listener));
    }

    @Test
    public void aFailedInitLeavesTheDeviceUnconnectableAndIsRetried() throws Exception {
        // A 500 reply makes device registration fail, and a second POST proves that the SDK
        // retries while the device stays unconnectable.
        server.initStatus = 500;
        VoxelSDK.initialize(RuntimeEnvironment.getApplication(), "app-token", "app-secret");

        waitFor("retry", () -> server.requests("POST /client_devices.json").size() >= 2);
        assertFalse(VoxelSDK.getConnectionMonitor().isConnectable());
    }

    /**
     * Prefixes every entry with its own name so the kept and removed listeners can be told apart
     * in the shared list. Video starts are not recorded.
     */
    private static class RecordingListener implements SessionListener {
        private final String name;
        private final List<String> seen;

        RecordingListener(String name, List<String> seen) {
            this.name = name;
            this.seen = seen;
        }

        @Override
        public void onSessionStarted(AppInfo appInfo, CampaignInfo campaignInfo) {
            seen.add(name + " started");
        }

        @Override
        public void onVideoStarted() {
        }

        @Override
        public void onSessionFinished(long duration) {
            seen.add(name + " finished");
        }

        @Override
        public void onSessionFailed(int errorCode, String errorMessage) {
            seen.add(name + " failed " + errorCode);
        }
    }
}

package com.drarelin.ngage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RelativeLayout;

import org.json.JSONObject;

/**
 * Shared SDK state; the other classes reach it through getInstance.
 */
public class nGage {
    static nGage instance;
    static String logTag = "nGage";
    static boolean debugEnabled = true;
    final String apiKeyPref = "DT_api_key";
    Activity rootActivity;
    Activity currentActivity;
    AdManager adManager;
    boolean adReady = false;
    boolean dialogShowing = false;
    nGageDialogListener dialogListener;
    RelativeLayout rootLayout;
    Engagement engagementView;
    Interstitial interstitial;
    nGageListener rewardListener;
    nGageInterstitialListener interstitialListener;
    long lastRewardTime;

    EngageApiClient api;

    String apiVersion = "114";
    String deviceId = null;
    String gameId;

    String lastError = "";

    boolean refreshData = false;
    boolean initialized = false;
    boolean showingInterstitial = false;

    /**
     * Creates the instance on first use.
     */
    public static nGage getInstance() {
        if (instance == null)
            instance = new nGage();

        return instance;
    }

    static void log(String message) {
    }

    public nGage() {
        // The client is built here, so an instance made by this constructor always has a non-null
        // api.
        api = new EngageApiClient(this);
    }

    /**
     * Used to disable live debugging messages to your log.
     *
     * @param debug
     */
    public void showDebugLog(boolean debug) {
        debugEnabled = debug;
    }

    /**
     * Call when you want to check for pending rewards.
     */
    public void getPendingRewards() {
        getPendingRewards(1, 0);
    }

    /**
     * Call when you want to check for pending rewards.
     *
     * @param attemptsMax
     * @param secondsBetweenAttempts
     */
    public void getPendingRewards(final int attemptsMax, final int secondsBetweenAttempts) {

        // Until initialized is set, the call is dropped without any message; a missing listener is
        // logged and the call also returns.
        if (!initialized) {
            return;
        }

        if (rewardListener == null) {
            Log.e(logTag, "Callback is null. Call ngage.setRewardListener(callback class)");
            return;
        }

        new Thread(new PendingRewardsTask(this, attemptsMax, secondsBetweenAttempts)).start();
    }


    /**
     * Call this function to complete any action.
     *
     * @param actionKey
     */
    public void completeAction(String actionKey) {
        // The flag tells the client whether a value goes with the action; this form sends 0 with
        // false.
        api.completeActionAsync(actionKey, 0, false);
    }

    /**
     * Call this function to complete any action.
     *
     * @param actionKey
     * @param actionValue
     */
    public void completeAction(String actionKey, long actionValue) {
        api.completeActionAsync(actionKey, actionValue, true);
    }

    public void showIncentedInterstitial() {
        api.runAsyncRequest("getincentinterstitial", "");
    }

    /**
     * Show non-incented interstitial.
     */
    public void showInterstitial() {
        api.runAsyncRequest("getinterstitial", "");
    }

    /**
     * Show non-incented interstitial.
     *
     * @param interstitialPlacement
     */
    public void showInterstitial(String interstitialPlacement) {
        // A null placement is sent as an empty string, just like the form without a placement.
        if (interstitialPlacement == null)
            api.runAsyncRequest("getinterstitial", "");
        else
            api.runAsyncRequest("getinterstitial", interstitialPlacement);
    }

    /**
     * Display the achievements dialog.
     */
    public void showAchievements() {
        // Integer.MIN_VALUE is passed wherever no placement value is given.
        showAchievements(null, Integer.MIN_VALUE);
    }

    /**
     * Show the achievements dialog at a specific placement.
     *
     * @param placementKey
     */
    public void showAchievements(String placementKey) {
        showAchievements(placementKey, Integer.MIN_VALUE);
    }

    /**
     * Show the achievements dialog at a specific placement with a specific value.
     *
     * @param placementKey
     * @param placementValue
     */
    public void showAchievements(final String placementKey, final int placementValue) {
        new Thread(new ShowAchievementsTask(this, placementKey, placementValue)).start();
    }

    /**
     * Sets the callback event to your main quest activity.
     *
     * @param rewardListener
     */
    public void setRewardListener(nGageListener rewardListener) {
        this.rewardListener = rewardListener;
    }

    /**
     * Sets the callback event for interstitial display
     *
     * @param interstitialListener
     */
    public void setInterstitialListener(nGageInterstitialListener interstitialListener) {
        this.interstitialListener = interstitialListener;
    }

    /**
     * Call when the application is created. Generally from your activity's
     * onCreate method.
     *
     * @param activity
     * @param gameId
     */
    public void onCreate(Activity activity, String gameId) {
        // Only the first call sets things up. Later calls keep the original root activity and game
        // id and only report to the dialog listener whether statusMessage is null.
        if (rootActivity == null) {

            rootActivity = activity;
            currentActivity = rootActivity;

            this.gameId = gameId;
            api.bundleId = rootActivity.getPackageName();

            if (interstitial == null)
                interstitial = new Interstitial(this);

            if (adManager == null)
                adManager = new AdManager(this);

            // Device login runs on its own thread.
            new Thread(new DeviceLoginTask(this)).start();
        } else {
            log("Instance AlreadyCreated. Call ignored.");
            if (dialogListener != null)
                dialogListener.willDialogShow(api.statusMessage == null);
        }
    }

    /**
     * Ends the process when the host activity is finishing; a host recreated for a configuration
     * change goes on.
     */
    public void onDestroy() {
        // A missing root activity ends the process too.
        if (rootActivity == null || rootActivity.isFinishing())
            System.exit(0);
    }

    void logAdDataMissing() {
    }

    void loginUserWithOpenUDID() {
        String reqParams = api.buildDeviceParams();
        JSONObject result = null;
        try {
            result = new JSONObject(api.sendRequest("login", reqParams));
            result = result.getJSONObject("result");
            api.handleLaunchResponse(result);
        } catch (Exception ex) {
            // Only a response that parsed gets reported; result holds whichever object was reached
            // last.
            if (result != null && api != null)
                api.postExceptionLog("login" + Log.getStackTraceString(ex), result.toString());
            ex.printStackTrace();
        }
    }

    public String getMessage() {
        return api.statusMessage;
    }

    public void setDialogListener(nGageDialogListener listener) {
        dialogListener = listener;
    }

    void openLink(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
        currentActivity.startActivity(browserIntent);
    }

    /**
     * Handles back keypresses if necessary, such as for dismissing the Interstitial.
     *
     * @return true if the key press was consumed
     */
    public boolean onBackPressed() {
        // Dismiss the Interstitial if it is showing
        if (interstitial != null  &&  interstitial.container.isClickable()) {
            // Dismissal changes views, so it is posted to the UI thread.
            interstitial.host.currentActivity.runOnUiThread(new InterstitialDismissTask(interstitial));
            return true;
        }
        return false;
    }

    public void setDeviceID(String deviceId) {
        // An id is taken only while none is set or it is empty; once a non-empty id is set, later
        // calls are ignored.
        if (this.deviceId == null || this.deviceId.equals(""))
            this.deviceId = deviceId;
    }

    /**
     * @return the deviceId
     */
    public String getDeviceID() {
        if (deviceId == null) {
            // With no explicit id, the advertising id is fetched on each call and never stored.
            return api.getAdvertisingId();
        }
        return deviceId;
    }
}

/*
 * Holds the SDK's process-wide state in static fields and checks it at every public entry point. A
 * static initializer loads the native library only on a supported CPU and API level. initialize
 * then builds the API client, asset manager, ad manager, main-thread handler and connection
 * monitor, and most later calls first pass checkInitialization and the serverEnabled flag.
 * Campaigns flow from prepareCampaign or displayInterstitial through AdManager fetches into
 * displayInterstitial(Activity, CampaignInfo, ...). That method posts dialog creation to the main
 * thread and picks either a static preroll or a session dialog. Events are reported off the
 * calling thread through an AsyncTask.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import com.belriza.api.ApiClient;
import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.DeviceInfo;
import com.belriza.sdk.ad.VoxelAppDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * Main entry point to the voxel sdk.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class VoxelSDK {
    private static final String TAG = VoxelSDK.class.getSimpleName();

    public final static String VERSION = "2.1.0";

    public static final String ACTION_CONNECTIVITY_CHANGED = "com.belriza.action.CONNECTIVITY_CHANGED";

    /**
     * ABI the device must report as its primary or secondary ABI before the native library is
     * loaded and the SDK will run.
     */
    private static final String REQUIRED_ABI = "armeabi-v7a";

    /**
     * Set only when System.loadLibrary succeeded in the static initializer; initialize refuses to
     * set anything up while it is false.
     */
    private static boolean hasNativeLib = false;

    /**
     * Runs once when the class loads, before any static method can be called. A link failure is
     * swallowed, which leaves hasNativeLib false, so initialize logs the integration error instead
     * of the class failing to load.
     */
    static
    {
        try {
            if (isDeviceSupported()) {
                System.loadLibrary("vxlnative");
                hasNativeLib = true;
            } else {
                Log.w(TAG, "Cannot load Voxel, cpu is not " + REQUIRED_ABI);
            }
        } catch (UnsatisfiedLinkError e) {}
    }

    /**
     * Bound to the main looper and created in initialize; displayInterstitial posts its view work
     * through it, so dialogs are built on the UI thread whatever thread the caller is on.
     */
    private static Handler mainHandler;

    /**
     * Becomes true only on the fully successful branch of initialize, and checkInitialization
     * reads it to gate nearly every other call.
     */
    protected static boolean isInitialized = false;

    protected static ApiClient apiClient;

    protected static ConnectionMonitor connectionMonitor;

    /**
     * Cleared by initialize on an unsupported device; reset leaves it unchanged.
     */
    protected static boolean serverEnabled = true;

    protected static boolean blurEnabled = true;

    protected static boolean fetchAds = false;

    protected static AssetManager assetManager;

    protected static AdManager adManager;

    protected static Context appContext;

    /**
     * Check if this android device is supported by voxel.
     * @return true if this android device is supported
     */
    public static boolean isDeviceSupported() {
        // Both conditions must hold: an armeabi-v7a device on API 11 is rejected, and so is an API
        // 19 device that reports neither ABI as armeabi-v7a.
        return (REQUIRED_ABI.equals(Build.CPU_ABI) || REQUIRED_ABI.equals(Build.CPU_ABI2))
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    /**
     * Synchronized and guarded by isInitialized, so repeated or concurrent calls after a success
     * do nothing. On an unsupported device, or without the native library, nothing is built and
     * isInitialized stays false, so a later call tries again.
     */
    public static synchronized void initialize(Context context, String token, String secretKey) {
        if (!isInitialized) {
            if (!isDeviceSupported()) {
                Log.w(TAG, "Device does not support Voxel. Requires API 12 on ARMv7a");
                serverEnabled = false;

            } else if (!hasNativeLib) {
                Log.e(TAG, "----------------------------------------------------");
                Log.e(TAG, "| VOXEL INTEGRATION ERROR                          |");
                Log.e(TAG, "| libvxlnative.so cannot be loaded, voxel disabled |");
                Log.e(TAG, "----------------------------------------------------");

            } else {
                String message = String.format("Initializing Voxel version %s, device %s", VERSION, Build.MODEL);
                Log.i(TAG, message);

                isInitialized = true;
                // Keeps the application context rather than the one passed in, so a passed
                // Activity is not held by these static fields.
                appContext = context.getApplicationContext();

                // An existing API client, asset manager and connection monitor are reused; after
                // reset they are null and get rebuilt here.
                if (apiClient == null) apiClient = new ApiClient();
                apiClient.setToken(token);
                apiClient.setSecretKey(secretKey);
                apiClient.setDeviceInfo(DeviceInfo.getCurrentDevice(appContext));
                apiClient.setBundleId(appContext.getPackageName());

                // Assets are cached under the app's cache directory. A FileNotFoundException is
                // only logged, so initialization still completes and assetManager may stay null.
                File assetDir = new File(appContext.getCacheDir(), "vxl_assets");
                try {
                    if (assetManager == null) assetManager = new AssetManager(assetDir);
                    assetManager.fetchStaticAssets();

                } catch (FileNotFoundException e) {
                    Log.e(TAG, "Could not initialize assets");
                }

                // Unlike the other managers, a new AdManager is created on every successful
                // initialize.
                adManager = new AdManager();

                mainHandler = new Handler(Looper.getMainLooper());

                if (connectionMonitor == null) connectionMonitor = new ConnectionMonitor();
                // Monitoring is bound to the application context, not to any single activity.
                connectionMonitor.startMonitoring(appContext);
            }
        }
    }

    /**
     * Returns isInitialized and logs a boxed error each time it is false. Callers use it as the
     * first gate before touching the static managers, which stay null until initialize succeeds.
     */
    public static synchronized boolean checkInitialization() {
        if (!isInitialized) {
            Log.e(TAG, "----------------------------------------------------");
            Log.e(TAG, "| VOXEL NOT INITIALIZED                            |");
            Log.e(TAG, "| VoxelSDK is not correctly initialized, disabling |");
            Log.e(TAG, "----------------------------------------------------");
            return false;
        }
        return true;
    }

    /**
     * Clears the managers, the context and isInitialized, so the next initialize rebuilds
     * everything; serverEnabled, hasNativeLib and mainHandler keep their values.
     */
    protected static void reset() {
        isInitialized = false;
        apiClient = null;
        connectionMonitor = null;
        assetManager = null;
        adManager = null;
        appContext = null;
    }

    /**
     * Starts a general ad fetch and a connectivity check, and does nothing when uninitialized or
     * when the server is disabled.
     */
    protected static void refresh() {
        if (checkInitialization()) {
            if (serverEnabled) {
                adManager.fetch();
                connectionMonitor.checkConnectivity();
            }
        }
    }

    /**
     * Returns true only when initialized, enabled and the monitor reports a connection. On a
     * negative monitor result it calls refresh, so a later call may succeed, but this call still
     * returns false.
     */
    public static boolean isConnectable() {
        if (checkInitialization()) {
            if (serverEnabled) {
                if (connectionMonitor.isConnectable()) {
                    return true;

                } else {
                    refresh();
                }
            }
        }
        return false;
    }

    public static void onStop(Activity activity) {
        VoxelAppDialogImpl.onActivityStop(activity);
    }

    public static void onStart(Activity activity) {
        VoxelAppDialogImpl.onActivityStart(activity);
    }

    /**
     * Listener for fetch status for a specific ad
     */
    public interface AdFetchListener {

        /**
         * Ad fetch has completed.
         *
         * @param campaignInfo detailed info about the ad
         */
        public void onAdFetched(CampaignInfo campaignInfo);

        /**
         * Ad fetch has failed
         *
         * @param campaignId id of the campaign that could not be fetched
         */
        public void onFetchFailed(long campaignId);
    }

    /**
     * Same as the two-argument form, with no listener.
     */
    public static void prepareCampaign(long campaignId) {
        prepareCampaign(campaignId, null);
    }

    /**
     * Checks connectivity before the fetch so the monitor state is current for a later
     * canRunCampaign or display.
     */
    public static void prepareCampaign(long campaignId, AdFetchListener fetchListener) {
        if (checkInitialization()) {
            if (serverEnabled) {
                connectionMonitor.checkConnectivity();

                adManager.fetch(campaignId, fetchListener);
            }
        }
    }

    /**
     * True only when initialized, enabled, connectable and the ad manager does not report the
     * campaign as disabled. When not connectable it starts a connectivity check and returns false,
     * so a retry made later may return true.
     */
    public static boolean canRunCampaign(long campaignId) {
        if (checkInitialization()) {
            if (serverEnabled) {
                if (!connectionMonitor.isConnectable()) {
                    connectionMonitor.checkConnectivity();

                } else {
                    if (!adManager.isDisabled(campaignId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Display an interstitial for the given campaign. If the given campaign is
     * not currently available this method will initiate a background fetch of the
     * campaign data and display it once fetched. It is recommended
     * that you call {@link #canRunCampaign(long)} or {@link #prepareCampaign(long)}
     * prior to this call.
     *
     * @param activity current activity
     * @param campaignId id of the campaign to display
     * @param listener notified if the ad cannot be displayed, may be null
     * @return false if the campaign cannot run
     */
    public static boolean displayInterstitial(Activity activity, long campaignId, final VoxelAppDialog.AdListener listener) {
        // On false no fetch is started and the listener is never called.
        if (!canRunCampaign(campaignId)) {
            return false;
        }

        // A campaign the ad manager already holds is shown at once. Otherwise it is fetched and
        // shown from the fetch callback, and true is returned before the outcome is known.
        CampaignInfo info = adManager.getCampaignById(campaignId);
        if (info != null) {
            return displayInterstitial(activity, info, listener);
        } else {
            final Activity finalActivity = activity;
            adManager.fetch(campaignId, new AdFetchListener() {
                @Override
                public void onAdFetched(CampaignInfo campaignInfo) {

                    // displayed stays false on an early return for a finishing activity, when the
                    // display call returns false, or when it throws. In each case the finally
                    // block sends a single onDisplayFailed with a null campaign.
                    boolean displayed = false;
                    try {
                        if (finalActivity.isFinishing()) return;
                        if (displayInterstitial(finalActivity, campaignInfo, listener)) {
                            displayed = true;
                        }
                    } finally {
                        if (!displayed && listener != null) {
                            Log.w(TAG, "Could not display Voxel ad, possibly network conditions have changed");
                            listener.onDisplayFailed(null);
                        }
                    }
                }

                @Override
                public void onFetchFailed(long campaignId) {
                    Log.w(TAG, "Could not fetch campaign " + campaignId);
                    if (listener != null) {
                        listener.onDisplayFailed(null);
                    }
                }
            });
            // True here only means a fetch was started; any failure arrives later through
            // listener.onDisplayFailed.
            return true;
        }
    }

    /**
     * Displays the interstitial dialog. The call is ignored if no
     * {@code campaign} is given or a voxel dialog is already showing.
     *
     * @param activity current activity
     * @param campaign valid campaign object
     */
    protected static boolean displayInterstitial(final Activity activity, final CampaignInfo campaign, final VoxelAppDialog.AdListener adListener) {
        // Returns true as soon as the work is posted, before any dialog exists; failures inside
        // the posted runnable are reported to adListener instead.
        if (checkInitialization()) {
            if (serverEnabled) {
                if (campaign == null) {
                    Log.w(TAG, "No campaign provided");
                } else if (VoxelAppDialogImpl.isDialogShowing()) {
                    Log.w(TAG, "Voxel dialog is already showing, skipping");
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // STATIC campaigns show a VoxelStaticPreroll; every other preroll
                                // type goes straight to the session dialog.
                                if (campaign.getPrerollType() == CampaignInfo.PrerollType.STATIC) {
                                    VoxelStaticPreroll interstitial;
                                    try {
                                        interstitial = new VoxelStaticPreroll(activity, campaign);
                                    } catch (FileNotFoundException e) {
                                        // A missing creative file fails the display.
                                        if (adListener != null) {
                                            adListener.onDisplayFailed(campaign);
                                        }
                                        return;
                                    }
                                    interstitial.setAdListener(adListener);
                                    interstitial.show();

                                } else {
                                    // Returns null when a dialog is already showing or the monitor
                                    // reports no connection, and that state can change between the
                                    // check above and this runnable.
                                    VoxelAppDialogImpl dialog = (VoxelAppDialogImpl) createSessionDialog(
                                            activity, campaign.getCampaignId());
                                    if (dialog == null) {
                                        if (adListener != null) {
                                            adListener.onDisplayFailed(campaign);
                                        }
                                        return;
                                    }
                                    dialog.setAdListener(adListener);
                                    dialog.showInterstitial(campaign);
                                }
                                // Reached only after a show call has returned; the early returns
                                // and BadTokenException skip recording the display.
                                adManager.displayedAd(campaign);

                            } catch (WindowManager.BadTokenException ex) {
                                // Raised when the activity's window is gone by the time the
                                // runnable runs; it is only logged, and adListener is not told.
                                Log.e(TAG, "Could not display interstitial after parent activity is not active", ex);
                            }
                        }
                    });
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Wraps the campaign id in a fresh VoxelAppConfig and delegates.
     */
    protected static VoxelAppDialog createSessionDialog(Activity activity, long campaignId) {
        VoxelAppConfig config = new VoxelAppConfig();
        config.setCampaignId(campaignId);
        return createSessionDialog(activity, config);
    }

    /**
     * Create a new voxel dialog and return it to the caller. This does not
     * show the dialog, just constructs it. To show the dialog, call
     * {@link com.belriza.sdk.ad.VoxelAppDialog#show()} on the returned dialog.
     * <p/>
     * This will be null if {@link #initialize(android.content.Context, String, String)}
     * has not been called, the server is disabled, there is already a dialog showing
     * or there is no connection.
     *
     * @param activity  currently active activity
     * @param appConfig app config info
     * @return dialog appropriate for the state of the device
     */
    protected static VoxelAppDialog createSessionDialog(Activity activity, VoxelAppConfig appConfig) {
        if (checkInitialization()) {
            if (serverEnabled) {
                if (!VoxelAppDialogImpl.isDialogShowing()) {
                    if (connectionMonitor.isConnectable()) {
                        VoxelAppDialogImpl dialog = new VoxelAppDialogImpl(activity);
                        dialog.setAppConfig(appConfig);

                        return dialog;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null, after checkInitialization logs its error, until initialize has succeeded.
     */
    protected static ApiClient getApiClient() {
        if (!checkInitialization()) return null;
        return apiClient;
    }

    /**
     * Returns the field as is, with no initialization check; it is null before initialize or after
     * reset.
     */
    protected static ConnectionMonitor getConnectionMonitor() {
        return connectionMonitor;
    }

    public static AssetManager getAssetManager() {
        return assetManager;
    }

    protected static AdManager getAdManager() {
        return adManager;
    }

    protected static Context getAppContext() {
        return appContext;
    }

    /**
     * Copies attrs into a new map first, so the event, campaign_id and form_factor keys overwrite
     * caller entries with the same name. For example, an attrs entry event=x is replaced by the
     * event argument.
     */
    protected static void reportEvent(String event, CampaignInfo campaignInfo, Map<String, Object> attrs) {
        Map<String, Object> params = new HashMap<>();
        if (attrs != null) {
            params.putAll(attrs);
        }
        params.put("event", event);
        if (campaignInfo != null) {
            params.put("campaign_id", campaignInfo.getCampaignId());
        }
        params.put("form_factor", Config.getFormFactor());

        // A new task is created for each call, because an AsyncTask instance can be executed only
        // once.
        new ReportEventTask().execute(params);
    }

    /**
     * Sends the report off the calling thread; only the first map passed to execute is used.
     */
    private static class ReportEventTask extends AsyncTask<Map<String, Object>, Void, Void> {
        @Override
        protected Void doInBackground(Map<String, Object>... params) {
            if (params.length != 0) {
                getApiClient().reportEvent(params[0]);
            }
            return null;
        }
    }
}

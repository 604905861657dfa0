/*
 * Shows a streamed campaign in a full-screen dialog that moves through the State phases PREROLL,
 * SESSION and POSTROLL, then closes and restores the host activity's orientation and volume
 * stream. showInterstitial stores the campaign, picks the first phase and calls show(), which
 * starts either the preroll or the session. SessionListener callbacks, the AdTimer and button
 * clicks then drive the phase changes. Closing goes through onCloseRequested, which leads to
 * showPostroll or stopWithReason, then closeDialog and onStop, which uploads metrics and reports
 * the close. A static reference to the showing dialog lets activity start and stop events reach
 * it.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.DeviceInfo;
import com.belriza.sdk.ad.VoxelAppDialog;
import com.belriza.sdk.view.CornerTextOverlay;
import com.belriza.sdk.view.VoxelInterstitialView;
import com.belriza.util.OrientationUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implementation of voxel app dialog with full screen display and animations.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class VoxelAppDialogImpl extends Dialog implements SessionListener, VoxelAppDialog {
    public static final String TAG = VoxelAppDialogImpl.class.getSimpleName();

    /**
     * Stored in mCloseMethod and reported as close_method by reportInterstitialEvent and
     * logSessionMetrics.
     */
    protected static final String CLOSE_REASON_BACKGROUND = "backgrounded";
    protected static final String CLOSE_REASON_CLOSE_BUTTON = "button";
    protected static final String CLOSE_REASON_BACK = "back";
    /**
     * Passed to reportInterstitialEvent; only the close action adds close_method to the event.
     */
    protected static final String USER_ACTION_CLICK = "click";
    protected static final String USER_ACTION_CLOSE = "close";

    /**
     * The dialog that receives forwarded activity start and stop events; set at the end of show()
     * and cleared by resetDialog in onStop, or by isDialogShowing once the dialog is no longer
     * showing.
     */
    private static VoxelAppDialogImpl currentDialog = null;

    /**
     * Gates the back key; set by the enable and disable runnables and forced on when the postroll
     * appears.
     */
    private boolean mCloseEnabled;
    /**
     * Keeps onStop from reporting onAdClosed for an ad that failed to display.
     */
    private boolean mDisplayFailed;
    private State mState;
    private Runnable mEnableCloseRunnable;
    private Runnable mDisableCloseRunnable;
    /**
     * Zero until startSession runs, so it doubles as the "session has begun" flag for
     * startSession, onActivityStarted, onSessionFailed and logSessionMetrics.
     */
    private long mSessionStartTime;
    /**
     * onStop can be reached both from closeDialog and from the dialog's own teardown; this flag
     * makes its body run once.
     */
    private boolean mHasStopped;
    private AppInfo mAppInfo;
    private CampaignInfo mCampaignInfo;
    private VoxelInterstitialView mAppView;
    private VoxelAppDialog.AdListener mAdListener;
    /**
     * Set by onSessionFinished or onSessionFailed; while it stays zero, logSessionMetrics reports
     * a duration of 0.
     */
    private long mSessionFinishTime;
    private AdTimer mAdTimer;
    /**
     * Set in show() when a preroll starts; the base for both the preroll load time and
     * time_to_action.
     */
    private long mPrerollStartTime;
    private long mPrerollLoadTime;
    /**
     * Set by stopWithReason for any non-user-closed finish outside the preroll; closeDialog then
     * calls onInstallRequested after teardown.
     */
    private boolean mHasRequestedInstall;
    /**
     * True when the preroll plays a video creative; it selects stopVideo over stop and the video
     * branch of onPrerollClicked.
     */
    private boolean mBlurredVideo = false;
    /**
     * Saved by show() or finishUntimedSession and restored in onStop.
     */
    private int mSavedOrientation;
    private int mSavedControlStream;
    private VoxelAppDialog.FinishReason mFinishReason;
    private String mCloseMethod;
    private int mFailureCode;
    private String mFailureMessage;
    CornerTextOverlay mTextOverlay;
    PrerollOverlayView mPrerollOverlay;
    /**
     * Measured once from the visible display frame in the constructor and handed to every overlay.
     */
    private boolean mLandscape;

    /**
     * Counts down the session length with the 100 ms interval startSession gives it. Each tick
     * redraws the progress, but listener callbacks are limited to about one per second. When it
     * finishes, the postroll opens with TIMER_FINISHED.
     */
    protected class AdTimer extends CountDownTimer {

        private static final int LISTENER_UPDATE_FREQUENCY = 1000;
        private long lastListenerUpdate = 0;
        private long duration;

        public AdTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Kept as the denominator for progress and as the total passed to onTimerElapsed.
            duration = millisInFuture;
        }

        @Override
        public void onFinish() {
            // Pushes a final value of 0 so the bar ends full; for a 30000 ms timer, progress
            // becomes 1.0 and the text becomes "0".
            updateTimer(0);
            showPostroll(VoxelAppDialog.FinishReason.TIMER_FINISHED);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            updateTimer(millisUntilFinished);

            long now = System.currentTimeMillis();
            // lastListenerUpdate starts at 0, so the first tick fires; after that, a tick fires
            // only when more than 1000 ms have passed, which is about every eleventh 100 ms tick.
            if (now - LISTENER_UPDATE_FREQUENCY > lastListenerUpdate) {
                if (mAdListener != null) {
                    mAdListener.onTimerElapsed(
                            mCampaignInfo, duration - millisUntilFinished, duration);
                    // Advances only when a listener exists, so a listener set later gets called on
                    // the next tick.
                    lastListenerUpdate = now;
                }
            }

        }

        public void updateTimer(long millisUntilFinished) {
            // Rounds to whole seconds: 1499 ms gives 1 and 1500 ms gives 2.
            int seconds = (int) Math.round((double) millisUntilFinished * .001);
            // Elapsed fraction; with duration 30000 and 12000 ms left, progress is 18000/30000 =
            // 0.6.
            mAppView.setProgress(1.0f * (duration - millisUntilFinished) / duration,
                    Integer.toString(seconds));
            if (mTextOverlay != null) {
                mTextOverlay.setText(Integer.toString(seconds));
            }
        }
    }

    /**
     * Uploads the voxel view's session stats on a background thread. Any exception is logged and
     * dropped, so a failed upload never reaches the dialog. Both callers pass true as params[0].
     */
    protected class UpdateMetricsTask extends AsyncTask<Boolean, Void, Void> {

        @Override
        protected Void doInBackground(Boolean... params) {
            // Session id, token and stats are read when the task runs, after logSessionMetrics has
            // written its entries into the stats.
            VoxelAppView appView = getVoxelView();
            try {
                VoxelSDK.getApiClient().updateSessionMetrics(appView.mSessionId, appView.mSessionToken, params[0], appView.getSessionStats().getStats());
            } catch (IOException e) {
                Log.w(TAG, "Could not log session stats");
            } catch (Exception e) {
                Log.w(TAG, "Exception while recording session data");
            }

            return null;
        }
    }

    /**
     * STOPPED is only the initial value; no shown code sets it again, so onStop's STOPPED check
     * skips teardown only for a dialog that never left its first phase.
     */
    private enum State {
        STOPPED, PREROLL, SESSION, POSTROLL
    }

    /**
     * Also drops a stale reference to a dialog that was dismissed without passing through onStop.
     */
    public static synchronized boolean isDialogShowing() {
        boolean showing = false;
        if (currentDialog != null) {
            if (currentDialog.isShowing()) {
                showing = true;
            } else {
                currentDialog = null;
            }
        }

        return showing;
    }

    protected static synchronized void resetDialog() {
        currentDialog = null;
    }

    /**
     * Exceptions are logged here so a dialog fault cannot break the host activity's lifecycle
     * callback.
     */
    protected static synchronized void onActivityStop(Activity activity) {
        if (currentDialog != null) {
            try {
                currentDialog.onActivityStopped(activity);
            } catch (Exception e) {
                Log.w(TAG, "Exception caught in onActivityStop", e);            }
        }
    }

    protected static synchronized void onActivityStart(Activity activity) {
        if (currentDialog != null) {
            try {
                currentDialog.onActivityStarted(activity);
            } catch (Exception e) {
                Log.w(TAG, "Exception caught in onActivityStarted", e);
            }
        }
    }

    /**
     * The context must resolve to an Activity through getActivity, because that activity's window
     * flags are read directly. Fullscreen is inherited from the activity and forced on for
     * tablets. The download and finish buttons are wired here, and the dialog registers as the
     * voxel view's session listener.
     */
    public VoxelAppDialogImpl(Context context) {
        super(context);

        // Enables closing; only in the PREROLL state does it also reveal the preroll overlay's
        // dismiss button.
        mEnableCloseRunnable = new Runnable() {
            @Override
            public void run() {
                mCloseEnabled = true;
                switch (mState) {
                    case PREROLL:
                        if (mPrerollOverlay != null) {
                            mPrerollOverlay.setDismissVisible(true, true);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        mDisableCloseRunnable = new Runnable() {
            @Override
            public void run() {
                mCloseEnabled = false;
                if (mPrerollOverlay != null) {
                    mPrerollOverlay.setDismissVisible(false, false);
                }
            }
        };

        mState = State.STOPPED;

        Activity activity = getActivity();

        boolean isFullscreen = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)
                != 0;

        DeviceInfo device = DeviceInfo.getCurrentDevice(context);
        if (device.getFormFactor() == DeviceInfo.FormFactor.TABLET) {
            isFullscreen = true;
        }

        // Window features must be requested before setContentView adds content, which is why this
        // comes first.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        if (isFullscreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        }

        getWindow().setGravity(Gravity.CENTER);
        setCanceledOnTouchOutside(false);

        Rect r = new Rect();
        // The visible frame decides orientation; a 1920x1080 frame gives mLandscape = true.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

        mLandscape = r.width() > r.height();

        mAppView = new VoxelInterstitialView(context, getWindow(), isFullscreen);
        mAppView.getButtonDownload().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the finish, then stops. Outside the preroll, INSTALL_REQUESTED is not
                // USER_CLOSED, so stopWithReason sets mHasRequestedInstall and the store opens
                // after closing.
                onSessionComplete(VoxelAppDialog.FinishReason.INSTALL_REQUESTED);
                stopWithReason(VoxelAppDialog.FinishReason.INSTALL_REQUESTED);
            }
        });
        mAppView.getButtonFinish().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routed through onCloseRequested so that a running session shows its postroll
                // before closing.
                onCloseRequested(CLOSE_REASON_CLOSE_BUTTON);
            }
        });
        getVoxelView().addSessionListener(this);
        setContentView(mAppView);
    }

    @Override
    public void setAppConfig(VoxelAppConfig config) {
        getVoxelView().setAppConfig(config);
    }

    @Override
    public void setAdListener(VoxelAppDialog.AdListener listener) {
        mAdListener = listener;
    }

    @Override
    public void onBackPressed() {
        // Back does nothing until a close delay has elapsed or a postroll is showing.
        if (mCloseEnabled) {
            onCloseRequested(CLOSE_REASON_BACK);
        }
    }

    @Override
    public void show() {
        Activity activity = getActivity();
        if (activity != null) {
            // The current orientation is locked in and volume keys go to the system stream while
            // the dialog shows; onStop restores both saved values.
            mSavedOrientation = activity.getRequestedOrientation();

            OrientationUtils utils = new OrientationUtils(getWindow().getWindowManager());
            int orientation = utils.getScreenOrientation();
            activity.setRequestedOrientation(orientation);

            mSavedControlStream = activity.getVolumeControlStream();
            activity.setVolumeControlStream(AudioManager.STREAM_SYSTEM);
        }

        if (mCampaignInfo != null && mAppInfo != null) {
            mAppView.setContentInfo(mAppInfo.isLandscape(), mAppInfo.getContentAspect());
            mAppView.getButtonDownload().setText(mCampaignInfo.getDownloadButtonText());
        }

        // Set before super.show() so it fires for this show; a preroll gets interstitial mode with
        // the campaign's dim setting (dim by default), and every other phase gets full-screen
        // mode.
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (mState == State.PREROLL) {
                    boolean dim = true;
                    if(mCampaignInfo != null) {
                        dim = mCampaignInfo.shouldDimBackground();
                    }
                    mAppView.setInterstitialMode(true, dim);
                } else {
                    mAppView.setFullScreenMode(true);
                }
            }
        });

        super.show();

        // A video_preroll creative plays a video; otherwise the stream starts blurred behind the
        // overlay. Either way, the close delay comes from the preroll setting, and the start time
        // is kept for load and action metrics.
        if (mState == State.PREROLL && mCampaignInfo != null) {
            final CampaignInfo.Creative videoCreative = mCampaignInfo.getCreativeByType("video_preroll");
            if (videoCreative != null) {
                mBlurredVideo = true;
                getVoxelView().startVideo(mCampaignInfo, videoCreative);
            } else {
                getVoxelView().setBlurEnabled(true);
                getVoxelView().startSession();
            }

            configureCloseButtonWithDelay(mCampaignInfo.getPrerollCloseDelay());
            mPrerollStartTime = System.currentTimeMillis();
        } else {
            // Any non-preroll state, including STOPPED when show() is called directly, becomes
            // SESSION here.
            mState = State.SESSION;
            getVoxelView().startSession();
        }

        if (mAdListener != null) {
            mAdListener.onAdDisplayed(mCampaignInfo);
        }

        currentDialog = this;
    }

    public void showInterstitial(CampaignInfo info) {
        mCampaignInfo = info;
        mAppInfo = info == null ? null : info.getAppInfo();

        // A missing campaign or app info fails the display and dismisses the dialog without ever
        // showing it.
        if (mAppInfo == null || mCampaignInfo == null) {
            onDisplayFailed();
            return;
        }

        getVoxelView().setAppInfo(mAppInfo, mCampaignInfo);
        mAppView.setUIRotation(getVoxelView().getControlRotation());

        // Only non-rewarded campaigns move the close control to the campaign's session position.
        if (!mCampaignInfo.isRewarded()) {
            mAppView.setClosePosition(mCampaignInfo.getSessionClosePosition());
        }

        if (mCampaignInfo.hasPreroll()) {
            mState = State.PREROLL;
            mPrerollOverlay = new PrerollOverlayView(getContext(), mCampaignInfo, mLandscape);
            mPrerollOverlay.setOnButtonClickedListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPrerollClicked();
                }
            });
            // In PREROLL, onCloseRequested stops at once, with no postroll.
            mPrerollOverlay.getButtonDismiss().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCloseRequested(CLOSE_REASON_CLOSE_BUTTON);
                }
            });
            getVoxelView().setAudioEnabled(mCampaignInfo.getPrerollAudioEnabled());
            mAppView.setOverlay(mPrerollOverlay);
        } else {
            mState = State.SESSION;
        }

        show();
    }

    public void onActivityStopped(Activity activity) {
        // Audio is muted in every phase, but only a running session is closed, through the
        // postroll path, with the "backgrounded" method.
        getVoxelView().setAudioEnabled(false);
        if(mState == State.SESSION) {
            onCloseRequested(CLOSE_REASON_BACKGROUND);
        }
    }

    public void onActivityStarted(Activity activity) {
        // Audio returns only once the session has begun, so a muted preroll stays muted.
        if (mSessionStartTime > 0) {
            getVoxelView().setAudioEnabled(true);
        }
    }

    @Override
    public void onStop() {
        if (!mHasStopped) {
            mHasStopped = true;
            super.onStop();

            // A dialog still in STOPPED never saved the activity settings, so nothing is restored
            // or reported for it.
            if (mState != State.STOPPED) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.setRequestedOrientation(mSavedOrientation);
                    activity.setVolumeControlStream(mSavedControlStream);
                }

                // Cancels a pending close enable so it cannot run after teardown.
                mAppView.removeCallbacks(mEnableCloseRunnable);

                logSessionMetrics();

                if (mAdListener != null && !mDisplayFailed){
                    mAdListener.onAdClosed(mCampaignInfo);
                }

                resetDialog();
            }
        }


    }

    protected VoxelAppView getVoxelView() {
        return mAppView.getVoxelView();
    }

    /**
     * Unwraps a single ContextWrapper level; deeper wrapping yields null, and then show() and
     * onStop skip the activity save and restore.
     */
    protected Activity getActivity() {
        Context context = getContext();
        if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper)
        {
            if (((ContextWrapper) context).getBaseContext() instanceof Activity) {
                return (Activity) ((ContextWrapper) context).getBaseContext();
            }
        }

        return null;
    }

    protected void startSession() {

        // Returns without doing anything when there is no campaign or the session already began,
        // so repeated onSessionStarted calls are harmless.
        if (mCampaignInfo == null || mSessionStartTime > 0) {
            return;
        }
        // Once this is null, the close runnables no longer touch the preroll overlay.
        mPrerollOverlay = null;

        // Rewarded campaigns get a corner countdown that AdTimer updates; others clear the
        // overlay.
        if (mCampaignInfo.isRewarded()) {
            mTextOverlay = new CornerTextOverlay(getContext(), mLandscape, getVoxelView().getControlRotation());
            mTextOverlay.setSize(getVoxelView().getWidth(), getVoxelView().getHeight());
            mAppView.setOverlay(mTextOverlay);
        } else {
            mAppView.setOverlay(null);
        }

        mSessionStartTime = System.currentTimeMillis();

        getVoxelView().setBlurEnabled(false);
        getVoxelView().setAudioEnabled(true);

        int duration = mCampaignInfo.getDuration();
        // Duration 0 means no timer: the progress text is hidden, and only a close, a failure or a
        // click ends the session. Otherwise, 30 seconds becomes a 30000 ms timer ticking every 100
        // ms.
        if (duration == 0) {
            mAppView.getProgressText().setVisibility(View.GONE);
        } else {
            mAppView.setProgress(0.0f, Integer.toString(mCampaignInfo.getDuration()));
            mAppView.getProgressText().setVisibility(View.VISIBLE);
            mAdTimer = new AdTimer(mCampaignInfo.getDuration() * 1000, 100);
            mAdTimer.start();
        }

        configureCloseButtonWithDelay(mCampaignInfo.getCloseDelay());

        int orientation = getVoxelView().getControlRotation();
        mAppView.setUIRotation(orientation);
        mAppView.setFullScreenMode(true);

        if (mAdListener != null) {
            mAdListener.onSessionStarted(mCampaignInfo);
        }
    }

    /**
     * Use delay value to set the button to be clickable after a given delay.
     *
     * @param delay delay in seconds; 0 enables at once, a negative value keeps the button disabled
     */
    private void configureCloseButtonWithDelay(int delay) {
        // Clears any enable still pending from the preroll delay so it cannot enable closing early
        // during the session; a delay of 5 disables closing now and enables it after 5000 ms.
        mAppView.removeCallbacks(mEnableCloseRunnable);
        if (delay == 0) {
            mEnableCloseRunnable.run();
        } else if (delay > 0) {
            mDisableCloseRunnable.run();
            mAppView.postDelayed(mEnableCloseRunnable, delay * 1000);
        } else {
            mDisableCloseRunnable.run();
        }
    }

    /**
     * Launch google play store to app page
     */
    private void launchAppStore() {
        if (mAppInfo != null) {
            try {
                String storeUrl = null;

                if (mCampaignInfo != null) {
                    if (mCampaignInfo.getSuccessURL() != null && mCampaignInfo.getSuccessURL().length() > 0) {
                        storeUrl = mCampaignInfo.getSuccessURL();
                    } else if (mCampaignInfo.getStoreId() != null) {
                        storeUrl = "market://details?id=" + mCampaignInfo.getStoreId();
                    }
                }

                if (storeUrl == null) {
                    storeUrl = "market://details?id=" + mAppInfo.getBundleId();
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
                intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // With no activity able to handle the URL, the exception is caught and nothing
                // opens.
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException anf) {
                // if user does not have store installed, do nothing
            }
        }
    }

    /**
     * Stop the current session and log metrics
     *
     * @param reason Reason why the session ended. If null, reason will be {@link VoxelAppDialog.FinishReason#USER_CLOSED}
     */
    protected void stopWithReason(VoxelAppDialog.FinishReason reason) {
        // Cancelled first so a later onFinish cannot open a postroll on a stopped dialog.
        if (mAdTimer != null) mAdTimer.cancel();

        Log.i(TAG, "Stopping session for reason: " + reason);
        if (reason == VoxelAppDialog.FinishReason.USER_CLOSED) {
            Log.i(TAG, "close method: " + mCloseMethod);
        }

        mFinishReason = reason;
        if (mFinishReason == null) {
            mFinishReason = VoxelAppDialog.FinishReason.USER_CLOSED;
        }

        if (mBlurredVideo && mState == State.PREROLL) {
            getVoxelView().stopVideo();
        } else {
            getVoxelView().stop();
        }

        // In the preroll, only a close event is reported. In any other phase, every reason except
        // USER_CLOSED (including FAILED and TIMER_FINISHED) marks an install request; a null
        // reason became USER_CLOSED above, so it does not.
        if (mState == State.PREROLL) {
            onPrerollClosed();
        } else if (mFinishReason != VoxelAppDialog.FinishReason.USER_CLOSED) {
            mHasRequestedInstall = true;
        }

        closeDialog();
    }

    protected void showPostroll(final VoxelAppDialog.FinishReason reason) {
        // Cancelling the timer avoids a second entry from onFinish when the postroll was reached
        // by a close or a failure.
        if (mAdTimer != null) mAdTimer.cancel();

        final VoxelAppView voxelView = getVoxelView();

        CampaignInfo.PostrollType postrollType = CampaignInfo.PostrollType.NONE;

        // Reported before the postroll check, so listeners hear the session finish whether or not
        // a postroll follows.
        onSessionComplete(reason);

        if (mCampaignInfo != null) {
            postrollType = mCampaignInfo.getPostrollType();
        }

        // With no postroll type or missing info, the dialog closes with the same reason.
        if (postrollType.equals(CampaignInfo.PostrollType.NONE) || mAppInfo == null || mCampaignInfo == null) {
            stopWithReason(reason);
            return;
        }

        mState = State.POSTROLL;
        // Closing is enabled immediately in the postroll, regardless of any close delay.
        mCloseEnabled = true;

        PostrollOverlayView postrollOverlay = new PostrollOverlayView(getContext(), mCampaignInfo, mAppInfo, mLandscape,
                voxelView.getControlRotation());
        postrollOverlay.setOnButtonClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click ends with the finish reason that opened the postroll (USER_CLOSED
                // becomes SECOND_CHANCE), which outside the preroll marks an install request.
                onPostrollClicked(reason);
            }
        });
        postrollOverlay.getButtonDismiss().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseRequested(CLOSE_REASON_CLOSE_BUTTON);
            }
        });
        postrollOverlay.setSize(getVoxelView().getWidth(), getVoxelView().getHeight());
        postrollOverlay.setDismissVisible(true, false);

        voxelView.setBlurEnabled(true);
        mAppView.setOverlay(postrollOverlay);
        mAppView.setInterstitialMode(true, true);

        if (mAdListener != null) {
            // Reports time since the session began, or 0 if it never began.
            long duration = mSessionStartTime != 0 ? System.currentTimeMillis() - mSessionStartTime : 0;
            mAdListener.onPostrollDisplayed(mCampaignInfo, reason, duration);
        }
    }

    /**
     * Slides the view out and dismisses the dialog once the animation
     * is finished.
     */
    protected void closeDialog() {
        // When showing, teardown waits for the slide-out. onStop runs before dismiss, so
        // mHasStopped blocks a second pass. An IllegalArgumentException is logged, which also
        // skips the install launch. A dialog that is not showing, as with finishUntimedSession,
        // tears down at once.
        if (isShowing()) {
            mAppView.slideOut(new Runnable() {

                @Override
                public void run() {
                    try {
                        VoxelAppDialogImpl.this.onStop();
                        VoxelAppDialogImpl.this.dismiss();

                        if (mHasRequestedInstall) {
                            VoxelAppDialogImpl.this.onInstallRequested();
                        }
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "Exception during dismiss", e);
                    }
                }
            });
        } else {
            onStop();
            if (mHasRequestedInstall) {
                onInstallRequested();
            }
        }
    }

    protected void reportInterstitialEvent(String userAction) {
        // Measured from the preroll start; a click 4200 ms after the preroll began reports 4200.
        long timeToAction = System.currentTimeMillis() - mPrerollStartTime;
        Map<String, Object> metaParams = new HashMap<String, Object>();
        metaParams.put("user_action", userAction);
        metaParams.put("orientation", DeviceInfo.getCurrentOrientation(VoxelSDK.getAppContext())
                .toString().toLowerCase(Locale.ENGLISH));
        metaParams.put("type", "blur");
        metaParams.put("time_to_action", timeToAction);
        // Stays 0 if neither onVideoStarted nor a preroll onSessionStarted arrived before the
        // action.
        metaParams.put("load_time", mPrerollLoadTime);

        if (USER_ACTION_CLOSE.equals(userAction) && mCloseMethod != null) {
            metaParams.put("close_method", mCloseMethod);
        }

        VoxelSDK.reportEvent("interstitial", mCampaignInfo,
                metaParams);
        getVoxelView().logSessionEvent(String.format("interstitial %s after %d ms",
                userAction, timeToAction));
    }

    protected void logSessionMetrics() {
        // Skipped entirely when the session never began.
        if (mSessionStartTime != 0) {
            int sessionDuration = 0;
            if (mSessionFinishTime > 0) {
                // The cast applies before the division, so whole seconds result; 45300 ms gives
                // 45. Without a recorded finish time, the duration is 0.
                sessionDuration = (int) (mSessionFinishTime - mSessionStartTime) / 1000;
            }

            getVoxelView().logSessionEvent(String.format("session finished after %d with %s", sessionDuration, mFinishReason.toString()));

            SessionStats stats = getVoxelView().getSessionStats();
            stats.put("duration", sessionDuration);
            stats.put("finish_reason", mFinishReason.toString().toLowerCase(Locale.ENGLISH));

            // close_method goes only with USER_CLOSED; any other reason carries the failure fields
            // when a failure was recorded.
            if (mFinishReason == VoxelAppDialog.FinishReason.USER_CLOSED && mCloseMethod != null) {
                stats.put("close_method", mCloseMethod);
            } else if (mFailureMessage != null) {
                stats.put("failure_code", mFailureCode);
                stats.put("failure_message", mFailureMessage);
            }

            UpdateMetricsTask metricsTask = new UpdateMetricsTask();
            metricsTask.execute(true);
        }
    }

    protected void onPrerollDisplayed() {
        mPrerollLoadTime = System.currentTimeMillis() - mPrerollStartTime;
    }

    protected void onDisplayFailed() {
        // Set before dismissing so onStop does not also report onAdClosed.
        mDisplayFailed = true;
        if (mAdListener != null) {
            mAdListener.onDisplayFailed(mCampaignInfo);
        }

        try {
            dismiss();
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Call back when preroll overlay is clicked
     */
    protected void onPrerollClicked() {
        // Moving to SESSION first makes the stop below mark an install request and makes later
        // onSessionStarted calls run startSession.
        mState = State.SESSION;
        reportInterstitialEvent(USER_ACTION_CLICK);
        int duration = mCampaignInfo.getDuration();
        // An untimed campaign ends right away with TIMER_FINISHED, so the click leads straight to
        // the store.
        if (duration == 0) {
            stopWithReason(VoxelAppDialog.FinishReason.TIMER_FINISHED);
        } else {
            mAppView.setProgress(0.0f, Integer.toString(mCampaignInfo.getDuration()));
            // For a video preroll, the stream session is only started here, and the overlay fades
            // over 500 ms; startSession proper runs when onSessionStarted arrives. For a static
            // preroll, the stream is already running blurred, so startSession unblurs it now.
            if (mBlurredVideo) {
                mPrerollOverlay.hideButtons();
                getVoxelView().startSession();
                mAppView.setFullScreenMode(true);
                mPrerollOverlay.animate().setDuration(500).alpha(0);
            } else {
                startSession();
            }
        }
    }

    /**
     * A static preroll's click on a campaign of duration 0 ends here, without showing the dialog,
     * the way onPrerollClicked ends one. The activity's settings are saved as show() saves them,
     * for onStop to restore.
     */
    protected void finishUntimedSession(CampaignInfo campaignInfo) {
        Activity activity = getActivity();
        // getActivity must return an Activity here, since its settings are read directly.
        mSavedOrientation = activity.getRequestedOrientation();
        mSavedControlStream = activity.getVolumeControlStream();
        mCampaignInfo = campaignInfo;
        mAppInfo = campaignInfo.getAppInfo();
        // SESSION makes stopWithReason mark an install request; because the dialog is not showing,
        // closeDialog calls onStop at once, which restores the saved settings.
        mState = State.SESSION;
        stopWithReason(VoxelAppDialog.FinishReason.TIMER_FINISHED);
    }

    protected void onPrerollClosed() {
        reportInterstitialEvent(USER_ACTION_CLOSE);
    }

    /**
     * Call back when close button is clicked
     */
    protected void onCloseRequested(String method) {
        mCloseMethod = method;
        // A running session, or a dialog never moved past STOPPED, goes to the postroll; a preroll
        // or an open postroll closes at once.
        if (mState != State.PREROLL && mState != State.POSTROLL) {
            showPostroll(VoxelAppDialog.FinishReason.USER_CLOSED);
        } else {
            stopWithReason(VoxelAppDialog.FinishReason.USER_CLOSED);
        }
    }

    protected void onSessionComplete(VoxelAppDialog.FinishReason reason) {
        // Reports 0 when the session never began.
        long sessionDuration = mSessionStartTime > 0 ? System.currentTimeMillis() - mSessionStartTime : 0;
        if (mAdListener != null) {
            mAdListener.onSessionFinished(mCampaignInfo, reason, sessionDuration);
        }
    }

    /**
     * Call back when postroll overlay is clicked
     */
    protected void onPostrollClicked(VoxelAppDialog.FinishReason reason) {
        // a click after the user asked to close is reported as a second chance
        if (reason == VoxelAppDialog.FinishReason.USER_CLOSED) {
            reason = VoxelAppDialog.FinishReason.SECOND_CHANCE;
        }
        // Any reason other than USER_CLOSED marks an install, so postroll clicks open the store.
        stopWithReason(reason);
    }

    /**
     * Launches the store unless the AdListener consumes the install request.
     */
    protected void onInstallRequested() {
        // The work is posted to the main looper so the store launch runs after the current dismiss
        // and teardown have finished on the UI thread; the dismissed view would never run it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.i(VoxelAppDialogImpl.TAG, "Install requested, launching store");
                boolean consumed = false;
                if (mAdListener != null) {
                    // A listener returning true takes over the install, and the store is not
                    // opened.
                    consumed = mAdListener.onInstallRequested(mCampaignInfo);
                }

                if (!consumed) {
                    VoxelAppDialogImpl.this.launchAppStore();
                }
            }
        });
    }

    @Override
    public void onVideoStarted() {
        // Records the preroll load time once the video reports that it started.
        onPrerollDisplayed();
    }

    @Override
    public void onSessionStarted(AppInfo appInfo, CampaignInfo campaignInfo) {
        boolean contentSet = false;

        // A late start after the postroll opened is ignored.
        if (mState == State.POSTROLL) {
            return;
        }

        // Info passed to showInterstitial wins; only missing values are filled from the callback,
        // and contentSet remembers whether the layout still needs the app's aspect.
        if (mAppInfo == null) {
            mAppInfo = appInfo;
            contentSet = true;
        }

        if (mCampaignInfo == null) {
            mCampaignInfo = campaignInfo;
        }

        if (mAppInfo == null) {
            return;
        }

        // In the preroll, only the load time is recorded; otherwise startSession runs, and it does
        // nothing after its first run.
        if (mState == State.PREROLL) {
           onPrerollDisplayed();
        } else {
            startSession();
            if (contentSet) {
                mAppView.setContentInfo(mAppInfo.isLandscape(), mAppInfo.getContentAspect());
            }
        }

        // Metrics are uploaded on every accepted start, including preroll starts.
        UpdateMetricsTask metricsTask = new UpdateMetricsTask();
        metricsTask.execute(true);
    }

    @Override
    public void onSessionFailed(int code, String message) {
        Log.w(TAG, "streaming session disconnected with code: " + code
                + ", message: " + message);

        // A failure in the preroll fails the whole display; mState stays PREROLL, so the session
        // branch below does not run.
        if (mState == State.PREROLL) {
            onDisplayFailed();
        }

        if (mState == State.SESSION) {
            // An earlier finish reason is kept, and the failure code and message are still
            // recorded for the metrics.
            if (mFinishReason == null) {
                mFinishReason = VoxelAppDialog.FinishReason.FAILED;
            }
            mFailureCode = code;
            mFailureMessage = message;
            mSessionFinishTime = System.currentTimeMillis();

            // Before the session began, there is nothing to show a postroll over, so the dialog
            // reports and stops; after it began, the postroll opens.
            if (mSessionStartTime == 0) {
                onSessionComplete(VoxelAppDialog.FinishReason.FAILED);
                stopWithReason(VoxelAppDialog.FinishReason.FAILED);
            } else {
                showPostroll(VoxelAppDialog.FinishReason.FAILED);
            }
        }
    }

    @Override
    public void onSessionFinished(long duration) {
        Log.i(TAG, "streaming session finished after " + duration);
        // Only the finish time is recorded; the dialog stays open until a close or timer path ends
        // it.
        mSessionFinishTime = System.currentTimeMillis();
    }

}

/*
 * Android view that hosts a GL render surface driven by a PlayerEngine, with an overlay container
 * above it, and runs a remote app session through that engine. The caller sets a config, which
 * makes the view PREPARED. startSession then takes datacenters from the connection monitor and
 * creates the session on a background task. On success the state becomes STARTED and the engine
 * connects to the VM host and port returned, after which touches on the surface become sequenced
 * events sent through the engine. The view also registers as a listener on its own engine, logging
 * session start and failure to the API, and can play a video preroll fetched by the asset manager.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CVMEvent;
import com.belriza.api.model.CVMTouch;
import com.belriza.api.model.CVMTouchEvent;
import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.CreateSessionResponse;
import com.belriza.util.OrientationUtils;
import com.belriza.util.Point;
import com.belriza.util.UIHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Main integration point for the SDK. A VoxelAppView is created programmatically or inflated as
 * part of a view hierarchy. It provides the entry point for starting and managing an app session.
 * 
 * @see VoxelSDK
 * 
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class VoxelAppView extends RelativeLayout implements SurfaceHolder.Callback, SessionListener {
    public static final String TAG = VoxelAppView.class.getSimpleName();

    /**
     * STOPPED is both the initial state and the state after stop. Only PREPARED, set by
     * setAppConfig, lets startSession proceed, and FAILED is set only when session creation
     * returns no success.
     */
    public enum State {
        STOPPED, PREPARED, STARTING, STARTED, FAILED
    };
    
    /**
     * Sequence number for outgoing events. It starts at 1, rises by one for each touch event sent,
     * and stop does not reset it.
     */
    private int mEventSequence;
    /**
     * Counts down and pointer-down actions seen while STARTED, mirrored into the session stats as
     * num_touches.
     */
    protected int mNumTouches;
    protected State mState;
    /**
     * Set true when the engine reports the session started; nothing in this view sets it back to
     * false.
     */
    protected boolean mFrameReceived;
    private VoxelAppConfig mAppConfig;
    protected long mSessionId;
    /**
     * Token from session creation, passed together with mSessionId on every session event logged
     * to the API.
     */
    protected String mSessionToken;
    
    protected SessionStats mSessionStats;
    
    /**
     * Ids of pointers currently down. Each touch event reports every id in this set, and an id is
     * removed once its end touch has been built.
     */
    private Set<Integer> mActivePointers;

    private PlayerEngine mPlayerEngine;
    private GLSurfaceView mSurfaceView;
    
    /**
     * Frame layered above the render surface with the same margins, returned by getContainer so
     * callers can place their own views over the session.
     */
    private FrameLayout mContainer;
    
    public VoxelAppView(Context context) {
        super(context);
        initialize();
    }

    public VoxelAppView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public VoxelAppView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Shared by all three constructors, so each leaves the view STOPPED with surface, engine and
     * stats ready; startSession still needs setAppConfig first.
     */
    private void initialize() {
        createSubViews();
        mEventSequence = 1;
        mNumTouches = 0;
        mActivePointers = new HashSet<Integer>();
        mState = State.STOPPED;
        mSessionStats = new SessionStats(getContext());
    }
    
    /**
     * Moves to PREPARED whatever the current state, so it can be called again after FAILED. After
     * stop, though, the surface is gone and startSession still refuses.
     */
    public void setAppConfig(VoxelAppConfig appConfig) {
        this.mAppConfig = appConfig;
        mState = State.PREPARED;
    }
    
    public VoxelAppConfig getAppConfig() {
        return mAppConfig;
    }

    public State getState() {
        return mState;
    }

    public boolean isFrameReceived() {
        return mFrameReceived;
    }

    public long getSessionId() {
        return mSessionId;
    }

    private AssetManager.SimpleFetchListener mVideoFetchListener = new AssetManager.SimpleFetchListener() {
        // Lives as long as the view, so the engine is handed a video path once at most, through
        // this listener.
        boolean isStarted = false;
        
        @Override
        public void onFetchProgress(AssetManager.FetchItem item, int current, int max) {
            startVideo(item);
        }

        @Override
        public void onFetchComplete(boolean successful, AssetManager.FetchItem item) {
            if(successful) {
                startVideo(item);
            }
        }
        
        // Progress callbacks also reach here, so playback can begin from a file that is still
        // being fetched, as soon as the item has a path.
        private void startVideo(AssetManager.FetchItem item) {
            if(!isStarted && item.getPath() != null) {
                isStarted = true;
                mPlayerEngine.startVideo(item.getPath().getAbsolutePath());
            }
        }
    };
    
    /**
     * Gives the engine the campaign's app info before the fetch, then asks the shared asset
     * manager for the creative by key and URL. Playback begins from mVideoFetchListener once a
     * path is available.
     */
    public void startVideo(CampaignInfo campaign, CampaignInfo.Creative videoCreative) {
        Log.i(TAG, "Fetching video preroll");
        mPlayerEngine.setAppInfo(campaign.getAppInfo(), campaign);
        
        AssetManager assetManager = VoxelSDK.getAssetManager();
        assetManager.fetchItem(videoCreative.getAssetKey(), 
                videoCreative.getImageURL(), mVideoFetchListener);
    }
    
    public void stopVideo() {
        mPlayerEngine.stopVideo();
    }

    public void startSession() {
        // Repeated calls while a session is starting or running are ignored silently, whereas
        // STOPPED or FAILED, or a view stopped before, are logged as errors.
        if(mState == State.STARTED || mState == State.STARTING) {
            return;
        } else if(mState != State.PREPARED || mSurfaceView == null) {
            Log.e(TAG, "Cannot start session, current state: " + mState);
            return;
        }

        // STARTING is set before the background task so that a second call returns early, and so
        // onPostExecute can tell whether stop ran in between.
        mState = State.STARTING;
        // Touches are routed here from now on, but processEvent drops them until the state is
        // STARTED.
        mSurfaceView.setOnTouchListener(mTouchEventHandler);

        List<String> bestDcs = VoxelSDK.getConnectionMonitor().getBestDatacenters();

        long currentCampaign = 0;
        if(mAppConfig != null) {
            currentCampaign = mAppConfig.getCampaignId();
        }
        Log.i(TAG, String.format("starting campaign %d with preferred DCs: %s", 
                currentCampaign, bestDcs));
        
        // Overwrites any datacenters already in the config with the monitor's current ranking.
        mAppConfig.setDatacenters(bestDcs);

        // The API call runs off the UI thread; its result is handled in
        // CreateSessionTask.onPostExecute.
        CreateSessionTask task = new CreateSessionTask();
        task.execute(this.mAppConfig);
    }

    public void stop() {
        // Clears mSurfaceView, so this view cannot render again after stop; later pauseSurface and
        // resumeSurface calls do nothing, and startSession refuses.
        if (mState == State.STARTED || mState == State.STARTING) {
            mState = State.STOPPED;
            if(mSurfaceView != null) {
                mSurfaceView.setOnTouchListener(null);
                mSurfaceView.onPause();
                mSurfaceView = null;
            }
            mPlayerEngine.stop();
            mPlayerEngine.setView(null);
        }
    }
    
    public void setAppInfo(AppInfo appInfo, CampaignInfo campaignInfo) {
        mPlayerEngine.setAppInfo(appInfo, campaignInfo);
    }
    
    /**
     * App orientation 0, or no app info, returns the engine's surface rotation directly. Otherwise
     * device rotation 270 is treated as 90 and subtracted from the orientation before normalizing.
     * Example: orientation 90 with device rotation 270 gives 90 - 90 = 0.
     */
    public int getControlRotation() {
        int orientation = 0;
        if(mPlayerEngine.getAppInfo() != null) {
            orientation = mPlayerEngine.getAppInfo().getOrientation();
        }
        int rotation = 0;
        if(orientation == 0) {
            rotation = mPlayerEngine.getSurfaceRotation();
        } else {
            rotation = mPlayerEngine.getDeviceRotation();
            if(rotation == 270) {
                // translate from reverse-landscape to landscape
                rotation = 90;
            }
            rotation = OrientationUtils.normalizeDegrees(orientation - rotation);
        }
        return rotation;
    }
    
    /**
     * While a session is STARTED, r is passed to the engine's captureBitmap instead of being run
     * here; in any other state it runs at once. Inside r, the caller's runnable, if any, runs
     * after the surface is paused.
     */
    public void pauseSurface(final Runnable runnable) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if(mSurfaceView != null) {
                    mSurfaceView.onPause();
                }
                if(runnable != null) {
                    runnable.run();
                }
            }
        };
        if(mState != State.STARTED) {
            r.run();
        } else {
            mPlayerEngine.captureBitmap(r);
        }
    }
    
    public void resumeSurface() {
        if(mSurfaceView != null) {
            mSurfaceView.onResume();
        }
    }
    
    public FrameLayout getContainer() {
        return mContainer;
    }

    protected void setBlurEnabled(boolean enable) {
        mPlayerEngine.setBlurEnabled(enable);
    }

    protected void setAudioEnabled(boolean enable) {
        mPlayerEngine.setAudioEnabled(enable);
    }

    /**
     * Sent on a background task, which drops the event unless a session id and token have been
     * stored.
     */
    protected void logSessionEvent(String eventName) {
        LogSessionEventTask task = new LogSessionEventTask();
        task.execute(eventName);
    }

    protected SessionStats getSessionStats() {
        return mSessionStats;
    }
    
    /**
     * Listeners are held by the engine, not by this view; createSubViews registers the view itself
     * this way.
     */
    public void addSessionListener(SessionListener listener) {
        mPlayerEngine.addSessionListener(listener);
    }
    
    public void removeSessionListener(SessionListener listener) {
        mPlayerEngine.removeSessionListener(listener);
    }

    /**
     * Builds the engine and an OpenGL ES 2.0 surface that redraws only on request. Four children
     * are stacked in add order: a faint shadow, the surface, the overlay container with the same
     * margins as the surface, and a 1px highlight line inside the top border.
     */
    protected void createSubViews() {
        // render surface
        this.mSurfaceView = new GLSurfaceView(getContext());
        this.mPlayerEngine = new PlayerEngine(getContext().getCacheDir().toString());
        // Set before setRenderer, because GLSurfaceView rejects a client version change once a
        // renderer is attached.
        this.mSurfaceView.setEGLContextClientVersion(2);
        this.mSurfaceView.setRenderer(mPlayerEngine);
        this.mSurfaceView.getHolder().addCallback(this);
        // Set after setRenderer, since the render mode is applied to the render thread that
        // setRenderer creates.
        this.mSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        
        // add border around the render surface
        GradientDrawable outline = new GradientDrawable();
        int borderPx = UIHelper.dpToPixels(metrics, 1.2f);
        outline.setStroke(borderPx, Color.BLACK);
        outline.setColor(Color.TRANSPARENT);
        mSurfaceView.setBackgroundDrawable(outline);
        
        this.mPlayerEngine.setView(mSurfaceView);
        // The view listens to its own engine so that onSessionStarted and onSessionFailed below
        // are called.
        addSessionListener(this);
        
        RelativeLayout.LayoutParams surfaceParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 
                RelativeLayout.LayoutParams.MATCH_PARENT);
        
        // allow for a bit of border area around the surface view 
        // so we can render drop shadows/etc
        int extraPx = UIHelper.dpToPixels(metrics, 1);
        // These 1dp right and bottom margins leave a strip where the shadow, offset the other way
        // by leftMargin and topMargin, shows past the surface.
        surfaceParams.rightMargin = extraPx;
        surfaceParams.bottomMargin = extraPx;
        surfaceParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        surfaceParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mSurfaceView.setLayoutParams(surfaceParams);
        
        // drop shadow
        View shadow = new View(getContext());
        shadow.setBackgroundColor(Color.parseColor("#19000000"));
        LayoutParams shadowParams = new LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 
                RelativeLayout.LayoutParams.MATCH_PARENT);
        shadowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        shadowParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        shadowParams.leftMargin = extraPx;
        shadowParams.topMargin = extraPx;
       
        shadow.setLayoutParams(shadowParams);
        
        mContainer = new FrameLayout(getContext());
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 
                RelativeLayout.LayoutParams.MATCH_PARENT);
        containerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        containerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        containerParams.rightMargin = extraPx;
        containerParams.bottomMargin = extraPx;
        mContainer.setLayoutParams(containerParams);
        
        View highlightLine = new View(getContext());
        LayoutParams highlightLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 1);
        
        highlightLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Sits just inside the stroke at the top and left; on the right it also clears the shadow
        // margin.
        highlightLayoutParams.topMargin = borderPx;
        highlightLayoutParams.leftMargin = borderPx;
        highlightLayoutParams.rightMargin = borderPx + extraPx;
        highlightLine.setLayoutParams(highlightLayoutParams);
        highlightLine.setBackgroundColor(Color.parseColor("#99AAAAAA"));

        this.addView(shadow);
        this.addView(mSurfaceView);
        this.addView(mContainer);
        this.addView(highlightLine);
    }

    /**
     * Capture touch events
     */
    View.OnTouchListener mTouchEventHandler = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent me) {
            processEvent(me);
            return true;
        }
    };

    private void processEvent(MotionEvent me) {
        // Outside STARTED, the listener still consumes the event but nothing is sent or counted.
        if (mState == State.STARTED) {
            CVMEvent cvmEvent = new CVMEvent();
            // touch event
            cvmEvent.setType(0);
            cvmEvent.setTimestamp(System.currentTimeMillis());
            // Every touch event takes the next number, even one that carries only moves.
            cvmEvent.setSequence(mEventSequence++);

            CVMTouchEvent touchEvent = new CVMTouchEvent();
            boolean sendReliable = false;
            int motionEvent = me.getActionMasked();
            int currentId = me.getPointerId(me.getActionIndex());
            // The new pointer is added before the loop so its begin touch goes out in this same
            // event.
            if (motionEvent == MotionEvent.ACTION_DOWN || motionEvent == MotionEvent.ACTION_POINTER_DOWN) {
                // add pointer
                mActivePointers.add(currentId);
                mNumTouches++;
                mSessionStats.put("num_touches", mNumTouches);
            }

            // Ended ids are collected here and removed after the loop, since mActivePointers
            // cannot be modified while it is iterated.
            List<Integer> removed = new ArrayList<Integer>();
         
            // same pointer, different actions. Build up the streams on a per-pointer basis
            for (int id : mActivePointers) {
                CVMTouch touch = new CVMTouch();
                touch.setIndex(id);

                int pointerIndex = me.findPointerIndex(id);
                Point p = mPlayerEngine.createNormalizedPoint(me.getX(pointerIndex), me.getY(pointerIndex));
                touch.setX(p.x);
                touch.setY(p.y);
                touch.setPressure(me.getPressure(pointerIndex));
                touch.setRadius(5.0f);
               
                // touch types: 0 = begin, 1 = move, 2 = end
                if(motionEvent == MotionEvent.ACTION_CANCEL || 
                       motionEvent == MotionEvent.ACTION_UP) {
                    // UP and CANCEL end every tracked pointer, not only the acting one. For
                    // example, with pointers 0 and 1 held, a CANCEL yields two end touches and
                    // leaves the set empty.
                    touch.setType(2);
                    removed.add(id);
                    sendReliable = true;
                } else {
                    // Only the pointer named by the action index can begin or lift; every other
                    // active pointer is reported as a move.
                    if (currentId == id) {
                        switch (motionEvent) {
                        case MotionEvent.ACTION_POINTER_UP:
                            touch.setType(2);
                            removed.add(id);
                            // send reliable if the pointer is lifted
                            sendReliable = true;
                            break;
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                            touch.setType(0);
                            // send reliable if the pointer is pressed down
                            sendReliable = true;
                            break;
                        default:
                            touch.setType(1);
                            break;
                        }
                    } else {
                        touch.setType(1);
                    }
                }
               
                touchEvent.addTouch(touch);
            }
          
            mActivePointers.removeAll(removed);
            cvmEvent.setTouchEvent(touchEvent);

            // sendReliable is true when any touch in this event began or ended, and false for
            // events made only of moves.
            mPlayerEngine.sendEvent(cvmEvent, sendReliable);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void onVideoStarted() {
        
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onSessionStarted(AppInfo appInfo, CampaignInfo campaignInfo) {
        // Closes the VM connect timer that onPostExecute started, then records that a frame
        // arrived and logs the start.
        mSessionStats.finishTimerFor("connect_delay_vm");
        mFrameReceived = true;
        logSessionEvent("frame received from client, session started");
    }

    /**
     * Delegate of connection to api layer to ensure that network calls are not on UI
     * thread.
     * 
     */
    private class CreateSessionTask extends AsyncTask<VoxelAppConfig, Void, CreateSessionResponse> {
        @Override
        protected CreateSessionResponse doInBackground(VoxelAppConfig... cfg) {
            // With no API client, the result stays null, which onPostExecute treats as a failure.
            // An IOException is reported to the engine from this worker thread, and the task also
            // returns null.
            CreateSessionResponse result = null;
            try {
                if(VoxelSDK.getApiClient() != null) {
                    mSessionStats.startTimerFor("connect_delay_api");
                    result = VoxelSDK.getApiClient().createSession(cfg[0]);
                }
            } catch (IOException e) {
                mPlayerEngine.dispatchSessionFailed(PlayerEngine.ErrorCode.API_CONNECT, "Could not connect to API server");
            }
            return result;
        }

        @Override
        protected void onPostExecute(CreateSessionResponse result) {
            // A stop during the request leaves the state STOPPED, so a late result is ignored and
            // no VM connection is made.
            if (mState == State.STARTING) {
                if (result != null && result.isSuccess()) {
                    // The id and token stored here are what LogSessionEventTask needs before it
                    // sends anything.
                    mSessionId = result.getSessionId();
                    mSessionToken = result.getSessionToken();
                    mSessionStats.finishTimerFor("connect_delay_api");
                    mSessionStats.startTimerFor("connect_delay_vm");
                    // STARTED is set before connectToVM, so processEvent passes touches to the
                    // engine from this point on.
                    mState = State.STARTED;
                    mPlayerEngine.setAppInfo(result.getAppInfo(), result.getCampaignInfo());
                    mPlayerEngine.connectToVM(result.getHost(), result.getStartPort(), result.getSessionToken());
                    logSessionEvent("connecting to VM");
                } else {
                    Log.e(TAG, "Received failure from server");
                    mState = State.FAILED;
                    mPlayerEngine.dispatchSessionFailed(PlayerEngine.ErrorCode.API_CONNECT, "Failed to create session");
                }
            }
        }
    }
    
    /**
     * Delegate of connection to api layer to ensure that network calls are not on UI
     * thread.
     * 
     */
    private class LogSessionEventTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            // Nothing is logged until session creation has stored an id and token. The source time
            // is in whole seconds.
            if (mSessionId != 0 && mSessionToken != null) {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("source", "android_client");
                data.put("source_time", System.currentTimeMillis() / 1000);
                data.put("name", params[0]);
                VoxelSDK.getApiClient().logSessionEvent(mSessionId, mSessionToken, data);
            }
            return null;
        }
    }

    @Override
    public void onSessionFinished(long duration) {
    }
    
    @Override
    public void onSessionFailed(int errorCode, String errorMessage) {
        // Refreshes the SDK first; the failure log is then sent only if a session id and token
        // were stored earlier.
        VoxelSDK.refresh();
        logSessionEvent(String.format("session failed with code: %d, message: %s", errorCode, errorMessage));
    }
}

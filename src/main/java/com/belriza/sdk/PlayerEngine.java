/*
 * Drives a remote streaming session as a GL renderer. A native player made from a temp directory
 * connects on its own looper thread, and stream info, frames and audio arrive through the public
 * on* methods, with onDrawFrame doing the drawing. The session moves from STOPPED to STARTED, then
 * to FINISHED or FAILED. The session dispatch methods check that state, so listeners hear of a
 * start at most once and of an end at most once, and always on the main thread. A second native
 * player can play a local video instead of the stream, tracked by VideoState. Size and rotation
 * changes only set sizeChanged. The next frame applies them in configureNativeSize, whose scale
 * and margins createNormalizedPoint reuses to map touches into content space.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CVMEvent;
import com.belriza.api.model.CampaignInfo;
import com.belriza.util.OrientationUtils;
import com.belriza.util.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.FROYO)
public class PlayerEngine implements GLSurfaceView.Renderer {
    /**
     * ErrorCode for {@link SessionListener#onSessionFailed(int, String)}
     */
    public enum ErrorCode {
        /**
         * Listeners receive the ordinal through the int overload of dispatchSessionFailed, so
         * reordering these constants changes the codes they see: NONE is 0, TIMEOUT is 5, NO_FRAME
         * is 6.
         */
        NONE, WEBSOCKET_CONNECT, UDP_HOLE_PUNCH, RTP_CONNECT, API_CONNECT, TIMEOUT, NO_FRAME
    }

    private static final String TAG = PlayerEngine.class.getSimpleName();
    /**
     * Handle from native_player_init, passed to the native_player, native_gl and native_send calls
     * and as the plugin of native_video_player_render; finalize destroys it and resets it to 0.
     */
    private long mNativePointer;
    private GLSurfaceView mSurfaceView;
    private PlayerOptions mPlayerOptions;
    /**
     * Stays STOPPED until the first rendered frame or a failure; once FAILED or FINISHED, no
     * dispatch method changes it again.
     */
    private State mState;
    /**
     * Cleared on the main thread after onSessionFailed or onSessionFinished is delivered, so
     * listeners must be added again for any later notifications.
     */
    private List<SessionListener> mSessionListeners;
    private AppInfo mAppInfo;

    private OrientationUtils mOrientationUtils;
    private int mDeviceRotation;
    /**
     * Rotation in degrees after OrientationUtils.normalizeDegrees; passed to native_gl_resize and
     * undone on touch points in createNormalizedPoint.
     */
    private int mSurfaceRotation;
    private Handler mMainHandler;
    /**
     * Bound to the connect thread's looper; sendEvent, sendJSON and the disconnect in stop post
     * their work to it.
     */
    private Handler mEngineHandler;
    private Runnable mOnCaptureComplete;
    private AudioTrack mAudioTrack;
    /**
     * At least DEFAULT_AUDIO_BUFFER_SIZE bytes; in the shown code only its length is read, as the
     * AudioTrack buffer size.
     */
    private byte[] mAudioOutBuffer;
    /**
     * Set when onRenderReady starts the session; stop reports NO_FRAME when it is still false
     * after FRAME_TIMEOUT.
     */
    private boolean mFrameRendered;
    protected static final int VOLUME_CONTROL_STREAM = AudioManager.STREAM_SYSTEM;
    private boolean mAudioEnabled;
    private String mSessionToken;
    private CampaignInfo mCampaignInfo;

    private enum State {
        STOPPED, STARTED, FINISHED, FAILED
    }

    /**
     * 48 kHz 16-bit stereo is 192000 bytes per second, so the 16000-byte floor holds about 83 ms
     * of audio.
     */
    private static final int AUDIO_SAMPLE_RATE = 48000;
    private static final int DEFAULT_AUDIO_BUFFER_SIZE = 16000;
    /**
     * Milliseconds: CONNECT_TIMEOUT is the default wait before TIMEOUT is reported, and
     * FRAME_TIMEOUT is how long after connecting a stop with no frame counts as NO_FRAME.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int FRAME_TIMEOUT = 4000;

    /**
     * Wall-clock millis, 0 until set: mTimeStarting when the connect thread is launched,
     * mTimeStarted when the session starts.
     */
    private long mTimeStarting = 0;
    private long mTimeStarted = 0;



    /**
     * Creates both native players and the AudioTrack up front; the track is built only here, so
     * once stop nulls it, onAudioReady writes nothing more for this instance.
     */
    public PlayerEngine(String tmpdir) {
        mNativePointer = native_player_init(tmpdir);
        mSessionListeners = Collections.synchronizedList(new ArrayList<SessionListener>());
        mState = State.STOPPED;
        mMainHandler = new Handler(Looper.getMainLooper());
        mFrameRendered = false;
        mAudioEnabled = true;
        mNativeVideoPointer = native_video_player_init();
        mVideoState = VideoState.STOPPED;


        // A platform minimum below 16000, including a negative error result, is raised to 16000;
        // for example 7680 becomes 16000.
        int bufSize = AudioTrack.getMinBufferSize(AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        if (bufSize < DEFAULT_AUDIO_BUFFER_SIZE)
            bufSize = DEFAULT_AUDIO_BUFFER_SIZE;
        mAudioOutBuffer = new byte[bufSize];
        mAudioTrack = new AudioTrack(VOLUME_CONTROL_STREAM, AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, mAudioOutBuffer.length, AudioTrack.MODE_STREAM);
    }

    /**
     * Uses the 10000 ms CONNECT_TIMEOUT.
     */
    public void connectToVM(final String host, final int port, String token) {
        //Default 10 seconds
        connectToVM(host, port, token, CONNECT_TIMEOUT);
    }

    /**
     * Sends the start message to the native player, then starts a looper thread that runs
     * native_player_connect and afterwards serves mEngineHandler. The thread starts only when the
     * state is not FINISHED and mEngineHandler is null, but the timeout is posted either way and
     * reports TIMEOUT unless the session has started.
     */
    public void connectToVM(final String host, final int port, String token, int connectTimeout) {
        // Must be set before setPlayerOptions, which copies it into the start message as
        // session_token.
        mSessionToken = token;

        PlayerOptions options = mPlayerOptions;
        // Without caller options the defaults are rtp at bit rate 1536 with FEC type w8n2; caller
        // options are changed in place by the size below.
        if (options == null) {
            options = new PlayerOptions();
            options.setProtocol("rtp");
            options.setBitRate(1536);
            options.setFecType("w8n2");
        }

        // pass the container size to the VM with the shorter side as width
        if (containerHeight > containerWidth) {
            // A 1080x1920 surface and a 1920x1080 surface both send width 1080 and height 1920.
            // Before onSurfaceChanged both sides are 0 and toJSON leaves the size out.
            options.setWidth(containerWidth);
            options.setHeight(containerHeight);
        } else {
            options.setWidth(containerHeight);
            options.setHeight(containerWidth);
        }

        setPlayerOptions(options);

        if (mState != State.FINISHED && mEngineHandler == null) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    // prepare must precede new Handler() so the handler binds to this thread;
                    // runnables posted to it wait until native_player_connect returns and
                    // Looper.loop begins.
                    Looper.prepare();
                    mEngineHandler = new Handler();
                    native_player_connect(mNativePointer, host, port, mSessionToken);
                    Looper.loop();
                }
            };
            thread.start();

            // Start of the NO_FRAME window measured in stop.
            mTimeStarting = System.currentTimeMillis();
        }

        mMainHandler.postDelayed(mTimeoutRunnable, connectTimeout);
    }

    /**
     * Cancelled by stop and by each session dispatch; if it fires before STARTED it fails with
     * TIMEOUT, which has no effect if the session already ended.
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mState != State.STARTED) {
                dispatchSessionFailed(ErrorCode.TIMEOUT, "Could not connect after timeout");
            }
        }
    };

    /**
     * Stops local video and audio on the main thread, posts a close message and then the native
     * disconnect and looper quit to the engine thread, and reports the end to listeners.
     */
    public void stop() {
        Log.i(TAG, "Stopping native player");

        mMainHandler.removeCallbacks(mTimeoutRunnable);

        // Holds the same lock as onAudioReady, so a write in progress completes before the track
        // is stopped and nulled.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isVideoPlaying()) {
                    stopVideo();
                }

                synchronized (PlayerEngine.this) {
                    if (mAudioTrack != null) {
                        try {
                            mAudioTrack.stop();
                        } catch (IllegalStateException e) {
                            Log.e(TAG, "Error stopping audiotrack", e);
                        }
                    }

                    mAudioTrack = null;
                }
            }
        });

        if (mEngineHandler != null) {
            try {
                // Queued on the engine handler before the disconnect below, so it runs first;
                // sendJSON queues it only while the session is STARTED.
                sendJSON(new JSONObject().put("action", "close"));
            } catch (JSONException e) {
                // no worries
            }

            mEngineHandler.post(new Runnable() {
                @Override
                public void run() {
                    native_player_disconnect(mNativePointer);
                    Looper.myLooper().quit();
                }
            });

            // The posted disconnect still runs on the old looper after the field is cleared.
            mEngineHandler = null;
        }

        // For example, a stop 5000 ms after connecting with no frame gives NO_FRAME, while a stop
        // at 3000 ms, or after any frame, finishes normally; either call is ignored if the session
        // already ended.
        long timeElapsed = System.currentTimeMillis() - mTimeStarting;
        if (!mFrameRendered && timeElapsed >= FRAME_TIMEOUT) {
            dispatchSessionFailed(ErrorCode.NO_FRAME, "Session ended before receiving a frame");
        } else {
            dispatchSessionFinished();
        }
    }

    /**
     * The 0 check and reset keep each native player from being destroyed twice.
     */
    @Override
    public void finalize() {
        if (mNativePointer != 0) {
            native_player_destroy(mNativePointer);
            mNativePointer = 0;
        }

        if (mNativeVideoPointer != 0) {
            native_video_player_destroy(mNativeVideoPointer);
            mNativeVideoPointer = 0;
        }
    }

    /**
     * OrientationUtils comes from the surface's WindowManager; a null surface keeps the previous
     * one, and rotation is recomputed either way.
     */
    public void setView(GLSurfaceView surface) {
        mSurfaceView = surface;

        if (mSurfaceView != null) {
            mOrientationUtils = new OrientationUtils(
                    (WindowManager) mSurfaceView.getContext().getSystemService(Context.WINDOW_SERVICE)
            );
        }

        configureRotation();
    }

    /**
     * @return true if the remote device is up, running, and ready
     */
    public boolean isRunning() {
        return mState == State.STARTED;
    }

    /**
     * The start message is the options as JSON, or an empty object if options are null or fail to
     * serialize, plus action start and session_token; org.json drops the session_token key when
     * the token is null.
     */
    public void setPlayerOptions(PlayerOptions options) {
        mPlayerOptions = options;

        JSONObject json = null;

        if (options != null) {
            try {
                json = options.toJSON();
            } catch (JSONException e) {
                Log.e(TAG, "Could not serialize playerOptions", e);
            }
        }

        if (json == null) {
            json = new JSONObject();
        }

        try {
            json.put("action", "start");
            json.put("session_token", mSessionToken);
        } catch (JSONException e) {
            // no worries
        }

        String message = json.toString();
        native_player_set_connection_message(mNativePointer, message);
    }

    /**
     * The app's landscape flag and orientation feed configureRotation, so rotation is recomputed.
     */
    public void setAppInfo(AppInfo appInfo, CampaignInfo campaignInfo) {
        mAppInfo = appInfo;
        mCampaignInfo = campaignInfo;
        configureRotation();
    }

    /**
     * Reaches the native renderer only while VoxelSDK.blurEnabled is set; otherwise nothing
     * happens.
     */
    public void setBlurEnabled(boolean enabled) {
        if (VoxelSDK.blurEnabled) {
            native_gl_set_blur_enabled(mNativePointer, enabled);
        }
    }

    /**
     * Read on each onAudioReady; disabling drops incoming audio without stopping the track.
     */
    public void setAudioEnabled(boolean enabled) {
        mAudioEnabled = enabled;
    }



    public AppInfo getAppInfo() {
        return mAppInfo;
    }

    public int getDeviceRotation() {
        return mDeviceRotation;
    }

    public int getSurfaceRotation() {
        return mSurfaceRotation;
    }

    /**
     * Runs the callback synchronously on the caller's thread, then clears the field; a null
     * callback is ignored.
     */
    public void captureBitmap(Runnable run) {
        mOnCaptureComplete = run;

        if (mOnCaptureComplete != null) {
            mOnCaptureComplete.run();
            mOnCaptureComplete = null;
        }
    }



    /**
     * Handle from native_video_player_init, used by every native_video_player call.
     */
    private long mNativeVideoPointer;
    private VideoState mVideoState;

    /**
     * STARTING after a successful native start; STARTED once onDrawFrame draws the first frame.
     */
    private enum VideoState {
        STOPPED, STARTING, STARTED
    }

    public boolean isVideoPlaying() {
        return mVideoState == VideoState.STARTING || mVideoState == VideoState.STARTED;
    }

    /**
     * Returns true if video was already playing or the native start succeeded; on failure the
     * state stays STOPPED and false is returned.
     */
    public synchronized boolean startVideo(String path) {
        if (isVideoPlaying()) {
            return true;
        }

        if (native_video_player_start(mNativeVideoPointer, path)) {
            mVideoState = VideoState.STARTING;
        }

        return isVideoPlaying();
    }

    /**
     * A second call does nothing, because the state is set to STOPPED before the native stop.
     */
    public synchronized void stopVideo() {
        if (mVideoState != VideoState.STOPPED) {
            mVideoState = VideoState.STOPPED;
            native_video_player_stop(mNativeVideoPointer);
        }
    }



    /**
     * Dropped unless STARTED; otherwise the native send runs on the engine thread.
     */
    protected void sendEvent(final CVMEvent event, final boolean reliable) {
        if (isRunning()) {
            mEngineHandler.post(new Runnable() {
                @Override
                public void run() {
                    native_send_event(mNativePointer, event, reliable);
                }
            });
        }
    }

    protected void sendJSON(final JSONObject jsonObj) {
        if (isRunning()) {
            mEngineHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The JSON is turned into a string on the engine thread when this runs, not
                    // when it is queued.
                    native_send_json(mNativePointer, jsonObj.toString());
                }
            });
        }
    }

    /**
     * Surface size in pixels, from onSurfaceChanged.
     */
    private int containerWidth, containerHeight;
    /**
     * Stream size, from stream info or from the local video.
     */
    private int contentWidth, contentHeight;
    /**
     * Set by configureNativeSize: the letterbox offsets and the container-to-content scale factor.
     */
    private int marginTop, marginLeft;
    private float scale;

    /**
     * Maps a surface touch to content space: it subtracts the margins, undoes the surface
     * rotation, divides by scale, clamps to the content size and then divides by that size. For
     * example, with a 1080x1920 surface, 540x960 content, scale 2, no margins and no rotation, a
     * touch at (540, 960) becomes (270, 480) before the final division.
     */
    protected Point createNormalizedPoint(float x, float y) {

        x -= marginLeft;
        y -= marginTop;

        if (mSurfaceRotation > 0) {

            float theta = OrientationUtils.normalizeDegrees(0 - mSurfaceRotation);
            // The rotation pivots on the centre of a square whose side is the shorter container
            // side when theta is under 180, and the longer side otherwise.
            int size = (theta < 180 ? Math.min(containerWidth, containerHeight) : Math.max(containerWidth, containerHeight));
            int ox = size / 2 ;
            int oy = size / 2 ;
            float rad = (float) (theta * Math.PI / 180);
            float sin = (float) Math.sin(rad);
            float cos = (float) Math.cos(rad);
            float tempX = x - ox;
            float tempY = y - oy;
            // Standard 2D rotation by theta around (ox, oy).
            x = tempX * cos - tempY * sin;
            y = tempY * cos + tempX * sin;
            x += ox;
            y += oy;
        }

        Point pt = new Point();
        pt.x = (int) (x / scale);
        pt.y = (int) (y / scale);

        if (pt.x < 0) pt.x = 0;
        if (pt.x > contentWidth) pt.x = contentWidth;
        if (pt.y < 0) pt.y = 0;
        if (pt.y > contentHeight) pt.y = contentHeight;

        pt.x /= contentWidth;
        pt.y /= contentHeight;
        return pt;
    }

    /**
     * A landscape device uses the negated app orientation for a landscape app and the negated
     * display rotation otherwise. A portrait device uses the display rotation for a landscape app
     * and 0 otherwise. For example, a landscape device at display rotation 90 with a portrait app
     * gives -90 before normalizing. The change reaches the native side on the next frame.
     */
    protected void configureRotation() {
        boolean deviceLandscape = false;
        boolean appLandscape = false;

        if (mOrientationUtils != null) {
            deviceLandscape = mOrientationUtils.isLandscape();
            mDeviceRotation = mOrientationUtils.getDisplayRotation();
        }

        if (mAppInfo != null) {
            appLandscape = mAppInfo.isLandscape();
        }

        if (deviceLandscape) {
            if (mAppInfo != null && appLandscape) {
                int oriAppRotation = mAppInfo.getOrientation();
                mSurfaceRotation = 0 - oriAppRotation;
            } else {
                mSurfaceRotation = 0 - mDeviceRotation;
            }
        } else {
            if (appLandscape) {
                mSurfaceRotation = mDeviceRotation;
            } else {
                mSurfaceRotation = 0;
            }
        }

        mSurfaceRotation = OrientationUtils.normalizeDegrees(mSurfaceRotation);
        sizeChanged = true;
    }

    /**
     * Also writes the size into mAppInfo when present; the native resize waits for the next frame.
     */
    protected void setContentSize(int width, int height) {
        contentWidth = width;
        contentHeight = height;

        if (mAppInfo != null) {
            mAppInfo.setWidth(contentWidth);
            mAppInfo.setHeight(contentHeight);
        }

        sizeChanged = true;
    }

    /**
     * Duplicates are skipped; contains and add are separate locked calls on the synchronized list.
     */
    public void addSessionListener(SessionListener listener) {
        if (!mSessionListeners.contains(listener)) {
            mSessionListeners.add(listener);
        }
    }

    public void removeSessionListener(SessionListener listener) {
        mSessionListeners.remove(listener);
    }

    /**
     * Called from onDrawFrame; the state changes there and listeners are notified on the main
     * thread.
     */
    protected void dispatchVideoStarted() {
        if (mVideoState == VideoState.STARTING) {
            mVideoState = VideoState.STARTED;

            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (SessionListener l : mSessionListeners) {
                        l.onVideoStarted();
                    }
                }
            });
        }
    }

    /**
     * Acts only from STOPPED; records the start time used for the finish duration and cancels the
     * connect timeout.
     */
    protected void dispatchSessionStarted() {
        if (mState == State.STOPPED) {
            mTimeStarted = System.currentTimeMillis();
            mState = State.STARTED;
            mMainHandler.removeCallbacks(mTimeoutRunnable);

            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (SessionListener l : mSessionListeners) {
                        l.onSessionStarted(mAppInfo, mCampaignInfo);
                    }
                }
            });
        }
    }

    /**
     * Ignored after an end. The state changes at once, but listeners run later on the main thread,
     * and the list is cleared afterwards.
     */
    protected void dispatchSessionFailed(final int code, final String errorMessage) {
        if (mState == State.FAILED || mState == State.FINISHED) {
            return;
        }

        mState = State.FAILED;
        mMainHandler.removeCallbacks(mTimeoutRunnable);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SessionListener l : mSessionListeners) {
                    l.onSessionFailed(code, errorMessage);
                }

                mSessionListeners.clear();
            }
        });
    }

    /**
     * Reports the ordinal, for example TIMEOUT as 5.
     */
    protected void dispatchSessionFailed(ErrorCode code, String errorMessage) {
        dispatchSessionFailed(code.ordinal(), errorMessage);
    }

    /**
     * Duration runs from session start; if it never started, the start is set to now and about 0
     * ms is reported.
     */
    protected void dispatchSessionFinished() {
        if (mState == State.FAILED || mState == State.FINISHED) {
            return;
        }

        if (mTimeStarted == 0)
            mTimeStarted = System.currentTimeMillis();
        final long duration = System.currentTimeMillis() - mTimeStarted;

        mState = State.FINISHED;
        mMainHandler.removeCallbacks(mTimeoutRunnable);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SessionListener l : mSessionListeners) {
                    l.onSessionFinished(duration);
                }

                mSessionListeners.clear();
            }
        });
    }



    /**
     * The ptr arguments take mNativePointer, or mNativeVideoPointer for the video player calls.
     */
    private native long native_player_init(String tmpdir);
    private native void native_player_destroy(long ptr);
    private native void native_player_connect(long ptr, String address, int port, String authToken);
    private native void native_player_disconnect(long ptr);
    private native void native_player_set_connection_message(long ptr, String message);
    private native void native_gl_resize(long ptr, int width, int height, int marginLeft, int marginTop, int rotation);
    private native void native_gl_render(long ptr);
    private native void native_gl_set_blur_enabled(long ptr, boolean enabled);
    private native void native_send_event(long ptr, CVMEvent event, boolean reliable);
    private native void native_send_json(long ptr, String json);
    private static native boolean native_video_player_start(long ptr, String filename);
    private static native void native_video_player_stop(long ptr);
    private static native void native_video_player_render(long ptr, long plugin);
    private native long native_video_player_init();
    private static native void native_video_player_destroy(long ptr);
    private static native int native_video_player_get_width(long ptr);
    private static native int native_video_player_get_height(long ptr);

    /**
     * Set by any size or rotation change and consumed in onDrawFrame, so native resizing happens
     * on the GL thread.
     */
    private boolean sizeChanged;

    /**
     * Applies a pending resize, then draws the local video if one is playing, or else the stream
     * once STARTED; nothing is drawn without a view.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        if (sizeChanged) {
            configureNativeSize();
            sizeChanged = false;
        }

        if (mSurfaceView != null) {
            if (isVideoPlaying()) {
                if (mVideoState == VideoState.STARTING) {
                    dispatchVideoStarted();
                }

                native_video_player_render(mNativeVideoPointer, mNativePointer);
            } else if (isRunning()) {
                native_gl_render(mNativePointer);
            }
        }
    }

    /**
     * connectToVM reads these sizes, so a connect made before this call sends no size.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        containerWidth = w;
        containerHeight = h;

        sizeChanged = true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    /**
     * Any parseable stream info stops the local video, and width and height become the content
     * size when both are present. Null is ignored, and malformed JSON is logged and ignored.
     */
    public void onStreamInfoReceived(String json) {
        if (json != null) {
            try {
                JSONObject streamInfo = new JSONObject(json);

                stopVideo();

                if (streamInfo.has("width") && streamInfo.has("height")) {
                    setContentSize(streamInfo.getInt("width"), streamInfo.getInt("height"));
                }

            } catch (JSONException e) {
                Log.e(TAG, "Could not parse JSON: " + json);
            }
        }
    }

    /**
     * The first frame while STOPPED and not playing video starts the session. With a view, a
     * playing video with no content size yet takes its size from the native video player, and a
     * render is requested.
     */
    public void onRenderReady() {
        if (mState == State.STOPPED && !isVideoPlaying()) {
            dispatchSessionStarted();
            mFrameRendered = true;
        }

        if (mSurfaceView != null) {
            if (isVideoPlaying() && (contentWidth == 0 || contentHeight == 0)) {
                setContentSize(
                        native_video_player_get_width(mNativeVideoPointer),
                        native_video_player_get_height(mNativeVideoPointer)
                );
            }

            mSurfaceView.requestRender();
        }
    }

    /**
     * Writes PCM only while audio is enabled, the track exists and the session is not FINISHED;
     * playback restarts on the first write after the track is stopped, and IllegalStateException
     * is swallowed.
     */
    public synchronized void onAudioReady(byte[] data, int channels) {


        if (mAudioEnabled && mAudioTrack != null && mState != State.FINISHED) {
            try {
                if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                    mAudioTrack.play();
                }

                mAudioTrack.write(data, 0, data.length);
            } catch (IllegalStateException e) {
                // eat it
            }
        }
    }

    /**
     * Handled as a normal stop, which then chooses between NO_FRAME and finished.
     */
    public void onStreamDisconnected() {
        stop();
    }

    /**
     * Passes the code through unchanged, so it shares the int space with ErrorCode ordinals.
     */
    public void onSessionFailed(int code, String message) {
        dispatchSessionFailed(code, message);
    }

    /**
     * Returns early until content and container widths are known. It swaps the content sides on a
     * landscape device, fits the content with the smaller ratio, and centres it. For example,
     * 720x1280 content in a 1080x2400 container gives r0 1.5 and r1 1.875, so scale is 1.5, the
     * size is 1080x1920, and marginTop is 240.
     */
    private synchronized void configureNativeSize() {
        if (contentWidth == 0 || containerWidth == 0) {
            return;
        }

        int w;
        int h;
        if (mOrientationUtils != null && mOrientationUtils.isLandscape()) {
            w = contentHeight;
            h = contentWidth;
        } else {
            w = contentWidth;
            h = contentHeight;
        }

        // fit the content size to the container frame
        float r0 = containerWidth * 1f / w;
        float r1 = containerHeight * 1f / h;
        this.scale = Math.min(r0, r1);
        // Compound assignment truncates the scaled float back to int.
        w *= this.scale;
        h *= this.scale;

        marginLeft = (containerWidth - w) / 2;
        marginTop = (containerHeight - h) / 2;
        native_gl_resize(mNativePointer, w, h, marginLeft, marginTop, mSurfaceRotation);
    }

}

/*
 * Plays a video ad full screen in landscape and reports what happens to listeners through
 * MessageCenter, using the instance picked by the controller id. onCreate reads the ad settings
 * and tracking URLs from the intent and builds the views in code. It then starts a
 * VideoCacheHelper, whose callbacks either hand initVideoView a URI to play or send the static-ad
 * fallback. Once the player is prepared, a repeating Handler tick updates the countdown, reveals
 * the close button and fires percentage tracking URLs. Completion, taps and closing then send
 * their messages, and tracking hits run on VastVideoProgressTracker background tasks.
 */
package com.tordetec.appsponsorsdk.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.tordetec.appsponsorsdk.AdActivityProperties;
import com.tordetec.appsponsorsdk.AdClickAsyncTask;
import com.tordetec.appsponsorsdk.BuildConstant;
import com.tordetec.appsponsorsdk.MessageCenter;
import com.tordetec.appsponsorsdk.MessageCenter.IMessage;
import com.tordetec.appsponsorsdk.resource.Drawables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class VideoAdActivity extends Activity implements VideoCacheHelper.IVideoCacheHelperListener{

	private static final String TAG = VideoAdActivity.class.getSimpleName();
	
	/**
	 * Given to the VideoAdView in addViewComponents so initVideoView can find it again with
	 * findViewById.
	 */
	private static final int VIDEO_VIEW_ID = 17;
	
	/**
	 * Seconds of playback before a long video may show its close button; (curPos / 1000) + 1 > 5
	 * first holds at curPos 5000 ms.
	 */
	private static final int AD_COULD_BE_CLOSED_LIMIT = 5;
	
	/**
	 * If the player is not prepared within 5 seconds of onCreate, the latency timer shows the
	 * close button so the user is never stuck on the spinner.
	 */
	private static final int SHOW_CLOSE_BUTTON_LATENCY = 5 * 1000;
	
	/**
	 * Period in ms of mUpdateCurrentPosition, which also sets how finely track points and the
	 * countdown follow playback.
	 */
	private static final int UPDATE_INTERVAL = 1000;
	
	/**
	 * Filled with the remaining whole seconds, e.g. "18s remains".
	 */
	private static final String PROGRESS_FORMAT = "%ss remains";
	
	/**
	 * Only set in onPrepared; the tick reads the position from it, and the tick starts only after
	 * that assignment.
	 */
	private MediaPlayer mMediaPlayer;
	
	private VideoView mVideoView;
	
	private ProgressBar mLoading;
	
	private ImageButton mCloseBtn;
	
	private TextView mProgressText;
	
	private Button mReplayBtn;
	
	/**
	 * Gets "&_cpv=1" appended on a qualifying tap before it is handed to AdClickAsyncTask.
	 */
	private String mClickUrl;
	
	/**
	 * Requested with "&_rev=" and mVastCPV appended when the player is prepared, and only if
	 * mVastCPV is non-null.
	 */
	private String mWinUrl;
	
	/**
	 * Requested once, inside the completion block guarded by mIsFinishedPlay.
	 */
	private String mTrackEndUrl;
	
	/**
	 * Set in onPrepared; onResume and onConfigurationChanged touch the player only after it.
	 */
	private boolean mIsReadyToPlay;
	
	/**
	 * Makes the completion block run once, and makes onResume seek to the end instead of
	 * restarting playback.
	 */
	private boolean mIsFinishedPlay;
	
	/**
	 * Position in ms saved on pause and used by onResume to continue from the same point.
	 */
	private int mStopPosition;
	
	/**
	 * Length in whole seconds, first from the intent and then from the player when that reports a
	 * non-zero value. It is never 0 once onCreate gets past its early exit, so the tick's
	 * divisions by it are defined.
	 */
	private int mVideoDuration;
	
	private GestureDetector mGestureDetector;
	
	/**
	 * Blocks only the close button the tick would show mid-play; the latency timer, the error
	 * listener and completion still show it.
	 */
	private boolean mNotSkippable;
	
	/**
	 * While true, taps on the video are ignored; completion clears it so the ad becomes clickable
	 * at the end.
	 */
	private boolean mDeferClick;
	
	/**
	 * Read at completion to decide whether the reward message is sent as well.
	 */
	@SuppressWarnings("unused")
	private boolean mRewardedAd;
	
	/**
	 * When present, its value goes in the _rev parameter of the win URL request sent on prepare.
	 */
	private String mVastCPV;
	
	/**
	 * Message names sent through MessageCenter wrapped in VideoAdMessage; the progress and
	 * long-latency messages also carry an object.
	 */
	public static final String MESSAGE_VIDEO_READY = "video_file_ready";
	public static final String MESSAGE_AD_CLICKED = "video_ad_clicked";
	public static final String MESSAGE_AD_WILL_DISAPPEAR = "video_ad_disappear";
	public static final String MESSAGE_CLOSE_CLICKED = "video_close_clicked";
	public static final String MESSAGE_START_TO_PLAY = "video_start_to_play";
	public static final String MESSAGE_FINISH_PLAYING = "video_finish_playing";
	public static final String MESSAGE_FINISH_PLAYING_REWARD = "video_finish_playing_reward";
	public static final String MESSAGE_FALL_BACK_TO_PLAY_IMAGE_AD = "video_fall_back";
	public static final String MESSAGE_LONG_VIDEO_LATENCY_BACK_TO_STATIC = "back_to_static";
	public static final String MESSAGE_VIDEO_PROGRESS = "video_progress";
	
	/**
	 * Parallel to mTrackUrls and trackedPoints: index i pairs a percentage with its URL and its
	 * fired flag.
	 */
	private List<Integer> mTrackPoints;
	private List<String> mTrackUrls;
	
	/**
	 * Prefix of tracking keys; onCreate parses what follows it as the percentage, so
	 * "vast_track_url_videoStateTrack50" yields 50.
	 */
	public static final String TRACK_KEY_PATTERN = "vast_track_url_videoStateTrack";
	public static final String TRACK_END_KEY = "vast_track_url_end";
	
	private boolean[] trackedPoints;
	/**
	 * Set when the player reports more than AD_SKIPPABLE_THRESHOLD seconds; only then does the
	 * tick reveal close mid-play.
	 */
	private boolean needToShowCloseInPlaying;
	
	/**
	 * Remote source, played directly when no cached file is found and the latency check allows it.
	 */
	private String mVideoSrcUrl;
	/**
	 * When true, completion finishes the activity FALL_BACK_TO_PLAY_IMAGE_AD_DELAY_TIME later and
	 * asks for the static ad.
	 */
	private boolean mPlayStaticAdAfterVideo;
	
	/**
	 * A Configuration.ORIENTATION_* value read before landscape is forced, passed back in finish.
	 */
	private int previousOrientation;
	
	/**
	 * Picks the MessageCenter instance for every message; 0 if the extra is missing.
	 */
	private int controllerId;
	
	/**
	 * Player duration in ms; onResume seeks here after playback has finished, so the last frame
	 * stays on screen.
	 */
	private int mVideoDurationFromPlayer;
	
	/**
	 * When false, onNoCacheFileFound does not stream from mVideoSrcUrl and sends the
	 * back-to-static message instead.
	 */
	private boolean mIsVideoLatencyCheckOkay;
	
	private static final int FALL_BACK_TO_PLAY_IMAGE_AD_DELAY_TIME = 1000; // ms
	/**
	 * Set in onDestroy so the delayed static-ad fallback does not run for a destroyed activity.
	 */
	private boolean mDestroyed = false;
	
	/**
	 * Cancelled in onPrepared, so it only reveals the close button while the video is still
	 * loading.
	 */
	private Timer mLatencyTimer;
	
	/**
	 * Player durations above 15 seconds count as long videos whose close button may appear during
	 * play.
	 */
	private static final int AD_SKIPPABLE_THRESHOLD = 15;
	
	/**
	 * Created on the main thread with the activity, so anything posted to it may touch views.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which addViewComponents calls later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Read before landscape is forced, so it holds the orientation the caller was in.
		previousOrientation = getResources().getConfiguration().orientation;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// Stays true when there is no intent, so the cache helper then assumes a cached file is
		// needed.
		boolean requireVideoCache = true;
		
		Intent intent = getIntent();
		if (intent != null) {
			mClickUrl = intent.getStringExtra(AdActivityProperties.EXTRA_CLICK_URL);
			mWinUrl = intent.getStringExtra(AdActivityProperties.EXTRA_WIN_URL);
			mTrackEndUrl = intent.getStringExtra(AdActivityProperties.EXTRA_TRACK_END_URL);
			mVastCPV = intent.getStringExtra(AdActivityProperties.EXTRA_VAST_CPV);
			requireVideoCache = intent.getBooleanExtra(AdActivityProperties.EXTRA_REQUIRE_VIDEO_CACHE, true);
			mVideoSrcUrl = intent.getStringExtra(AdActivityProperties.EXTRA_VAST_MEDIA_FILE);
			mVideoDuration = intent.getIntExtra(AdActivityProperties.EXTRA_VAST_DURATION, 0);
			mPlayStaticAdAfterVideo = intent.getBooleanExtra(AdActivityProperties.EXTRA_PLAY_STATIC_AD_AFTER_VIDEO, false);
			mIsVideoLatencyCheckOkay = intent.getBooleanExtra(AdActivityProperties.EXTRA_VIDEO_LATENCY_CHECK_OKAY, true);
			mNotSkippable = intent.getBooleanExtra(AdActivityProperties.EXTRA_NOT_SKIPPABLE, false);
			mDeferClick = intent.getBooleanExtra(AdActivityProperties.EXTRA_DEFER_CLICK, false);
			mRewardedAd = intent.getBooleanExtra(AdActivityProperties.EXTRA_IS_REWARDED_AD, false);
			controllerId = intent.getIntExtra(AdActivityProperties.EXTRA_CONTROLLER_ID, 0);
			
			// A JSON object whose keys are TRACK_KEY_PATTERN plus a percentage and whose values
			// are the URLs to request.
			String trackUrlString = intent.getStringExtra(AdActivityProperties.EXTRA_TRACK_URLS);
			if (trackUrlString != null) {
				JSONObject urlsObj = null;
				try {
					urlsObj = new JSONObject(trackUrlString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if (urlsObj != null) {
					Iterator<?> keys = urlsObj.keys();
					// Each key is cut at the prefix length, so only its suffix is parsed as the
					// percentage.
					int index = TRACK_KEY_PATTERN.length();
					int trackPoint = -1;

					mTrackPoints = new ArrayList<Integer>();
					mTrackUrls = new ArrayList<String>();

					while (keys.hasNext()) {
						String key = (String)keys.next();
						// Reset for each key so a suffix that fails to parse is skipped instead of
						// reusing the previous key's value.
						trackPoint = -1;
						try{
							trackPoint = Integer.parseInt(key.substring(index));
						}catch(NumberFormatException e){
						}
						
						if (trackPoint != -1) {
							mTrackPoints.add(trackPoint);
							mTrackUrls.add(urlsObj.optString(key));
						}
					}
					
					// Left null when no key parsed; the tick checks for null before walking the
					// flags.
					if (mTrackPoints.size() > 0) {
						trackedPoints = new boolean[mTrackPoints.size()];
					}
				}
			}
		}
		
		// Nothing can play without a duration and a source, so the activity closes before any view
		// or cache work starts, and the static ad is shown instead.
		if (mVideoDuration == 0 || mVideoSrcUrl == null || mVideoSrcUrl.length() == 0) {
			finish();
			MessageCenter.getInstance(controllerId).sendMessage(new VideoAdMessage(MESSAGE_FALL_BACK_TO_PLAY_IMAGE_AD));
			return;
		}
		
		// Must run before the cache helper is created, whose callbacks look up the video view, and
		// before mCloseBtn is used below.
		addViewComponents();
		
		// Not kept in a field; it reports back only through this activity's listener callbacks.
		new VideoCacheHelper(mVideoSrcUrl, this, requireVideoCache, mIsVideoLatencyCheckOkay);
		
		mCloseBtn.setImageDrawable(Drawables.CLOSE_BUTTON_SMALL.decodeImage(this));
		// Sends close then disappear before finishing; unlike the back key it sets no activity
		// result.
		mCloseBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageCenter.getInstance(controllerId).sendMessage(new VideoAdMessage(MESSAGE_CLOSE_CLICKED));
				MessageCenter.getInstance(controllerId).sendMessage(new VideoAdMessage(MESSAGE_AD_WILL_DISAPPEAR));
				VideoAdActivity.this.finish();
			}
		});
		
		mLatencyTimer = new Timer();
		// TimerTask runs on the timer's own thread, so the visibility change is posted to
		// mHandler.
		mLatencyTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mCloseBtn.setVisibility(View.VISIBLE);
					}
				});
			}
		}, SHOW_CLOSE_BUTTON_LATENCY);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// When the configuration changes while the screen is off and the player is prepared, the
		// position is saved and playback paused.
		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		boolean isScreenOn = pm.isScreenOn();
		if (!isScreenOn && mIsReadyToPlay) {
			mStopPosition = mVideoView.getCurrentPosition();
			mVideoView.pause();
		}
	}
	
	@Override
	protected void onPause() {
		// Saves the position only if playing, so a pause after completion or before prepare keeps
		// the earlier value.
		if (mVideoView != null && mVideoView.isPlaying()) {
			mStopPosition = mVideoView.getCurrentPosition();
			mVideoView.pause();
		}
		
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Resumes from the saved position only between prepare and completion; after completion it
		// just redisplays the end.
		if (mVideoView != null && mIsReadyToPlay && !mIsFinishedPlay) {
			mVideoView.seekTo(mStopPosition);
			mVideoView.start();
		} else if (mIsFinishedPlay && mVideoDurationFromPlayer != 0) {
			mVideoView.seekTo(mVideoDurationFromPlayer);
		}
		
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		// Back does nothing while the close button is GONE, so it can only leave once close has
		// been revealed.
		if (mCloseBtn.getVisibility() != View.GONE) {
			// Sets the finished result before super.onBackPressed finishes the activity, so the
			// caller receives it.
			adPlayed();
			MessageCenter.getInstance(controllerId).sendMessage(new VideoAdMessage(MESSAGE_CLOSE_CLICKED));
			MessageCenter.getInstance(controllerId).sendMessage(new VideoAdMessage(MESSAGE_AD_WILL_DISAPPEAR));
			super.onBackPressed();
		}
	}

	@Override
	public void finish() {
		// Hands the value saved in onCreate to setRequestedOrientation before finishing; an
		// undefined value leaves the request alone.
		if (previousOrientation != Configuration.ORIENTATION_UNDEFINED) {
			setRequestedOrientation(previousOrientation);
		}
		
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops the self-rescheduling tick and lets the delayed fallback see the activity is gone.
		mDestroyed = true;
		mHandler.removeCallbacks(mUpdateCurrentPosition);
		
		if (mVideoView != null) {
			mVideoView.stopPlayback();
		}
	}

	@Override
	public void onCacheError(int errorCode) {
		// Posting runs finish and the fallback message on the main thread whichever thread reports
		// the error.
		mHandler.post(new Runnable() {
            @Override
            public void run() {
            	finish();
            	MessageCenter.getInstance(controllerId).sendMessage(new VideoAdMessage(MESSAGE_FALL_BACK_TO_PLAY_IMAGE_AD));
            }
        });
	}

	@Override
	public void onFileReadyToPlay(Uri videoUri) {
		Log.d(TAG, "Video is onFileReadyToPlay");
		initVideoView(videoUri);
	}
	
	@Override
	public void onFileReady() {
		// Only tells listeners the file is ready; playback starts through onFileReadyToPlay or
		// onNoCacheFileFound.
		MessageCenter.getInstance(controllerId).sendMessage(new VideoAdMessage(MESSAGE_VIDEO_READY));
	}
	
	@Override
	public void onNoCacheFileFound() {
		Log.d(TAG, "Video is onNoCacheFileFound");
		if (mIsVideoLatencyCheckOkay) {
			initVideoView(Uri.parse(mVideoSrcUrl));
		} else {
			// The activity itself rides along as the message object, so the receiver can act on
			// it.
			MessageCenter.getInstance(controllerId).sendMessage(new VideoAdMessage(MESSAGE_LONG_VIDEO_LATENCY_BACK_TO_STATIC, this));
		}
	}

	private Runnable mUpdateCurrentPosition = new Runnable() {
		
		@Override
		public void run() {
			if (mVideoView.isPlaying()) {
				int curPos = mMediaPlayer.getCurrentPosition();
				mProgressText.setVisibility(View.VISIBLE);
				// Remaining = duration − whole seconds played: duration 30 s at curPos 12400 ms
				// gives 30 − 12 = "18s remains".
				mProgressText.setText(String.format(PROGRESS_FORMAT, (mVideoDuration - (curPos / 1000))));
				
				if (!mNotSkippable &&
						mCloseBtn.getVisibility() != View.VISIBLE &&
						needToShowCloseInPlaying &&
						((curPos / 1000) + 1 > AD_COULD_BE_CLOSED_LIMIT)) {
					mCloseBtn.setVisibility(View.VISIBLE);
					
					AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
					animation.setDuration(1000);
					mCloseBtn.startAnimation(animation);
				}
				
				// curPos in ms over duration in seconds, then /10, gives a whole percentage: 12400
				// / 30 / 10 = 41.3, truncated to 41.
				int curPercentage = (int)((double)curPos/mVideoDuration/10.0);
				
				if (trackedPoints != null) {
					int len = trackedPoints.length;
					
					Log.d(TAG, "video current percentage is : " +curPercentage);
					
					for (int i = 0; i < len; i++) {
						// Fires every unfired point at or below the current percentage, so a point
						// stepped over between ticks still fires, and each URL fires at most once.
						if (!trackedPoints[i] && i < len && curPercentage >= mTrackPoints.get(i)) {
							new VastVideoProgressTracker().execute(mTrackUrls.get(i));
							trackedPoints[i] = true;
						}
					}
				}
				
				// The Integer percentage rides along as the message object.
				MessageCenter.getInstance(controllerId).sendMessage(new VideoAdMessage(MESSAGE_VIDEO_PROGRESS, curPercentage));
			}
			
			// Reschedules itself every UPDATE_INTERVAL even while paused, so ticks resume without
			// re-posting; onDestroy removes it.
			mHandler.postDelayed(mUpdateCurrentPosition, UPDATE_INTERVAL);
		}
		
	};
	
	@SuppressWarnings("unused")
	private void initVideoView(Uri videoUri) {
		// The first call wires listeners and gestures; a later call only swaps the URI and
		// restarts on the existing view.
		if (mVideoView == null) {
			VideoView videoView = (VideoView)findViewById(VIDEO_VIEW_ID);
			mVideoView =videoView;
			mGestureDetector = new GestureDetector(this, mGestureListener);
			videoView.setVideoURI(videoUri);
			videoView.setOnTouchListener(mTouchListener);
			
			final long startTime = System.currentTimeMillis();
			
			videoView.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					if (BuildConstant.isDebugBuild) {
						Log.d(TAG, "Video is ready to play");
						Log.d(TAG, "prepared time : " + ((System.currentTimeMillis() - startTime)/1000) + "s");
					}
					
					// Stops the 5-second reveal; if it has already fired, the close button stays
					// visible.
					mLatencyTimer.cancel();
					mMediaPlayer = mp;
					mIsReadyToPlay = true;
					mLoading.setVisibility(View.GONE);
					
					mVideoDurationFromPlayer = mp.getDuration();
					// Whole seconds from the player replace the intent's value unless the player
					// reports under one second.
					int duration = mVideoDurationFromPlayer / 1000;
					if (duration != 0) {
						mVideoDuration = duration;
					}
					
					if (duration > AD_SKIPPABLE_THRESHOLD) {
						needToShowCloseInPlaying = true;
					}
					
					// Starts the tick loop, which keeps rescheduling itself until onDestroy.
					mHandler.postDelayed(mUpdateCurrentPosition, UPDATE_INTERVAL);
					
					MessageCenter.getInstance(controllerId).sendMessage(new VideoAdMessage(MESSAGE_START_TO_PLAY));
					
					if (mVastCPV != null) {
						new VastVideoProgressTracker().execute(mWinUrl + "&_rev=" + mVastCPV);
					}
				}
			});
			
			mVideoView.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Clearing this lets a tap on the finished video open the click URL even when
					// clicks were deferred.
					mDeferClick = false;
					mProgressText.setVisibility(View.GONE);
					
					if (!mIsFinishedPlay) {
						mIsFinishedPlay = true;
						adPlayed();
						mCloseBtn.setVisibility(View.VISIBLE);
						MessageCenter.getInstance(controllerId).sendMessage(new VideoAdMessage(MESSAGE_FINISH_PLAYING));
						if (mRewardedAd) {
							MessageCenter.getInstance(controllerId).sendMessage(new VideoAdMessage(MESSAGE_FINISH_PLAYING_REWARD));
						}
						
						// Delayed by one second; the check inside skips it if the user already
						// closed or the activity was destroyed.
						if (mPlayStaticAdAfterVideo) {
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (!mDestroyed && !VideoAdActivity.this.isFinishing()) {
										VideoAdActivity.this.finish();
										MessageCenter.getInstance(controllerId).sendMessage(new VideoAdMessage(MESSAGE_FALL_BACK_TO_PLAY_IMAGE_AD));
									}
								}
							}, FALL_BACK_TO_PLAY_IMAGE_AD_DELAY_TIME);
						}
						
						if (mTrackEndUrl != null) {
							new VastVideoProgressTracker().execute(mTrackEndUrl);
						}
					}
				}
			});
			
			mVideoView.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					if (BuildConstant.isDebugBuild) {
						Log.d(TAG, "video media player error code : " + what + " extra : " + extra);
					}
					// Returning true marks the error handled, so VideoView shows no error dialog
					// and does not call the completion listener; the close button lets the user
					// leave.
					mCloseBtn.setVisibility(View.VISIBLE);
					return true;
				}
			});
			
			// VideoView holds this start until the source is prepared, so it can be called right
			// after setting the URI.
			mVideoView.start();
		} else {
			mVideoView.setVideoURI(videoUri);
			mVideoView.start();
		}
		
	}
	
	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true consumes every touch, so the gesture detector is the only handler of
			// taps on the video.
			mGestureDetector.onTouchEvent(event);
			return true;
		}
	};
	
	private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {
		
		// Never reset, so at most one tap per activity is handled as a click.
		private boolean mIsHandlingSingleTap = false;
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// A tap counts only after the close button is visible and clicks are not deferred.
			if (!mDeferClick && mCloseBtn.getVisibility() == View.VISIBLE && !mIsHandlingSingleTap) {
				mIsHandlingSingleTap = true;
				
				if (mVideoView.isPlaying()) {
					mVideoView.stopPlayback();
				}
				
				if (mClickUrl != null) {
					mClickUrl = mClickUrl + "&_cpv=1";
					handleAdClick();
				}
				
				adPlayed();
			}
			return true;
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}
		
		@Override
		public void onShowPress(MotionEvent e) {
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
	};
	
	/**
	 * Called on back, tap and completion so the activity result shows the ad reached one of those
	 * ends.
	 */
	private void adPlayed() {
		mHandler.removeMessages(0);
		Intent intent = new Intent();
		// RESULT_AD_FINISHED tells the caller the ad was shown through to a close or click.
		setResult(AdActivityProperties.RESULT_AD_FINISHED, intent);
	}
	
	/**
	 * Listeners hear the click and the disappearance before AdClickAsyncTask is handed the click
	 * URL.
	 */
	private void handleAdClick() {
		MessageCenter.getInstance(controllerId).sendMessage(new VideoAdMessage(MESSAGE_AD_CLICKED));
		MessageCenter.getInstance(controllerId).sendMessage(new VideoAdMessage(MESSAGE_AD_WILL_DISAPPEAR));
		
		AdClickAsyncTask adClickTask = new AdClickAsyncTask(this);
		adClickTask.execute(mClickUrl);
	}
	
	private void addViewComponents() {
		// Children stack in the order added, so the spinner, close button, countdown and replay
		// button draw over the video.
		FrameLayout mainView = new FrameLayout(this);
		FrameLayout.LayoutParams mainViewLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		mainView.setLayoutParams(mainViewLp);
		mainView.setBackgroundColor(0xFF000000);
		
		VideoAdView videoView = new VideoAdView(this);
		videoView.setId(VIDEO_VIEW_ID);
		FrameLayout.LayoutParams videoViewLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		videoViewLp.gravity = Gravity.CENTER;
		videoView.setLayoutParams(videoViewLp);
		mainView.addView(videoView);
		
		mLoading = new ProgressBar(this);
		FrameLayout.LayoutParams loadingLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		loadingLp.gravity = Gravity.CENTER;
		mLoading.setLayoutParams(loadingLp);
		mainView.addView(mLoading);
		
		mCloseBtn = new ImageButton(this);
		FrameLayout.LayoutParams closeBtnLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		closeBtnLp.gravity = Gravity.RIGHT | Gravity.TOP;
		closeBtnLp.topMargin = (int)getPixel(8);
		closeBtnLp.leftMargin = (int)getPixel(8);
		mCloseBtn.setLayoutParams(closeBtnLp);
		mCloseBtn.setBackgroundResource(0);
		// Starts GONE; the back key and taps on the video stay disabled until a timer, tick, error
		// or completion shows it.
		mCloseBtn.setVisibility(View.GONE);
		mainView.addView(mCloseBtn);
		
		mProgressText = new TextView(this);
		FrameLayout.LayoutParams progressTextLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		progressTextLp.gravity = Gravity.LEFT | Gravity.TOP;
		progressTextLp.topMargin = (int)getPixel(10);
		progressTextLp.leftMargin = (int)getPixel(10);
		mProgressText.setLayoutParams(progressTextLp);
		mProgressText.setTextSize(20);
		mProgressText.setTextColor(0xFFFFFFFF);
		mainView.addView(mProgressText);
		
		mReplayBtn = new Button(this);
		FrameLayout.LayoutParams replayBtnLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		replayBtnLp.gravity = Gravity.CENTER;
		mReplayBtn.setLayoutParams(replayBtnLp);
		mReplayBtn.setTextSize(26);
		mReplayBtn.setText("replay");
		mReplayBtn.setTextColor(0xFFFFFFFF);
		mReplayBtn.setVisibility(View.GONE);
		mainView.addView(mReplayBtn);
		
		setContentView(mainView);
	}
	
	/**
	 * Converts dp to pixels for the current screen density, e.g. 8 dp at density 2.0 gives 16 px.
	 */
	private float getPixel(int dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
	
	/**
	 * A message name plus an optional payload; MessageCenter receivers read them through
	 * getMessage and getObject.
	 */
	public static class VideoAdMessage implements IMessage {
		public String mMessage;
		public Object mObject;
		
		public VideoAdMessage(String message) {
			mMessage = message;
		}
		
		public VideoAdMessage(String message, Object obj) {
			mMessage = message;
			mObject = obj;
		}
		
		@Override
		public String getMessage() {
			return mMessage;
		}
		@Override
		public Object getObject() {
			return mObject;
		}
	}
	
	/**
	 * Sends one GET for the given URL off the main thread and discards the response; strings
	 * URLUtil rejects as URLs are skipped, and network errors are only printed.
	 */
	private class VastVideoProgressTracker extends AsyncTask<String, Integer, Void> {
		@Override
		protected Void doInBackground(String... url) {
			HttpClient httpclient = new DefaultHttpClient();
			try {
				String trackUrl = url[0];
				if (URLUtil.isValidUrl(trackUrl)) {
					HttpGet httpGet = new HttpGet(url[0]);
					HttpResponse response = httpclient.execute(httpGet);
					StatusLine statusLine = response.getStatusLine();
					statusLine.getStatusCode();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}

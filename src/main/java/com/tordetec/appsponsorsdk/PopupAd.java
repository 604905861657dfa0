/*
 * Drives one interstitial ad slot through the created, loading, loaded and displayed states.
 * load() starts a background request, and makeRequest() sends the stored targeting pairs plus
 * per-request parameters to the ad server, keeps the JSON reply in cachedResponse and tells the
 * listener. presentAd() passes that reply to displayAd(), which builds an Intent for either the
 * HTML popup activity or the video activity and launches it. The activities report back through
 * two MessageCenter receivers keyed by this instance's controllerId; these update rewarded
 * progress, return the state to created, or restart loading with video turned off. A latency
 * probe, repeated every ten minutes and stored in shared preferences for half an hour, feeds the
 * nl request parameter and a flag passed to the video activity, while prefetched ad images kept in
 * a shared map are inlined as base64 when shown.
 */
package com.tordetec.appsponsorsdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.URLUtil;

import com.tordetec.appsponsorsdk.utils.IOUtils;
import com.tordetec.appsponsorsdk.video.VideoAdActivity;
import com.tordetec.appsponsorsdk.video.VideoCacheHelper;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.belriza.sdk.VoxelSDK;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the video cache listener so that the VideoCacheHelper created in makeRequest can
 * report back through onFileReady.
 */
public class PopupAd implements VideoCacheHelper.IVideoCacheHelperListener {

	private static final String TAG = "PopupAd";
	// a unique int of the ad serial
	private static int baseControllerId = 0;
	/**
	 * Id taken from getID(), sent to the ad activities as EXTRA_CONTROLLER_ID and used to pick the
	 * MessageCenter instance whose messages this ad receives.
	 */
	private int controllerId = 0;
	/**
	 * Fallback width and height used when the server reply has no width or height field.
	 */
	private static final int DEFAULT_WIDTH=200;
	private static final int DEFAULT_HEIGHT=200;
	/**
	 * Request code passed to startActivityForResult when the ad activity is launched from an
	 * Activity context.
	 */
	public static final int AD_WILL_DISAPPEAR_CODE = 10000;
	/**
	 * load() moves Created to Loading, a successful request moves it to Loaded, and displayAd()
	 * moves it to Displayed; failures, resetState and the activities' will-disappear messages
	 * return it to Created. load() acts only in Created and presentAd() only in Loaded.
	 */
	public enum AdState {
			MNGAdStateCreated,
			MNGAdStateLoading,
			MNGAdStateLoaded,
			MNGAdStateDisplayed
	}
	
	/**
	 * Callbacks to the host app. When makeRequest fails, the failure callback is called directly
	 * on the request thread, while makeRequest posts didCacheInterstitial through mHandler.
	 */
	public interface PopupAdListener {
		
		public enum DisappearReason {
			UserClicked,
			UserClosed,
			Error
		}

		// Ad notification that the Ad had been loaded and will appear
		public void willAppear();
		
		// Ad notification that the Ad had been dismissed
		public void willDisappear(PopupAdListener.DisappearReason reason);
		
		// Ad notification that the rewarded Ad has finished
		public void onRewardedAdFinished();
		
		// Ad notification when an error occurred
		public void popoverDidFailToLoadWithError(Exception e);
		
		// Ad notification that the Ad has been cached and is ready to be presented
		public void didCacheInterstitial();
	}
	
	/**
	 * Optional video hooks, driven only by VideoAdMessageReceiver.
	 */
	public interface IVideoAdListener {
		public void onAdStartPlay();
		public void onVideoAdsFinishPlaying();
		public void onVideoAdsClick();
	}
	
	private boolean isTestMode = false;
	private AdManager manager;
	private Context context;
	private LinkedList<BasicNameValuePair> appInfoPairs;
	/**
	 * Static switch read by displayAd: in debug builds it forces the next ad into the video
	 * activity and is then cleared.
	 */
	public static boolean sPlayVideoAd = false;
	public AdState state = AdState.MNGAdStateCreated;
	private String zoneId;
	/**
	 * JSON text of the last ad reply. makeRequest sets it and displayAd reads it and clears it
	 * once an ad is launched, so a non-null value makes makeRequest skip the network.
	 */
	private String cachedResponse;
	private PopupAdListener popupAdListener;
	/**
	 * Overwritten from the current configuration in makeRequest, and again by displayAd when a
	 * rotation is forced; sent as EXTRA_ORIENTATION.
	 */
	private int parentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	private int parentRotation = Surface.ROTATION_0;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that built the ad;
	 * makeRequest uses it to deliver callbacks off the request thread.
	 */
	private Handler mHandler;
	private String keywords = "";
	/**
	 * Set when the video activity asks for the image ad instead; makes displayAd ignore
	 * vast_media_file once, then cleared.
	 */
	private boolean mIsFallBackToPlayImageAd = false;
	/**
	 * Milliseconds the last ad request took; together with wifi state it decides requireCache in
	 * displayAd.
	 */
	private int mRequestUsedTime;
	private int adPlayedPercent;
	private VideoAdMessageReceiver mVideoAdMessageReceiver;
	private PopupAdMessageReceiver mPopupAdMessageReceiver;
	/**
	 * Copy of the reply that launched the video activity, restored into cachedResponse on a
	 * fallback message because displayAd clears cachedResponse.
	 */
	private String tmpSavedCachedResponse = "";
	/**
	 * True when the last probe downloaded in under 200 ms; written from the probe's background
	 * thread.
	 */
	private boolean mIsVideoLatencyCheckOkay = false;
	private IVideoAdListener mVideoAdListener;
	/**
	 * While true the next request sends vast=0; cleared once a non-video reply replaces a waiting
	 * video activity.
	 */
	private boolean mIsVideoAdFallbackToStatic = false;
	private String vastMediaFile = "";
	/**
	 * Normalised in popupAdInit to "2" or "1"; "2" marks a rewarded ad through
	 * EXTRA_IS_REWARDED_AD.
	 */
	private String zone_type = "0";
	/**
	 * Read from external_args of each reply; while positive, isReady asks VoxelSDK instead of
	 * checking the state, and the popup's voxel-end message resets it to 0.
	 */
	private int voxelCampaignID = 0;
	private String voxel_track_url = "";
	private boolean mIsVideoAd = false;
	/**
	 * For a video ad, isReady and the cached-reply path of makeRequest both wait for this flag,
	 * which onFileReady sets.
	 */
	private boolean mIsVideoFileLoaded = false;
	/**
	 * Video activity that asked to be replaced by a static ad; the next non-video reply finishes
	 * it and shows the static ad.
	 */
	private Activity mVideoAdActivity;
	private LatencyCheckHandler mCheckLatencyHandler;
	/**
	 * Threshold in ms, default 500, shared by all instances and overwritten by vast_max_latency
	 * from each displayed reply.
	 */
	private static int vastMaxNetworkLatency = 500;
	/**
	 * Image URL to base64 map shared by all instances; each popupAdInit replaces it with a new
	 * empty map.
	 */
	public static Map<String, String> adImageMap;
	
	/**
	 * Single shared thread that runs the delayed orientation unlock after a forced rotation.
	 */
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
	
	/**
	 * Frame image URL from the last reply; prefetched into adImageMap and sent as
	 * EXTRA_CUSTOM_FRAME.
	 */
	private String customFrame;
	
	/**
	 * Static and holding only a weak reference, so queued messages do not keep the ad alive. Each
	 * message runs a latency check and queues the next one CHECK_INTERVAL later, so the loop ends
	 * once the ad is collected or release() clears the reference.
	 */
	private static class LatencyCheckHandler extends Handler {
		public static final int CHECK_INTERVAL = 10*60*1000; // check the network congestion every 10 min
		private WeakReference<PopupAd> mPopupAdRef;
		private boolean mPrecache;
		
		@Override 
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			PopupAd popupAd;
			if (mPopupAdRef != null) {
				popupAd = mPopupAdRef.get();
				if (popupAd != null) {
					popupAd.checkVideoLatency(mPrecache);
					sendEmptyMessageDelayed(0, CHECK_INTERVAL);
				}
			}
		}
		
		public void setPopupAd(PopupAd popupAd) {
			mPopupAdRef = new WeakReference<PopupAd>(popupAd);
		}
		
		public void setPrecache(boolean precache) {
			mPrecache = precache;
		}
		
		/**
		 * Removing message 0 drops the queued check; a message already being handled finds a null
		 * reference and does not reschedule.
		 */
		public void release() {
			removeMessages(0);
			mPopupAdRef = null;
		}
	}
	
	/**
	 * Handles messages from the video activity for this controllerId, dispatched by message name.
	 */
	private class VideoAdMessageReceiver implements MessageCenter.IMessageReciver {
		@Override
		public void onMessage(MessageCenter.IMessage message) {
			if (message.getMessage().equals(VideoAdActivity.MESSAGE_START_TO_PLAY)) {
				//inform the app when the real video ad start to play
				Log.d(TAG, "video ad start to play");
				if (mVideoAdListener != null) {
					mVideoAdListener.onAdStartPlay();
				}
			} else if (message.getMessage().equals(VideoAdActivity.MESSAGE_FINISH_PLAYING)) {
				Log.d(TAG, "video ad finish playing");
				// A completed video counts as 100 percent for rewardedAdStatus.
				setRewardedAdStatus(100);
				if (mVideoAdListener != null) {
					mVideoAdListener.onVideoAdsFinishPlaying();
				}
			} else if (message.getMessage().equals(VideoAdActivity.MESSAGE_FINISH_PLAYING_REWARD)) {
				Log.d(TAG, "video ad play progress at ");
				if (popupAdListener != null) {
					popupAdListener.onRewardedAdFinished();
				}
			} else if (message.getMessage().equals(VideoAdActivity.MESSAGE_VIDEO_PROGRESS)) {
				Log.d(TAG, "video ad play progress at ");
				// Progress messages carry an Integer percentage as their payload.
				setRewardedAdStatus((Integer) message.getObject());
			} else if (message.getMessage().equals(VideoAdActivity.MESSAGE_FALL_BACK_TO_PLAY_IMAGE_AD)) {
				Log.d(TAG, "fall back to play the image ad");
				// The fallback reuses the reply saved before launch and forces Loaded so displayAd
				// accepts it; the flag makes displayAd skip the VAST file this once.
				state = AdState.MNGAdStateLoaded;
				mIsFallBackToPlayImageAd = true;
				cachedResponse = tmpSavedCachedResponse;
				displayAd();
			} else if (message.getMessage().equals(VideoAdActivity.MESSAGE_AD_CLICKED)) {
				if (mVideoAdListener != null) {
					mVideoAdListener.onVideoAdsClick();
				}
				if (popupAdListener != null){
					popupAdListener.willDisappear(PopupAdListener.DisappearReason.UserClicked);
				}
			} else if (message.getMessage().equals(VideoAdActivity.MESSAGE_CLOSE_CLICKED)) {
				if (popupAdListener != null){
					popupAdListener.willDisappear(PopupAdListener.DisappearReason.UserClosed);
				}
			} else if (message.getMessage().equals(VideoAdActivity.MESSAGE_AD_WILL_DISAPPEAR)) {
				// The ad is closing, so load() may run again.
				state = AdState.MNGAdStateCreated;
			}else if (message.getMessage().equals(VideoAdActivity.MESSAGE_LONG_VIDEO_LATENCY_BACK_TO_STATIC)) {
				// Keeps the video activity so makeRequest can finish it, then requests again with
				// vast=0; the state must go back to Created first or load() does nothing.
				mIsVideoAdFallbackToStatic = true;
				mVideoAdActivity = (VideoAdActivity) message.getObject();
				state = AdState.MNGAdStateCreated;
				load();
			} 
		}
	}
	
	/**
	 * Same routing for messages from the HTML popup activity.
	 */
	private class PopupAdMessageReceiver implements MessageCenter.IMessageReciver {
		@Override
		public void onMessage(MessageCenter.IMessage message) {
			if (message.getMessage().equals(PopupAdActivity.MESSAGE_AD_CLICKED)) {
				if (popupAdListener != null){
					popupAdListener.willDisappear(PopupAdListener.DisappearReason.UserClicked);
				}
			} else if (message.getMessage().equals(PopupAdActivity.MESSAGE_CLOSE_BTN_CLICKED)) {
				if (popupAdListener != null){
					popupAdListener.willDisappear(PopupAdListener.DisappearReason.UserClosed);
				}
			} else if (message.getMessage().equals(PopupAdActivity.MESSAGE_VOXEL_END)) {
				// Reports the end of a campaign to the tracking URL from the last reply, then
				// clears the campaign id so isReady falls back to the state check.
				if (!voxel_track_url.equals("")){
					new RewardedAdTracker().execute(voxel_track_url);
				}
				voxelCampaignID = 0;
			} else if (message.getMessage().equals(PopupAdActivity.MESSAGE_VOXEL_END_REWARD)) {
				setRewardedAdStatus(100);
				if (popupAdListener != null) {
					popupAdListener.onRewardedAdFinished();
				}
			} else if (message.getMessage().equals(PopupAdActivity.MESSAGE_WILL_DISAPPEAR)) {
				state = AdState.MNGAdStateCreated;
			}
		}
	}
	
	/**
	 * Sends a GET to a tracking URL off the main thread; only the status line is read, and network
	 * errors are printed and otherwise dropped.
	 */
	private class RewardedAdTracker extends AsyncTask<String, Integer, Void> {
		@Override
		protected Void doInBackground(String... url) {
			HttpClient client = new DefaultHttpClient();
			try {
				String trackUrl = url[0];
				// A URL that URLUtil rejects sends nothing.
				if (URLUtil.isValidUrl(trackUrl)){
					HttpResponse response = client.execute(new HttpGet(url[0]));
					StatusLine statusLine = response.getStatusLine();
					int statusCode = statusLine.getStatusCode();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Creates a PopupAd
	 * @param context parent context
	 * @param zoneId zone id
	 */
	public PopupAd(Context context, String zoneId) { // default to false for precache
		// An empty argument map means no precache at init and no targeting pairs.
		popupAdInit(context, zoneId, new HashMap<String, Object>());
	}
	
	/**
	 * Creates a PopupAd
	 * @param context parent context
	 * @param zoneId zone id
	 * @param args specified some optional information of the user
	 */
	public PopupAd(Context context, String zoneId, HashMap<String, Object> args) {
		popupAdInit(context, zoneId, args);
	}
	
	/**
	 * Hands out 0, 1, 2 and so on in creation order.
	 */
	private static int getID() {
		// return a unique int
       return baseControllerId++;
	}
	
	/**
	 * Order matters: appInfoPairs must exist before the argument setters append to it, and the
	 * latency check runs after the arguments are read so that precache_at_init can trigger load().
	 */
	private void popupAdInit(Context context, String zoneId, HashMap<String, Object> args) {
		this.context = context;
		this.zoneId = zoneId;
		controllerId = PopupAd.getID();
		mHandler = new Handler();

		boolean precache = false;
		appInfoPairs = new LinkedList<BasicNameValuePair>(); 
		
		// Each recognised key calls a setter or sets a field, with its value cast, so a value of
		// the wrong type throws ClassCastException; null, empty and unknown keys are skipped.
		for (Entry<String, Object> entry : args.entrySet()) {
			String entryKey = entry.getKey();
			if (entryKey == null || entryKey.equals("")) {
				continue;
			}

			if (entryKey.equals("precache_at_init")) {
				precache = (Boolean)entry.getValue();
			} else if (entryKey.equals("testMode")) {
				testMode(((Boolean)entry.getValue()));
			} else if (entryKey.equals("country")) {
				setCountry(((String)entry.getValue()));
			} else if (entryKey.equals("region")) {
				setRegion(((String)entry.getValue()));
		   	} else if (entryKey.equals("metro")) {
		   		setMetro(((String)entry.getValue()));
		   	} else if (entryKey.equals("city")) {
		   		setCity(((String)entry.getValue()));
		   	} else if (entryKey.equals("zip")) {
		   		setZip(((String)entry.getValue()));
		   	} else if (entryKey.equals("gender")) {
		   		setGender(((String)entry.getValue()));
		   	} else if (entryKey.equals("yob")) {
		   		setYob(((String)entry.getValue()));
		   	} else if (entryKey.equals("u_country")) {
		   		setUCountry(((String)entry.getValue()));
		   	} else if (entryKey.equals("u_city")) {
		   		setUCity(((String)entry.getValue()));
		   	} else if (entryKey.equals("u_zip")) {
		   		setUZip(((String)entry.getValue()));
		   	} else if (entryKey.equals("keywords")) {
		   		setKeywords(((String)entry.getValue()));
		   	} else if (entryKey.equals("pub_uid")) {
		   		setPubUserID(((String)entry.getValue()));
		   	} else if (entryKey.equals("zone_type")) {
		   		zone_type = (String)entry.getValue();
		   	} 
		}  
		// Any zone type other than "2", including the default "0", becomes "1"; for example "3"
		// becomes "1".
		if (!zone_type.equals("2")) {
			zone_type = "1";
		}
		// The context is cast to Activity here, so a non-Activity context throws
		// ClassCastException during construction.
		VoxelSDK.initialize((Activity)this.context, 
				"VOXEL_APP_ID_PLACEHOLDER", 
				"VOXEL_APP_KEY_PLACEHOLDER");
		
		// Probes once now; the handler then repeats the probe every ten minutes with precache off,
		// so only this first check can trigger load().
		checkVideoLatency(precache);
		mCheckLatencyHandler = new LatencyCheckHandler();
		mCheckLatencyHandler.setPopupAd(this);
		mCheckLatencyHandler.setPrecache(false);
		mCheckLatencyHandler.sendEmptyMessageDelayed(0, LatencyCheckHandler.CHECK_INTERVAL);

		// adImageMap is static, so this also empties the map other instances see.
		adImageMap = new HashMap<String, String>();
		
		// Both receivers are registered on the MessageCenter instance for this controllerId, which
		// is the id the activities receive in their Intent.
		mVideoAdMessageReceiver = new VideoAdMessageReceiver();
		MessageCenter.getInstance(controllerId).registerMessageReciver(mVideoAdMessageReceiver, VideoAdActivity.VideoAdMessage.class);
		mPopupAdMessageReceiver = new PopupAdMessageReceiver();
		MessageCenter.getInstance(controllerId).registerMessageReciver(mPopupAdMessageReceiver, PopupAdActivity.PopupAdMessage.class);
	}
	
	public void setVideoAdListener(IVideoAdListener videoAdListener) {
		mVideoAdListener = videoAdListener;
	}
	
	/**
	 * Loads the ad.
	 */
	public void load() {
		// Starts only from Created, so calls while loading, loaded or displayed are ignored. It
		// passes true, so every load asks for precache (sub8=1) and prefetches the ad image.
		if (state == AdState.MNGAdStateCreated) {
			state = AdState.MNGAdStateLoading;
			new AdRequestTask().execute(true);
		}
	}
	
	/**
	 * Check if the Ad is ready to be presented.
	 * @return True if the Ad is ready to be presented, false otherwise
	 */
	public boolean isReady(){
		// With a campaign id from the last reply, the answer comes from VoxelSDK alone; otherwise
		// the state must be Loaded and, for a video ad, the media file must also be cached.
		boolean canRunCampaign = false;
		if(voxelCampaignID > 0){
			canRunCampaign = VoxelSDK.canRunCampaign(voxelCampaignID);
		} else {
			canRunCampaign = state == AdState.MNGAdStateLoaded;
			if (canRunCampaign && mIsVideoAd) {
				canRunCampaign = mIsVideoFileLoaded;
			}
		}
		return canRunCampaign;
	}
	
	/**
	 * Call this method when you are ready to present the ad after the ad
	 * has been loaded.  It normally should be called in the
	 * didCacheInterstitial delegate method. If it is not called, the ad
	 * will not appear.
	 */
	public void presentAd() {
		// In any state other than Loaded the call does nothing.
		switch (state) {
			case MNGAdStateLoaded:
				displayAd();
				break;
			default:
				break;
		}

	}

	/**
	 * Flag this requests to test mode
	 * @param testMode
	 */
	public void testMode(boolean testMode){
		this.isTestMode = testMode;
	}

	/**
	 * Runs makeRequest on a background thread; results travel through fields and listener
	 * callbacks, so the return value is unused.
	 */
	private class AdRequestTask extends AsyncTask<Boolean, Integer, String> {
		private boolean isPrecacheCall;
		
		@Override
	    protected String doInBackground(Boolean... params) { 
			isPrecacheCall = params[0];
			postData();
			return null;
	    }
	    
		@Override
	    protected void onProgressUpdate(Integer... progress) { 
	    }
	    
		@Override
	    protected void onPostExecute(String result) {
	    }
	    
	    public void postData() {
	    	makeRequest(isPrecacheCall);
	    }
	}
	/**
	 * Runs on the AdRequestTask thread. It builds the request from appInfoPairs plus per-call
	 * parameters, then either reuses cachedResponse or posts to the server. It parses the JSON and
	 * takes one path: cache the VAST video, replace a waiting video activity with the static ad,
	 * or report the ad cached.
	 */
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void makeRequest(boolean preCache) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// Lifts StrictMode limits for the calling thread before the network and preference
			// work below.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}	

		Activity activity = (Activity)context;
		// Count of lasting pairs before this request adds its own; the trim loop after
		// setAppInfoPairs uses it.
		int sharedPairs = appInfoPairs.size();
		// Configuration orientation gives orient=l for landscape and orient=p for anything else,
		// including undefined.
		parentOrientation = activity.getResources().getConfiguration().orientation;
		if (parentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			appInfoPairs.add(new BasicNameValuePair("orient", "l"));
		} else {
			appInfoPairs.add(new BasicNameValuePair("orient", "p"));
		}

		// Appends dpid.ext and, when limit ad tracking is on, dnt=1; runs here because this thread
		// is not the main thread.
		getAdId();		
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		parentRotation = display.getRotation();
		// A new AdManager is built for each request and configured before serverRequest builds the
		// post.
		manager = new AdManager(context);
		manager.setTestMode(isTestMode);
		manager.setAppInfoPairs(appInfoPairs);
		// The orientation and ad id pairs belong to this request only.
		while (appInfoPairs.size() > sharedPairs) appInfoPairs.removeLast();
		manager.setKeywords(keywords);
		manager.setInterstitialView(true);
		LinkedList<BasicNameValuePair> params = new  LinkedList<BasicNameValuePair>();
		// sub8=1 is sent only for precache requests.
		if (preCache) {
			params.add(new BasicNameValuePair("sub8", "1"));
		}

		// vast=0 after the video activity asked for a static ad, otherwise vast=1.
		if (mIsVideoAdFallbackToStatic) {
			params.add(new BasicNameValuePair("vast", "0"));
		} else {
			params.add(new BasicNameValuePair("vast", "1"));
		}
		// nl carries the stored probe latency in ms, or 0 when none is stored.
		params.add(new BasicNameValuePair("nl", String.valueOf(getLatencyTime())));
		
		params.add(new BasicNameValuePair("voxel_version", "2.1.0"));
		params.add(new BasicNameValuePair("zone_type", zone_type));
		if (VoxelSDK.isConnectable()) {
			params.add(new BasicNameValuePair("voxel", "1"));
		}
		
		// get connection type
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);	        
		// nw is 2 on wifi, 1 on a connected mobile network, and 0 otherwise.
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifi.isConnected()) {
			params.add(new BasicNameValuePair("nw", "2"));
		} else {
			NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobile != null && mobile.isConnected()) {
				// mobile network type
				params.add(new BasicNameValuePair("nw", "1"));
			} else {
				// unknown network type
				params.add(new BasicNameValuePair("nw", "0"));
			}
		}

		// Always true here, since vast, nl, voxel_version, zone_type and nw are always added.
		if (params.size() > 0) {
			manager.setAppendParameters(params);
		}

		HttpPost post =  manager.serverRequest(zoneId);

		if (cachedResponse != null) { //assume cached content is identical to current screen orientation
			// A reply from an earlier request that was never shown is reused without a network
			// call.
			state = AdState.MNGAdStateLoaded;

			if (popupAdListener != null) {
				// video ads report their cache status only once the video file has been loaded
				if (!mIsVideoAd || (mIsVideoAd && mIsVideoFileLoaded)) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							popupAdListener.didCacheInterstitial();
						}
					});
				}
			}

			Log.i(TAG, "makeRequest: Using cached content");
		} else {
			Log.i(TAG, "makeRequest: NOT Using cached content");

			// Keep-alive is turned off only below API level 8.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
				System.setProperty("http.keepAlive", "false");
			}
	        
			try {
				Log.d(TAG, "start to make request");
				long startTime = System.currentTimeMillis();
				// The URL and body come from the HttpPost built by AdManager, but the request is
				// sent with HttpURLConnection with only a 10 second connect timeout set.
				HttpURLConnection urlConnection
						= (HttpURLConnection) post.getURI().toURL().openConnection();

				urlConnection.setConnectTimeout(10000);
				// setDoOutput makes HttpURLConnection send the body as a POST; the same body is
				// also echoed to standard output.
				urlConnection.setDoOutput(true);

				post.getEntity().writeTo(urlConnection.getOutputStream());
				post.getEntity().writeTo(System.out);

				InputStream in = urlConnection.getInputStream();
				final String result = IOUtils.toString(in);
				urlConnection.disconnect();
				
				// Time from opening the connection to reading the whole reply; for example 350 ms
				// on mobile is under the default 500 ms limit, so displayAd lets the video stream
				// without caching.
				mRequestUsedTime = (int)(System.currentTimeMillis() - startTime);
				Log.d(TAG, "connection time : " + mRequestUsedTime);

				// Cleared first so a reply without voxel_track_url, or one that fails to parse,
				// leaves no older URL behind.
				voxel_track_url = "";
				
				if (result != null && !result.equals("")) {
					cachedResponse = result;
					state = AdState.MNGAdStateLoaded;
					// Precache prefetches the first img src found in the html field.
					if (preCache) {
						cacheAdImage(result);
					}

					try {
						JSONObject response = new JSONObject(result);
						
						// The custom_frame image is prefetched whether or not this is a precache
						// call.
						customFrame = response.optString("custom_frame", "");
						if (customFrame != null && !customFrame.equals("")) {
							ImageCacheTask imageTask = new ImageCacheTask(new ImageCacheTask.ImageCacheTaskCallback() {
								@Override
								public void onTaskDone(String url, String imageEncoded) {
									setImageCache(url, imageEncoded);
								}
							});
							imageTask.execute(customFrame);							
						}
						
						String external_args = response.optString("external_args", "");
						// external_args is a JSON string nested in the reply; an empty value is
						// parsed as {}.
						JSONObject externalObj = new JSONObject(external_args.length() > 0 ? external_args : "{}");
						vastMediaFile = externalObj.optString("vast_media_file", "");
						// A campaign id of 0 means there is no campaign.
						voxelCampaignID = externalObj.optInt("VXLClientConnectionOptionCampaignId", 0);
						// A VAST file goes to VideoCacheHelper with this object as listener, and
						// onFileReady later sets Loaded and reports the cache. Without one, a
						// waiting video activity is finished and the static ad shown at once;
						// otherwise the ad is reported cached.
						if (vastMediaFile != null && vastMediaFile.length() > 0) {
							new VideoCacheHelper(vastMediaFile, this, true);
						} else if (mVideoAdActivity != null) {
							// The static ad replaces the video that could not be streamed.
							final Activity videoAdActivity = mVideoAdActivity;
							// Cleared before posting so a later reply does not finish it again,
							// and so the next request sends vast=1.
							mVideoAdActivity = null;
							mIsVideoAdFallbackToStatic = false;
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									// Posted to mHandler so finishing the activity and launching
									// the next one happen on the thread that created this ad
									// rather than the request thread.
									videoAdActivity.finish();
									displayAd();
								}
							});
						} else {
							state = AdState.MNGAdStateLoaded;

						if (popupAdListener != null) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									popupAdListener.didCacheInterstitial();
								}
							});
						}
						}
						// Read after the branches, so it is set even when the reply carries a
						// video.
						voxel_track_url = externalObj.optString("voxel_track_url", "");
					} catch (JSONException e) {
						// The reply stays cached and the state stays Loaded, so presentAd still
						// reaches displayAd, which then reports the parse failure.
						Log.w(TAG, "Unable to parse response as json. Response: " + cachedResponse);
					}
				    
				} else {
					// return empty ? it means there is no Ad need to display
					state = AdState.MNGAdStateCreated;
					
					if (popupAdListener != null) {
						popupAdListener.popoverDidFailToLoadWithError(new Exception("no ads available"));
					}

				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
				// Network failures return to Created so load() can be called again.
				state = AdState.MNGAdStateCreated;
				
				if (popupAdListener != null) {
					popupAdListener.popoverDidFailToLoadWithError(e);
				}
			} catch (IOException e) {
				e.printStackTrace();
				state = AdState.MNGAdStateCreated;
				if (popupAdListener != null) {
					popupAdListener.popoverDidFailToLoadWithError(e);
				}
			}
		}
	}
	
	@Override
	public void onFileReadyToPlay(Uri uri) {
	}
	
	@Override
	public void onFileReady() {
		// Called once the video file is cached; this is the point where a video ad becomes ready
		// for isReady and the listener is told.
		mIsVideoFileLoaded = true;
		state = AdState.MNGAdStateLoaded;
		if (popupAdListener != null) {
			popupAdListener.didCacheInterstitial();
		}
	}
	
	@Override
	public void onNoCacheFileFound() {
		
	}
	
	@Override
	public void onCacheError(int errorCode) {
		
	}

    /**
     * Turns cachedResponse into an Intent for the popup or video activity and launches it. It
     * reads size, orientation and URLs, decides whether to force a rotation, inlines a cached
     * image, reads video settings from external_args and wraps bare HTML in a page. It then clears
     * cachedResponse so the next load() goes to the network; an empty html field reports a failure
     * instead.
     */
    @SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	private void displayAd() {
    	String html = "";
    	int width = DEFAULT_WIDTH;
    	int height = DEFAULT_HEIGHT;
		Intent intent = null;
		Boolean forceRotate = false;
		String win_url = "";
		String click_url = null;
		String external_args = null;
		
		// Reward progress restarts at 0 for each display.
		setRewardedAdStatus(0);
		
		try {
			if (cachedResponse != null) {
				Activity activity = (Activity)context;
				JSONObject response = new JSONObject(cachedResponse);
				html = response.optString("html", "");
				width = response.optInt("width", DEFAULT_WIDTH);
				height = response.optInt("height", DEFAULT_HEIGHT);
				String defaultOrientation = response.optString("orientation", "both");
				win_url = response.optString("win_url", "");
				click_url = response.optString("click_url", "");
				external_args = response.optString("external_args", "");

				int tempOrientation = activity.getResources().getConfiguration().orientation;
				// For "both", the ad's shape picks the orientation: 320 by 480 on a landscape
				// parent switches to portrait and sets forceRotate, and a square ad never rotates.
				// Fixed landscape or portrait compare with the current configuration instead, and
				// rotate only if the shape agrees.
				if (defaultOrientation.equals("both")) {
					if (width > height && parentOrientation != Configuration.ORIENTATION_LANDSCAPE) {
						forceRotate = true;
						parentOrientation = Configuration.ORIENTATION_LANDSCAPE;
					} else if (height > width && parentOrientation != Configuration.ORIENTATION_PORTRAIT) {
						forceRotate = true;
						parentOrientation = Configuration.ORIENTATION_PORTRAIT;
					} 
				} else if (defaultOrientation.equals("landscape") && tempOrientation != Configuration.ORIENTATION_LANDSCAPE) {
					if (width > height) {
						forceRotate = true;
						parentOrientation = Configuration.ORIENTATION_LANDSCAPE;
					}
				} else if (defaultOrientation.equals("portrait") && tempOrientation != Configuration.ORIENTATION_PORTRAIT) {
					if (height > width) {
						forceRotate = true;
						parentOrientation = Configuration.ORIENTATION_PORTRAIT;
					}
				}
				
				// A positive VXLInterstitialEnabled together with a campaign id prepares the
				// campaign at display time.
				JSONObject args = new JSONObject(external_args.length() > 0 ? external_args : "{}");
				int voxelInterstitialEnabled = args.optInt("VXLInterstitialEnabled", 0);
				if(voxelCampaignID > 0 && voxelInterstitialEnabled > 0){
					VoxelSDK.prepareCampaign(voxelCampaignID);
				}
			}
		} catch (JSONException exception) {
			state = AdState.MNGAdStateCreated;
			if (popupAdListener != null) {
				popupAdListener.popoverDidFailToLoadWithError(exception);
			}
		}
		
		if (html.length() > 0) {
			state = AdState.MNGAdStateDisplayed;

			//--- Retrieve ImageCache
            String imgRegex = "<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
            // Only the first img tag is used, with its quoted src value as group 1; when that URL
            // is in adImageMap on API 11 and up, the src value is replaced by a base64 data URI.
            Pattern pattern = Pattern.compile(imgRegex);
            Matcher matcher = pattern.matcher(html);
            if (matcher.find()) {
                int startIndexSrc = -1;
                int endIndexSrc   = -1;
                String imgURL = matcher.group(1);
                startIndexSrc = matcher.start(1);
                endIndexSrc   = matcher.end(1);

                String imageEncoded;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && adImageMap.containsKey(imgURL)) {
                    imageEncoded = adImageMap.get(imgURL);
                } else {
                    imageEncoded = "";
                }

                if (imageEncoded != "") {
                    StringBuffer stringBuffer = new StringBuffer();
                    // Keeps everything around the src value, so src='a.png' becomes
                    // src='data:image;base64,' followed by the cached encoding.
                    stringBuffer.append(html.substring(0, startIndexSrc));
                    stringBuffer.append("data:image;base64,").append(imageEncoded);
                    stringBuffer.append(html.substring(endIndexSrc, html.length()));
                    html = stringBuffer.toString();
                }
            }
            //--- Retrieve ImageCache

			String vastMediaFile = null;
			int vastVideoDuration = 0;
			String vastCPV = null;
			// Reset for every display and set again only when this reply carries a VAST file.
			mIsVideoAd = false;
			mIsVideoFileLoaded = false;
			//track_url_end label if video played completely
			String trackEndUrl = null;
			JSONObject trackUrls = new JSONObject();
			boolean requireCache = true;
			int isFullScreen = 0;
			boolean deferClick = false;
			boolean notSkippable  = false;
			if (external_args != null && external_args.length() > 0) {
				try {
					JSONObject externalObj = new JSONObject(external_args);
					vastMediaFile = externalObj.optString("vast_media_file", "");
					vastVideoDuration = externalObj.optInt("vast_duration", 0);
					vastCPV = externalObj.optString("vast_cpv"); 
					// A reply can change the shared latency threshold, and the change also applies
					// to later displays.
					vastMaxNetworkLatency = externalObj.optInt("vast_max_latency", vastMaxNetworkLatency);
					
					// Skipped after a fallback so the image ad is shown even though the reply
					// names a video.
					if (!mIsFallBackToPlayImageAd && vastMediaFile != null && vastMediaFile.length() > 0) {
						mIsVideoAd = true;
						ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);	        
						NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						
						if (externalObj.has(VideoAdActivity.TRACK_END_KEY)) {
							trackEndUrl = externalObj.getString(VideoAdActivity.TRACK_END_KEY);
						} 
						
						// Every key starting with TRACK_KEY_PATTERN is copied into trackUrls for
						// the video activity.
						Iterator<?> keys = externalObj.keys();

					    while (keys.hasNext()){
					        String key = (String)keys.next();
					        if (key.startsWith(VideoAdActivity.TRACK_KEY_PATTERN)){
				        		trackUrls.put(key, externalObj.get(key));
					        }
				    	}
					    
						// Streaming without a cache is allowed on wifi or when the last request
						// beat the threshold, and a threshold of 0 or less always requires the
						// cache. For example, with threshold 500 and a 700 ms request on mobile,
						// requireCache stays true.
						if (vastMaxNetworkLatency > 0 && 
								(wifi.isConnected() || mRequestUsedTime < vastMaxNetworkLatency)) {
							requireCache = false;
						}
					}
					
					// isFullScreen, deferAdClick and vastNoSkippable default to 0 when absent,
					// which gives a normal, immediately clickable, skippable ad.
					isFullScreen = externalObj.optInt("isFullScreen", 0);
					if (externalObj.optInt("deferAdClick", 0) > 0) {
						deferClick = true;
					} else {
						deferClick = false;
					}
					
					if (externalObj.optInt("vastNoSkippable", 0) > 0) {
						notSkippable = true ;
					} else {
						notSkippable = false;
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}
			
			// Bare fragments are wrapped in a page. Full-screen ads are centred on black by
			// negative margins of half the size, so 320 by 480 gives margin-top -240px and
			// margin-left -160px.
			if (!html.contains("<html>")) {
				if (isFullScreen > 0) {
					html = "<html<head><style>#fullscreenad{position:absolute;top:50%;left:50%;margin-top:-"
									+ height / 2 + "px;"
									+ "margin-left:-"
									+ width / 2 + "px;}"
									+ "</style>"
									+ "<meta name=\"viewport\" content=\"width=device-width, " +
											"initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" /></head>"
									+ "<body style=\"background-color:#000000\">"
									+ "<div id=\"fullscreenad\">" + html + "</div></body><html>";
				} else {
					html = "<html<head><style type=\"text/css\">* {-webkit-tap-highlight-color: transparent;}</style>" +
							"<meta name=\"viewport\" content=\"width=device-width, " +
							"initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" /></head>" +
							"<body style=\"margin:0px;\">" + html + "</body><html>";
				}
			}
			Class<?> target;
			if (!mIsVideoAd) {
				target = PopupAdActivity.class;
			} else {
				target = VideoAdActivity.class;
				// Saved so the video activity's fallback message can show the image ad after
				// cachedResponse is cleared below.
				tmpSavedCachedResponse = cachedResponse;
			}
			
			if (BuildConstant.isDebugBuild && sPlayVideoAd) {
				mIsVideoAd = true;
				target = VideoAdActivity.class;
				sPlayVideoAd = false;
			}
			
			// Everything the ad activity needs travels as Intent extras; the controller id lets it
			// post messages back to this instance's receivers.
			intent = new Intent(context, target);
			intent.putExtra(AdActivityProperties.EXTRA_HTML, html);
			intent.putExtra(AdActivityProperties.EXTRA_WIDTH, width);
			intent.putExtra(AdActivityProperties.EXTRA_HEIGHT, height);
			intent.putExtra(AdActivityProperties.EXTRA_ORIENTATION, parentOrientation);
			intent.putExtra(AdActivityProperties.EXTRA_ROTATION, parentRotation);
			intent.putExtra(AdActivityProperties.EXTRA_FORCE_ROTATE, forceRotate);
			intent.putExtra(AdActivityProperties.EXTRA_WIN_URL, win_url);
			intent.putExtra(AdActivityProperties.EXTRA_CUSTOM_FRAME, customFrame);
			intent.putExtra(AdActivityProperties.EXTRA_CLICK_URL, click_url);

			intent.putExtra(AdActivityProperties.EXTRA_EXTERNAL_ARGS, external_args);
			intent.putExtra(AdActivityProperties.EXTRA_REQUIRE_VIDEO_CACHE, requireCache);
			intent.putExtra(AdActivityProperties.EXTRA_VIDEO_LATENCY_CHECK_OKAY, mIsVideoLatencyCheckOkay);
			intent.putExtra(AdActivityProperties.EXTRA_VAST_MEDIA_FILE, vastMediaFile);
			intent.putExtra(AdActivityProperties.EXTRA_VAST_DURATION, vastVideoDuration);
			intent.putExtra(AdActivityProperties.EXTRA_IS_FULL_SCREEN, isFullScreen);
			intent.putExtra(AdActivityProperties.EXTRA_IS_TEST, isTestMode);
			intent.putExtra(AdActivityProperties.EXTRA_DEFER_CLICK, deferClick);
			intent.putExtra(AdActivityProperties.EXTRA_NOT_SKIPPABLE, notSkippable);
			intent.putExtra(AdActivityProperties.EXTRA_IS_REWARDED_AD, zone_type.equals("2"));
			intent.putExtra(AdActivityProperties.EXTRA_CONTROLLER_ID, controllerId);
			
			mIsFallBackToPlayImageAd = false;
			// Cleared so the next load() fetches a new ad instead of showing this one again.
			cachedResponse = null;
			
			if (mIsVideoAd) { //only for video ad
				intent.putExtra(AdActivityProperties.EXTRA_TRACK_END_URL, trackEndUrl);
				intent.putExtra(AdActivityProperties.EXTRA_TRACK_URLS, trackUrls.toString());
				intent.putExtra(AdActivityProperties.EXTRA_VAST_CPV, vastCPV);
			}

			if (popupAdListener != null) {
				popupAdListener.willAppear();
			}
			
			// Counts a shown ad for this zone on the AdManager built by the last makeRequest.
			manager.increaseSessionDepthCount(zoneId);
			
			try {
				// An Activity context launches for a result with AD_WILL_DISAPPEAR_CODE and a fade
				// transition; any other context uses a plain start.
				if(context instanceof Activity){
					Activity activity = (Activity)context;
					activity.startActivityForResult(intent, AD_WILL_DISAPPEAR_CODE);
					activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				} else {
					context.startActivity(intent);
				}
			} catch (ActivityNotFoundException e) {
				// A missing manifest entry is only logged; the state has already moved to
				// Displayed.
				Log.d("Activity", "Did you declare all ad SDK activities your AndroidManifest.xml?");
			}
			
			if(forceRotate) {
				// unlock the orientation a few seconds after presenting
				Runnable task = new Runnable() {

					@Override
					public void run() {
						unlockOrientation();
					}		
				};
				// The single shared worker runs unlocks from several ads one after another.
				worker.schedule(task, 6, TimeUnit.SECONDS);
			}
		} else {
			// No HTML means nothing to show: the state returns to Created and the reply is
			// dropped.
			state = AdState.MNGAdStateCreated;
			cachedResponse = null;
			if (popupAdListener != null) {
				popupAdListener.popoverDidFailToLoadWithError(new Exception("HTML Content Empty. Can not display Ad."));
			}
		}
	};
	
	/**
	 * Get specified SDK version
	 * @return the version of the sdk
	 */
	public static String getSDKVersion() {
		return AdManager.MNG_SDK_VERSION;
	}

	/**
	 * Getter to return the Ad listener for this Ad plugin
	 * @return Ad listener
	 */
	public PopupAdListener getPopupAdListener() {
		return popupAdListener;
	}
	
	/**
	 * Setter to set the Ad listener for this Ad plugin
	 * @param listener Ad listener callback
	 */
	public void setPopupAdListener(PopupAdListener listener) {
		popupAdListener = listener;
	}
	
	/**
	 * reset ad state 
	 */
	public void resetState(){
		// Allows load() again without clearing cachedResponse, so the next request reuses any
		// reply still held.
		state = AdState.MNGAdStateCreated;
	}
	
	/**
	 * SCREEN_ORIENTATION_USER hands orientation back to the user's preference after a forced
	 * rotation.
	 */
	private void unlockOrientation() {
		((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}
	
	/**
	 * Set the user country
	 * @param country The country that the user located at
	 */
	public void setCountry(String country) {
		// These setters append to a list that is sent with every later request, so calling one
		// twice sends its key twice.
		appInfoPairs.add(new BasicNameValuePair("country", country));
	}
	
	/**
	 * Set the user region
	 * @param region The region that the user located at
	 */
	public void setRegion(String region) {
		appInfoPairs.add(new BasicNameValuePair("region", region));
	}
	
	/**
	 * Set the user metro
	 * @param metro The metro that the user located at
	 */
	public void setMetro(String metro) {
		appInfoPairs.add(new BasicNameValuePair("metro", metro));
	}
	
	/**
	 * Set the user city
	 * @param city The city that the user located at
	 */
	public void setCity(String city) {
		appInfoPairs.add(new BasicNameValuePair("city", city));
	}

	/**
	 * Set the user zip
	 * @param zip The zip that the user located at
	 */
	public void setZip(String zip) {
		appInfoPairs.add(new BasicNameValuePair("zip", zip));
	}
	
	/**
	 * Set the user gender
	 * @param gender This should be a string containing the value: male, female
	 */
	public void setGender(String gender) {
		appInfoPairs.add(new BasicNameValuePair("gender", gender));
	}
	
	/**
	 * Set the user year of birth(yob)
	 * @param yob Year of birth in two or four digit formats
	 */
	public void setYob(String yob) {
		appInfoPairs.add(new BasicNameValuePair("yob", yob));
	}
		
	/**
	 * The country of the user according to the device
	 * @param country The country that the device located at
	 */
	public void setUCountry(String country) {
		appInfoPairs.add(new BasicNameValuePair("u_country", country));
	}
	
	/**
	 * The city of the user according to the device
	 * @param city The city that the device located at
	 */
	public void setUCity(String city) {
		appInfoPairs.add(new BasicNameValuePair("u_city", city));
	}
	
	/**
	 * The zip of the user according to the device
	 * @param zip The zip that the device located at
	 */
	public void setUZip(String zip) {
		appInfoPairs.add(new BasicNameValuePair("u_zip", zip));
	}
	
	/**
	 * Set longitude information
	 * @param longitude The longitude that the user located at
	 */
	public void setLongitude(String longitude){
		appInfoPairs.add(new BasicNameValuePair("longitude", longitude));
	}
	
	/**
	 * Set latitude information
	 * @param latitude The latitude that the user located at
	 */
	public void setLatitude(String latitude){
		appInfoPairs.add(new BasicNameValuePair("latitude", latitude));
	}

	/**
	 * The user/publisher specific user id
	 * @param uid The public specific id for the user
	 */
	public void setPubUserID(String uid) {
		appInfoPairs.add(new BasicNameValuePair("pub_uid", uid));
	}
	
	/**
	 * The device platform, ios, amazon, android
	 * @param platform The platform of the device
	 */
	public void setPlatform(String platform) {
		appInfoPairs.add(new BasicNameValuePair("pf", platform));
	}
	
	public void setKeywords(String words) {
		// Replaces any earlier keywords; the value is read at each makeRequest.
		keywords = words;
	}
	
	public void getAdId(){
		// Called from makeRequest on the request thread; each failure is printed and the request
		// goes on without an id.
		AdvertisingIdClient.Info adInfo;
		try {
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			final String id = adInfo.getId();
			final boolean isLAT = adInfo.isLimitAdTrackingEnabled();
			// Appended after the trim point in makeRequest, so these pairs are removed once the
			// manager has taken them.
			appInfoPairs.add(new BasicNameValuePair("dpid.ext", id));
			if(isLAT){
				appInfoPairs.add(new BasicNameValuePair("dnt", "1"));
			}
			
		} catch (IOException e) {
			// Unrecoverable error connecting to Google Play services (e.g.,
			// the old version of the service doesn't support getting AdvertisingId).
			e.printStackTrace();
		} catch (GooglePlayServicesNotAvailableException e) {
			// Google Play services is not available entirely.
			e.printStackTrace();
		} catch (IllegalStateException e) {
			// Encountered an error connecting to Google Play services.
			e.printStackTrace();
		}  catch (GooglePlayServicesRepairableException e) {
			// Encountered a recoverable error connecting to Google Play services.
			e.printStackTrace();
		} 
	}
	
	public void cacheAdImage(String result) {
		// Only the first img src is taken; if there is none, strUrl stays empty and the task still
		// runs with it.
		String strUrl = "";
		try {
			String imgRegex = "<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
			String html = new JSONObject(result).optString("html", "");
			
			Pattern pattern = Pattern.compile(imgRegex);
			Matcher matcher = pattern.matcher(html);
			while (matcher.find()) {
				strUrl = matcher.group(1);
				break;
			}
			
			ImageCacheTask imageTask = new ImageCacheTask(new ImageCacheTask.ImageCacheTaskCallback() {
				@Override
				public void onTaskDone(String url, String imageEncoded) {
					setImageCache(url, imageEncoded);
				}
			});
			imageTask.execute(strUrl);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.i(TAG, "pre_cache  JSONException: " + e.getMessage());
		} finally {
			// makeRequest sets Loaded before calling this, so the state normally stays Loaded; any
			// other state falls back to Created.
			if (state != AdState.MNGAdStateLoaded) {
				state = AdState.MNGAdStateCreated;
			}
		}
	}
	
	public void release(){
		// Stops the ten-minute latency loop and drops the handler.
		mCheckLatencyHandler.release();
		mCheckLatencyHandler = null;
	}
	
	/**
	 * Determine whether the user has played the video ad completely and can be awarded.
	 * @return Percent of if the user has finished playing the video ad 
	 */
	public int rewardedAdStatus() {
		// 0 at each display, then updated by progress messages, and 100 when a video finishes or
		// the voxel reward ends.
		return adPlayedPercent;
	}
	
	private void setRewardedAdStatus(int percentage) {
		adPlayedPercent = percentage;
	}
	
	private void setImageCache(String adImageUrl, String adImageEncoded) {
		// The first write wins, so a URL fetched twice keeps its first encoding.
		if (adImageMap.containsKey(adImageUrl) == false) {
			adImageMap.put(adImageUrl, adImageEncoded);
		}
	}
	
	private String getImageCache(String adImageUrl) {
		String adImageEncoded = "";
		if (adImageUrl != "" && adImageMap.containsKey(adImageUrl)) {
			adImageEncoded = adImageMap.get(adImageUrl);
		}
		return adImageEncoded;
	}
	
	/**
	 * Returns the stored probe time in ms, or 0 when no probe has been stored or the value is not
	 * positive. The preference name and keys must match those written by checkVideoLatency.
	 */
	private long getLatencyTime() {
		final String PREFERENCE_NAME = "com.tordetec.appsponsorsdk";
		final String KEY_CHECK_TIME = "check_time";
		final String KEY_LATENCY = "latency";
		
		SharedPreferences preference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		long lastTime = preference.getLong(KEY_CHECK_TIME, 0);
		long usedTime = preference.getLong(KEY_LATENCY, 0);
		
		if (usedTime == 0 || lastTime == 0) {
			usedTime = 0;
		} else if (usedTime <= 0) {
			usedTime = 0;
		}
		
		return usedTime;
	}
	
	/**
	 * Times a download of a fixed image at most once per half hour; a missing or older timestamp
	 * starts a probe, otherwise the stored latency decides the flag. In both cases a precache call
	 * then runs load(), after the probe when one runs.
	 */
	private void checkVideoLatency(final boolean precache) {
		final String PREFERENCE_NAME = "com.tordetec.appsponsorsdk";
		final String KEY_CHECK_TIME = "check_time";
		final String KEY_LATENCY = "latency";
		final String CHECK_LATENCY_URL = "http://cdn.adserver.example/js/nl/nl_5k.jpg";
		final int LATENCY_CHECK_TIMEOUT = 2000;
		final int LATENCY_TIME_LIMITATION = 200;
		final long HALF_HOUR = 1800000;
		
		final SharedPreferences preference = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		long lastTime = preference.getLong(KEY_CHECK_TIME, 0);
		long now = System.currentTimeMillis();
		
		// For example, a check 20 minutes ago (1,200,000 ms) is within 1,800,000 ms, so the stored
		// value is reused.
		if (lastTime == 0 || now - lastTime > HALF_HOUR) { //has not check within half of an hour
			new AsyncTask<Boolean, Integer, String>() {
				private boolean isPrecache= false;
				@Override
			    protected String doInBackground(Boolean... params) { 
					long start = System.currentTimeMillis();
					isPrecache = params[0];
					
					try {
						URL url = new URL(CHECK_LATENCY_URL);
						HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.setConnectTimeout(LATENCY_CHECK_TIMEOUT);
						urlConnection.connect();
				        
						// Only an HTTP 200 reply is timed and stored; other codes leave the flag
						// and the preferences unchanged.
						if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream inputStream = urlConnection.getInputStream();
					        byte[] data = new byte[32768];
					        // Reads the whole body in 32 KB chunks only to time it; the bytes are
					        // discarded.
					        while (inputStream.read(data) != -1) {
				        	}
					        // Covers connecting plus the full download; for example 150 ms is
					        // under the 200 ms limit, so the flag becomes true.
					        long used = System.currentTimeMillis() - start;
					        Log.i(TAG, "pre_cache  checkVideoLatency: " + used);
				        	mIsVideoLatencyCheckOkay = (used < LATENCY_TIME_LIMITATION); 
				        	SharedPreferences.Editor editor = preference.edit();
				        	editor.putLong(KEY_CHECK_TIME, System.currentTimeMillis());
				        	editor.putLong(KEY_LATENCY, used);
				        	editor.commit();
						}
					} catch (Exception e) {
						// Any failure, including the 2 second connect timeout, marks the check as
						// not okay and stores nothing.
						mIsVideoLatencyCheckOkay = false;
					}
					
					return null;
			    }
			    
				@Override
			    protected void onProgressUpdate(Integer... progress) { 
			    }
			    
				@Override
			    protected void onPostExecute(String result) { 
			    	// onPostExecute runs on the main thread, so a precache load starts only after
			    	// the probe has finished.
			    	if (isPrecache) {
			    		load();
			    	}
			    }
			}.execute(precache);
		} else {
			// use the latency measured within the last half hour
			mIsVideoLatencyCheckOkay = preference.getLong(KEY_LATENCY, 0) < LATENCY_TIME_LIMITATION;
			// With a recent stored value there is no probe, so a precache request loads at once;
			// for example a stored 250 ms is not under 200, so the flag is false.
			if (precache) {
				load();
			}
		}
	}
}

/*
 * Tests the SDK directly against a TordeTecServer from a plain Activity. PopupAd and RewardedAd
 * load by posting a bid, caching the reply and calling didCacheInterstitial, and presentAd starts
 * PopupAdActivity or VideoAdActivity for result. Callbacks from both listeners are appended in
 * order to events, so most tests assert the whole sequence of appear, disappear and video events.
 * Activities are then built from the started intents and driven by clicks, back presses and
 * WebViewClient and VideoView callbacks, while server.requests shows which win, click and tracking
 * URLs were fetched. Each test starts with the video cache emptied and media reporting a 30000 ms
 * duration.
 */
package com.tordetec.appsponsorsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Loopers.waitFor;

import testutil.Network;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import com.belriza.sdk.VoxelServer;
import com.tordetec.appsponsorsdk.video.VideoAdActivity;
import com.tordetec.appsponsorsdk.video.VideoCacheHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TordeTecTest {
	private TordeTecServer server;
	private Activity activity;
	/**
	 * Filled from listener callbacks that may run on other threads, and read by waitFor polls.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	private final PopupAd.PopupAdListener listener = new PopupAd.PopupAdListener() {
		public void willAppear() {
			events.add("appear");
		}

		public void willDisappear(DisappearReason reason) {
			events.add("disappear " + reason);
		}

		public void onRewardedAdFinished() {
			events.add("rewarded");
		}

		public void popoverDidFailToLoadWithError(Exception e) {
			events.add("failed " + e.getMessage());
		}

		public void didCacheInterstitial() {
			// The cached callback must come on the main looper; a call from another thread is
			// recorded differently, so waitFor("cached") would never see it.
			events.add(Looper.myLooper() == Looper.getMainLooper() ? "cached" : "cached off the main thread");
		}
	};

	private final PopupAd.IVideoAdListener videoListener = new PopupAd.IVideoAdListener() {
		public void onAdStartPlay() {
			events.add("video start");
		}

		public void onVideoAdsFinishPlaying() {
			events.add("video end");
		}

		public void onVideoAdsClick() {
			events.add("video click");
		}
	};

	@Before
	public void setUp() throws Exception {
		server = new TordeTecServer();
		Network.connectWifi();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		deleteVideoCache();
		// Every MediaPlayer source reports 30000 ms, which makes 15000 the half-way mark below.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void deleteVideoCache() {
		// Cache files live in tordetec_video under java.io.tmpdir; emptying it forces a fresh
		// download.
		File[] files = new File(System.getProperty("java.io.tmpdir"), "tordetec_video").listFiles();
		if (files != null)
			for (File file : files)
				file.delete();
	}

	private PopupAd loaded(String bidReply) throws Exception {
		return loaded(bidReply, new java.util.HashMap<String, Object>());
	}

	private PopupAd loaded(String bidReply, java.util.HashMap<String, Object> args) throws Exception {
		// Queued before load so the server has a reply when the bid arrives.
		server.bidReplies.add(bidReply);
		PopupAd ad = new PopupAd(activity, "zone-1", args);
		ad.setPopupAdListener(listener);
		ad.setVideoAdListener(videoListener);
		ad.load();
		// Blocks until the reply is cached and reported on the main thread.
		waitFor("cached ad", () -> events.contains("cached"));
		return ad;
	}

	private Intent presented(PopupAd ad) {
		ad.presentAd();
		// presentAd starts the activity for result from the test activity; the intent is taken
		// from that activity's queue.
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	@Test
	public void loadSendsTheBidAndCachesTheReplyThenPresentShowsThePopup() throws Exception {
		java.util.HashMap<String, Object> args = new java.util.HashMap<String, Object>();
		args.put("keywords", "poker,slots");
		PopupAd ad = loaded(server.staticAd(300, 250, "{}"), args);
		JSONObject bid = server.bids.get(0);
		// A PopupAd bids with zone_type "1", where RewardedAd uses "2"; vast is "1" here, and a
		// later fallback bid sends "0".
		assertEquals("zone-1", bid.getString("zid"));
		assertEquals("poker,slots", bid.getString("keywords"));
		assertEquals("1", bid.getString("zone_type"));
		assertEquals("1", bid.getString("vast"));
		assertEquals("1", bid.getString("sd"));
		assertTrue(ad.isReady());

		Intent intent = presented(ad);
		assertEquals(PopupAdActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(server.url("/img/frame.png"), intent.getStringExtra("custom_frame"));
		// adImageMap is static; two entries means the frame and the ad's image have both been
		// fetched.
		waitFor("frame and first image cached", () -> PopupAd.adImageMap.size() == 2);
		PopupAdActivity popup = Robolectric.buildActivity(PopupAdActivity.class, intent).setup().get();
		assertEquals(View.VISIBLE, popup.findViewById(256).getVisibility());
		assertNotNull(popup.findViewById(257));
		assertTrue(popup.findViewById(258) instanceof WebView);
		// A plain static ad's win URL gets sub4=0 appended; the voxel ad below gets sub4=3.
		waitFor("win ping", () -> server.requests("GET /win?id=1&sub4=0").size() == 1);

		popup.findViewById(259).performClick();
		assertTrue(popup.isFinishing());
		assertEquals("[cached, appear, disappear UserClosed]", events.toString());
		// After a close, the same ad can load again and sends a second bid.
		ad.load();
		waitFor("second bid", () -> server.bids.size() == 2);
	}

	@Test
	public void aClickFollowsTheRedirectsAndOpensTheFinalUrl() throws Exception {
		PopupAd ad = loaded(server.staticAd(300, 250, "{}"));
		PopupAdActivity popup = Robolectric.buildActivity(PopupAdActivity.class, presented(ad)).setup().get();
		WebView webView = (WebView) popup.findViewById(258);

		// Loading the landing page inside the popup counts as a click: the popup finishes, reports
		// UserClicked and starts a click-through popup with the click URL plus sub4=0.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, server.url("/landing"), null);

		assertTrue(popup.isFinishing());
		assertTrue(events.contains("disappear UserClicked"));
		Intent click = shadowOf(popup).getNextStartedActivity();
		assertEquals(server.url("/click?id=1&sub4=0"), click.getStringExtra("url"));
		PopupAdActivity clickThrough = Robolectric.buildActivity(PopupAdActivity.class, click).setup().get();
		// The click-through popup fetches the click URL, follows the 302 and opens the final URL
		// in a view intent, then finishes.
		waitFor("browser", () -> shadowOf(clickThrough).peekNextStartedActivity() != null);
		Intent browser = shadowOf(clickThrough).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(server.url("/final?from=click"), browser.getDataString());
		assertTrue(clickThrough.isFinishing());

		// With activity checking on, starting an intent no activity handles throws, so the market
		// link has nowhere to go and the popup must still close.
		shadowOf(activity.getApplication()).checkActivities(true);
		Intent store = new Intent(activity, PopupAdActivity.class).putExtra("url", "market://details?id=com.example.game");
		PopupAdActivity storeLink = Robolectric.buildActivity(PopupAdActivity.class, store).setup().get();
		waitFor("store link closed without a store", () -> storeLink.isFinishing());
	}

	private static String videoArgs(TordeTecServer server, String media, int duration) {
		// Builds external args that make the ad a video ad, with an end tracker and a 50% tracker;
		// vast_cpv 0.02 later shows up as _rev on the win URL.
		return "{\"vast_media_file\":\"" + server.url(media) + "\",\"vast_duration\":" + duration
				+ ",\"vast_cpv\":\"0.02\",\"vast_track_url_end\":\"" + server.url("/track/end?x=1") + "\""
				+ ",\"vast_track_url_videoStateTrack50\":\"" + server.url("/track/half?x=1") + "\"}";
	}

	private static MediaPlayer prepared() throws Exception {
		// Any source works, since the provider set in setUp answers for all of them with 30000 ms.
		MediaPlayer player = new MediaPlayer();
		player.setDataSource("video");
		player.prepare();
		return player;
	}

	@Test
	public void aVideoAdPlaysFromTheCacheAndFiresItsTrackers() throws Exception {
		PopupAd ad = loaded(server.staticAd(300, 250, videoArgs(server, "/video.mp4", 30)));
		// The video is downloaded once during load, before the ad is presented.
		assertEquals(1, server.requests("GET /video.mp4").size());

		Intent intent = presented(ad);
		assertEquals(VideoAdActivity.class.getName(), intent.getComponent().getClassName());
		VideoAdActivity video = Robolectric.buildActivity(VideoAdActivity.class, intent).setup().get();
		final VideoView videoView = (VideoView) video.findViewById(17);
		waitFor("playing from the cache", () -> shadowOf(videoView).getVideoURIString() != null);
		// A file: URI shows playback uses the cached copy, not the server URL.
		assertTrue(shadowOf(videoView).getVideoURIString().startsWith("file:"));
		MediaPlayer player = prepared();
		shadowOf(videoView).getOnPreparedListener().onPrepared(player);
		// 15000 of 30000 ms is the 50% point, so the half tracker must fire.
		player.seekTo(15000);
		waitFor("half-way tracker", () -> server.requests("GET /track/half").size() == 1);
		shadowOf(videoView).getOnCompletionListener().onCompletion(player);
		long now = SystemClock.uptimeMillis();
		// A tap after completion counts as a video click and closes the ad with UserClicked.
		videoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		videoView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));

		assertEquals("[cached, appear, video start, video end, video click, disappear UserClicked]", events.toString());
		// The video win URL carries _rev=0.02 from vast_cpv, and the click-through carries _cpv=1.
		waitFor("win and end trackers", () -> server.requests("GET /win?id=1&_rev=0.02").size() == 1
				&& server.requests("GET /track/end?x=1").size() == 1);
		waitFor("click-through", () -> server.requests("GET /click?id=1&_cpv=1").size() == 1);
	}

	@Test
	public void aPlayerErrorLetsTheUserLeaveAndTheClosedAdStopsTicking() throws Exception {
		PopupAd ad = loaded(server.staticAd(300, 250, videoArgs(server, "/video.mp4", 30)));
		ActivityController<VideoAdActivity> controller = Robolectric.buildActivity(VideoAdActivity.class, presented(ad)).setup();
		VideoAdActivity video = controller.get();
		final VideoView videoView = (VideoView) video.findViewById(17);
		waitFor("playing", () -> shadowOf(videoView).getOnPreparedListener() != null);
		MediaPlayer player = prepared();
		shadowOf(videoView).getOnPreparedListener().onPrepared(player);
		// A player error after prepare must show the close button so the user can leave.
		shadowOf(videoView).getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

		View close = ReflectionHelpers.getField(video, "mCloseBtn");
		assertEquals(View.VISIBLE, close.getVisibility());
		close.performClick();
		assertTrue(video.isFinishing());
		controller.pause().stop().destroy();
		Handler handler = ReflectionHelpers.getField(video, "mHandler");
		// After destroy the position-update runnable must no longer be queued on the handler, or
		// the closed ad would keep ticking.
		assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(video, "mUpdateCurrentPosition")));
	}

	@Test
	public void aRewardedAdReportsTheFinishedReward() throws Exception {
		server.bidReplies.add(server.staticAd(300, 250, videoArgs(server, "/video.mp4", 30)));
		RewardedAd ad = new RewardedAd(activity, "zone-2", "player-9");
		ad.setPopupAdListener(listener);
		ad.load();
		waitFor("cached", () -> ad.isReady());
		// A rewarded ad bids with zone_type "2" and sends the player id as pub_uid.
		assertEquals("2", server.bids.get(0).getString("zone_type"));
		assertEquals("player-9", server.bids.get(0).getString("pub_uid"));

		ad.presentAd();
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertTrue(intent.getBooleanExtra("is_rewarded_ad", false));
		VideoAdActivity video = Robolectric.buildActivity(VideoAdActivity.class, intent).setup().get();
		final VideoView videoView = (VideoView) video.findViewById(17);
		waitFor("playing", () -> shadowOf(videoView).getOnCompletionListener() != null);
		shadowOf(videoView).getOnCompletionListener().onCompletion(prepared());

		assertTrue(events.contains("rewarded"));
		// A finished rewarded video reports status 100.
		assertEquals(100, ad.rewardedAdStatus());
	}

	@Test
	public void aVideoThatCannotPlayFallsBackToTheStaticAd() throws Exception {
		PopupAd ad = loaded(server.staticAd(300, 250, videoArgs(server, "/video.mp4", 30)));
		Intent intent = presented(ad);
		// With vast_duration forced to 0, VideoAdActivity starts the static PopupAdActivity
		// instead of playing.
		intent.putExtra("vast_duration", 0);

		Robolectric.buildActivity(VideoAdActivity.class, intent).setup();
		assertEquals(PopupAdActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// resetState lets the same PopupAd load again; this load reuses the video reply, since the
		// last queued reply repeats.
		ad.resetState();
		events.clear();
		ad.load();
		waitFor("video cached again", () -> events.contains("cached"));
		// Queued now so the fallback bid, the third, gets this static reply: min(3, 2) - 1 picks
		// index 1.
		server.bidReplies.add(server.staticAd(300, 250, "{}"));
		Intent video = presented(ad);
		// Emptying the cache after presenting sends the video activity down its no-cache path: it
		// bids again with vast "0" and starts the static popup.
		deleteVideoCache();
		VideoAdActivity streaming = Robolectric.buildActivity(VideoAdActivity.class, video).setup().get();

		waitFor("static ad", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		assertEquals("0", server.bids.get(server.bids.size() - 1).getString("vast"));
		assertTrue(streaming.isFinishing());
		assertEquals(PopupAdActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void theVoxelInterstitialRunsInsideThePopup() throws Exception {
		VoxelServer voxel = VoxelServer.connected();
		try {
			// Campaign 42 with a duration of 1 matches the campaign id in the ad's external args,
			// so the session ends quickly.
			voxel.addCampaign(42, "\"duration\":1,");
			PopupAd ad = loaded(server.staticAd(300, 250, "{\"VXLClientConnectionOptionCampaignId\":42,"
					+ "\"VXLInterstitialEnabled\":1,\"voxel_track_url\":\"" + server.url("/voxel/end") + "\"}"));
			assertTrue(ad.isReady());

			PopupAdActivity popup = Robolectric.buildActivity(PopupAdActivity.class, presented(ad)).setup().get();

			waitFor("closed after the session", () -> popup.isFinishing());
			waitFor("install request", () -> events.contains("disappear UserClicked"));
			// The voxel session closes with UserClosed, then an install request reports
			// UserClicked; this ad's win URL carries sub4=3.
			assertEquals("[cached, appear, disappear UserClosed, disappear UserClicked]", events.toString());
			assertEquals(1, server.requests("GET /win?id=1&sub4=3").size());
			waitFor("voxel end tracker", () -> server.requests("GET /voxel/end").size() == 1);
			assertEquals(server.url("/click?id=1&sub4=3"), shadowOf(popup).getNextStartedActivity().getStringExtra("url"));
		} finally {
			voxel.stop();
		}
	}

	@Test
	public void trackerSendsEventsAndLogsTheFirstInstallOnce() throws Exception {
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("level", "7");

		Tracker.logEvent(activity, "level_up", "user-1", parameters);
		// The second first-install call must send nothing; the 200 ms sleep below gives a
		// duplicate time to show up.
		Tracker.logOnFirstInstall(activity, "install");
		Tracker.logOnFirstInstall(activity, "install");

		waitFor("event", () -> server.requests("GET /level_up?").size() == 1);
		// Custom parameters follow the user id, which is sent as _uh_.
		assertTrue(server.requests("GET /level_up?").get(0).endsWith("&_uh_=user-1&level=7"));
		waitFor("install", () -> server.requests("GET /install?").size() == 1);
		Thread.sleep(200);
		assertEquals(1, server.requests("GET /install?").size());
	}

	@Test
	public void sessionDepthCountsAdsShownWithinTwentyMinutes() {
		AdManager manager = new AdManager(activity);
		// Counts per zone: the first show gives 1, the second 2.
		assertEquals(1, manager.increaseSessionDepthCount("zone-3"));
		assertEquals(2, manager.increaseSessionDepthCount("zone-3"));

		// The stored value is "seconds,count"; a stamp 21 minutes old is outside the 20-minute
		// window, so the count restarts at 1 instead of 6.
		long stale = System.currentTimeMillis() / 1000L - 21 * 60;
		activity.getSharedPreferences("PrefTordeTecSDKData", Activity.MODE_PRIVATE).edit().putString("zone-3", stale + ",5").commit();
		assertEquals(1, manager.increaseSessionDepthCount("zone-3"));
	}

	@Test
	public void aLandscapeAdWithoutExternalArgsForcesLandscapeAndBackClosesIt() throws Exception {
		String reply = server.staticAd(400, 200, "{}");
		// Cuts the reply before external_args and closes the JSON, so the ad has no external args.
		PopupAd ad = loaded(reply.substring(0, reply.indexOf(",\"external_args\"")) + "}");

		Intent intent = presented(ad);
		PopupAdActivity popup = Robolectric.buildActivity(PopupAdActivity.class, intent).setup().get();

		// 400 wide by 200 high is wider than tall, so the popup forces landscape.
		assertTrue(intent.getBooleanExtra("force_rotate", false));
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, intent.getIntExtra("orientation", -1));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, popup.getRequestedOrientation());
		popup.onBackPressed();
		assertEquals("[cached, appear, disappear UserClosed]", events.toString());
		ad.load();
		waitFor("next bid", () -> server.bids.size() == 2);
	}

	@Test
	public void theHtmlPopupReportsItsCloseWhenVoxelDoesNotShowIt() throws Exception {
		// The args name a voxel campaign but don't enable the interstitial, so the HTML popup
		// shows and reports its own close.
		PopupAd ad = loaded(server.staticAd(300, 250, "{\"VXLClientConnectionOptionCampaignId\":42}"));
		PopupAdActivity popup = Robolectric.buildActivity(PopupAdActivity.class, presented(ad)).setup().get();
		popup.onBackPressed();
		assertEquals("[cached, appear, disappear UserClosed]", events.toString());

		// A popup recreated in a new process: no external args, and a controller not made yet.
		Intent restored = new Intent(activity, PopupAdActivity.class).putExtra("html", "<p>ad</p>").putExtra("controller_id", 1000);
		// controller_id 1000 names no controller made in this process; back must still finish the
		// popup.
		PopupAdActivity again = Robolectric.buildActivity(PopupAdActivity.class, restored).setup().get();
		again.onBackPressed();
		assertTrue(again.isFinishing());
	}

	@Test
	public void videoCacheAnswersHitsMissesAndErrors() throws Exception {
		final List<String> answers = Collections.synchronizedList(new ArrayList<String>());
		VideoCacheHelper.IVideoCacheHelperListener cacheListener = new VideoCacheHelper.IVideoCacheHelperListener() {
			public void onFileReadyToPlay(Uri uri) {
				answers.add("play " + uri.getScheme());
			}

			public void onFileReady() {
				answers.add("ready");
			}

			public void onNoCacheFileFound() {
				answers.add("none");
			}

			public void onCacheError(int errorCode) {
				answers.add("error " + errorCode);
			}
		};
		String url = server.url("/video.mp4");

		// Lookup without download finds nothing; with download the file arrives and reports ready
		// then play; a later lookup hits the cache with the same two answers; a 404 download
		// reports ERROR_DOWNLOAD.
		new VideoCacheHelper(url, cacheListener, false);
		waitFor("miss", () -> answers.size() == 1);
		new VideoCacheHelper(url, cacheListener, true);
		waitFor("download", () -> answers.size() == 3);
		new VideoCacheHelper(url, cacheListener, false, false);
		waitFor("hit", () -> answers.size() == 5);
		new VideoCacheHelper(server.url("/missing.mp4"), cacheListener, true);
		waitFor("error", () -> answers.size() == 6);

		assertEquals("[none, ready, play file, ready, play file, error " + VideoCacheHelper.ERROR_DOWNLOAD + "]", answers.toString());
		// One GET for the video proves the hit was served from the cached file.
		assertEquals(1, server.requests("GET /video.mp4").size());
		assertFalse(new File(System.getProperty("java.io.tmpdir"), "tordetec_video").list().length == 0);
	}
}

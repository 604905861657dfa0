/*
 * Holds fixed string keys, grouped as general, tracking URL, video and VAST settings, plus one
 * integer result code. Code that implements or refers to AdActivityProperties uses these
 * constants. Changing a value breaks any writer and reader that still use the old string.
 */
package com.tordetec.appsponsorsdk;

/**
 * Fields declared in a Java interface are implicitly public, static and final, so any class that
 * implements it can use these names unqualified.
 */
public interface AdActivityProperties {
	public final static String EXTRA_HTML = "html";
	public final static String EXTRA_IS_TEST = "is_test";
	public final static String EXTRA_WIDTH = "width";
	public final static String EXTRA_HEIGHT = "height";
	public final static String EXTRA_CUSTOM_FRAME = "custom_frame";
	public final static String EXTRA_CONTROLLER_ID = "controller_id";
	public final static String EXTRA_ROTATION = "rotation";
	public final static String EXTRA_FORCE_ROTATE = "force_rotate";
	public final static String EXTRA_ORIENTATION = "orientation";
	public final static String EXTRA_EXTERNAL_ARGS = "external_args";
	public final static String EXTRA_IS_REWARDED_AD = "is_rewarded_ad";
	public final static String EXTRA_IS_FULL_SCREEN = "is_full_screen";
	
	// track urls
	public final static String EXTRA_TRACK_URLS = "track_urls";
	public final static String EXTRA_CLICK_URL = "click_url";
	public final static String EXTRA_TRACK_END_URL = "track_end_url";
	public final static String EXTRA_WIN_URL = "win_url";
	
	// video ad
	public final static String EXTRA_REQUIRE_VIDEO_CACHE = "require_video_cache";
	public final static String EXTRA_PLAY_STATIC_AD_AFTER_VIDEO = "play_static_ad_after_video";
	public final static String EXTRA_VIDEO_LATENCY_CHECK_OKAY = "video_latency_check_okay";
	
	// vast video related
	public final static String EXTRA_VAST_DURATION = "vast_duration";
	public final static String EXTRA_VAST_CPV = "vast_cpv";
	public final static String EXTRA_VAST_MEDIA_FILE = "vast_media_file";
	public final static String EXTRA_DEFER_CLICK = "vast_defer_click";
	public final static String EXTRA_NOT_SKIPPABLE = "vast_not_skippable";
	
	/**
	 * Code that compares against this constant must use the constant rather than the literal 3, so
	 * both sides stay in step.
	 */
	public final static int RESULT_AD_FINISHED = 3;
}

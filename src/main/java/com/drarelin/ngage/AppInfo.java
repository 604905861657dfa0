package com.drarelin.ngage;

/**
 * Data structure holding the data presented in a widget.
 */
public final class AppInfo {
	
	/**
	 * Count.
	 */
	int count;
	
	/**
	 * Width of widget.
	 */
	int width;
	
	/**
	 * Height of widget.
	 */
	int height;

	/**
	 * Widgets locale.
	 */	
	String locale;
	
	/**
	 * Widget view style.
	 */
	String type;
	
	/**
	 * Main text.
	 */
	String title;
	
	/**
	 * Main subtext.
	 */
	String subtitle;
	
	/**
	 * Optional long text.
	 */
	String body;

	/**
	 * Token.
	 */
	String token;
	
	/**
	 * Optional url for image used in some view templates.
	 */
	String imageUrl;
	
	/**
	 * Url called when clicked.
	 */
	String clickUrl;
	
	/**
	 * Impression tracking callback string.
	 */
	String trackUrl;
	
	/**
	 * App name, icon url and the app's id and account on the server.
	 */
	String appName;
	String iconUrl;
	int appId;
	int accountId;

	/**
	 * Package name, store platform and store link used to open or install the app.
	 */
	String packageName;
	String store;
	String link;
	String appOpenUrl;

	/**
	 * Currency name shown for the app.
	 */
	String label;

	/**
	 * Like the other fields, these are written directly by package code. Nothing checks or
	 * defaults them, so the strings stay null and the ints 0 until assigned.
	 */
	String prestitial;
	String interstitialImageUrl;
	int campaignId;

	/**
	 * Actions.
	 */
	ActionInfo[] actions;
	
	/**
	 * Creates data structure for holding currently presented data.
	 * @param itemCount Number of actions.
	 */
	public AppInfo(final int itemCount) {
		// Every slot starts null. A negative itemCount throws NegativeArraySizeException.
		actions = new ActionInfo[itemCount];
	}
}

package com.drarelin.ngage;

/**
 * Data structure holding the data presented in a widget.
 */
public final class AppInfo2 {
	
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
	 * Actions.
	 */
	ActionInfo[] items;
	
	/**
	 * Creates data structure for holding currently presented data.
	 * @param itemCount Number of actions.
	 */
	public AppInfo2(final int itemCount) {
		// Every slot starts null. A negative itemCount throws NegativeArraySizeException.
		items = new ActionInfo[itemCount];
	}
}

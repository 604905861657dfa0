package com.drarelin.ngage;

/**
 * Data for a single action.
 */
public final class ActionInfo {

	/**
	 * Name of action.
	 */
	String name;

	/**
	 * Label of action.
	 */
	String label;

	/**
	 * Icon image name.
	 */
	String iconName;

	/**
	 * Short text.
	 */
	String tag;

	/**
	 * Action specific url.
	 */
	String url;

	/**
	 * Priority ordering.
	 */
	int priority;

	/**
	 * Action type.
	 */
	int type;

	/**
	 * Action flags.
	 */
	int flags;
	
	/**
	 * Image width.
	 */
	int width;
	
	/**
	 * Image height.
	 */
	int height;

	/**
	 * Space between icon images.
	 */	
	int padding;
	
	/**
	 * Space between icon borders and view edges.
	 */	
	int margin;
	
	/**
	 * Position of first icon.
	 */
	int x;
	
	/**
	 * Position of first icon.
	 */
	int y;
	
	/**
	 * Popup duration.
	 */
	int duration;
	
	/**
	 * Show delay.
	 */	
	int delay;

	/**
	 * Button label, description and icon of the action.
	 */
	String title;
	String description;
	String iconUrl;

	/**
	 * 1 while the action is active, and 1 in completed once it is done.
	 */
	int status;
	int completed;

	/**
	 * Progress towards the goal count.
	 */
	int goal;
	int progress;

	/**
	 * Server ids reported with a tap.
	 */
	int actionId;
	int supersetId;
	int achievementSetActionId;
	int actionTypeId;
	int advertiserAppId;
	int tierId;
	int campaignId;

	String usdAmount;

	/**
	 * Direct link of the action, empty for none.
	 */
	String link;
}

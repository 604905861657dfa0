/*
 * Copies the id, display name and avatar URL out of a channel profile into final fields when it is
 * built, so later reassignments on that profile object do not show here.
 */
package com.torsanex;

/**
 * A Yahoo user: id, display name and avatar URL.
 */
public class YahooProfile {
	private final String userId;
	private final String displayName;
	private final String avatarUrl;

	YahooProfile(TorsaNexChannelGenerated.SocialProfile profile) {
		this.userId = profile.UserId;
		this.displayName = profile.DisplayName;
		this.avatarUrl = profile.AvatarUrl;
	}

	public String getUserId() {
		return userId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}
}

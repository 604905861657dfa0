package com.torsanex;

/**
 * Holds the signed-in user's profile from the last Yahoo refresh.
 */
public class YahooProfiles {
	private YahooProfile myProfile;

	/**
	 * @throws TorsaNexError if Yahoo has not been loaded yet
	 */
	public YahooProfile getMyProfile() throws TorsaNexError {
		if (myProfile == null)
			throw new TorsaNexError(ErrorCode.YahooNotLoaded, "Cannot access profile before Yahoo has loaded. Please call client.Yahoo.Refresh() first.");
		return myProfile;
	}

	void refreshed(TorsaNexChannelGenerated.SocialRefreshOutput content) {
		// A refresh with no profile clears the old one, so getMyProfile throws again instead of
		// returning the previous user's data.
		myProfile = content.MyProfile == null ? null : new YahooProfile(content.MyProfile);
	}
}

/*
 * Holds a profile holder and a relations object that both read from one channel. refresh asks the
 * channel for a social refresh and, on success, passes the same result to profiles and then to
 * relations before it notifies the caller.
 */
package com.torsanex;

/**
 * The signed-in user's Yahoo profile and relations, loaded by refresh.
 */
public class Yahoo {
	private final TorsaNexChannelGenerated channel;

	public final YahooProfiles profiles = new YahooProfiles();
	public final YahooRelations relations;

	Yahoo(TorsaNexChannelGenerated channel) {
		this.channel = channel;
		this.relations = new YahooRelations(channel, this);
	}

	/**
	 * Reloads the profile, friends and blocked users.
	 */
	public void refresh(final Callback<Void> callback) {
		channel.socialRefresh(new Callback<TorsaNexChannelGenerated.SocialRefreshOutput>() {
			@Override
			public void onSuccess(TorsaNexChannelGenerated.SocialRefreshOutput result) {
				profiles.refreshed(result);
				relations.refreshed(result);
				// The callback is optional: with null, the refresh still runs and updates both
				// holders, but nobody hears of success or failure.
				if (callback != null) callback.onSuccess(null);
			}

			@Override
			public void onError(TorsaNexError error) {
				if (callback != null) callback.onError(error);
			}
		});
	}
}

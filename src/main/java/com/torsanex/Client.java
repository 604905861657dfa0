package com.torsanex;

/**
 * A signed-in connection to the game-services server.
 */
public class Client {
	private final TorsaNexChannelGenerated channel;
	private final String gameId;
	private final String connectUserId;
	private final boolean showBranding;
	private final String gameFSRedirectMap;

	public final Yahoo yahoo;
	public final PlayerInsight playerInsight;
	public final Achievements achievements;

	Client(TorsaNexChannelGenerated channel, String gameId, String connectUserId, boolean showBranding, String gameFSRedirectMap, TorsaNexChannelGenerated.PlayerInsightState playerInsightState) {
		this.channel = channel;
		this.gameId = gameId;
		this.connectUserId = connectUserId;
		this.showBranding = showBranding;
		this.gameFSRedirectMap = gameFSRedirectMap;
		this.yahoo = new Yahoo(channel);
		this.playerInsight = new PlayerInsight(channel, playerInsightState);
		this.achievements = new Achievements(channel);
	}

	/**
	 * The id of the signed-in user.
	 */
	public String getConnectUserId() {
		return connectUserId;
	}

	/**
	 * Drops the session token and the stored Yahoo sign-in cookies, so the next automatic Yahoo
	 * sign-in asks the user again.
	 */
	public void logout() {
		channel.setToken(null);
		WebViewWrapper.clearCookies("torsanex.yahoo.com");
	}
}

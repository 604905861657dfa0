package com.torsanex;

import java.util.ArrayList;
import java.util.Arrays;

/**
 *  PlayerInsight is used to retrieve and update information about players.
 */
public class PlayerInsight {
	/**
	 * The state is replaced wholesale by refresh and setSegments. Readers see the last state
	 * received.
	 */
	private TorsaNexChannelGenerated channel;
	private TorsaNexChannelGenerated.PlayerInsightState state;

	PlayerInsight(TorsaNexChannelGenerated channel, TorsaNexChannelGenerated.PlayerInsightState state) {
		this.channel = channel;
		this.state = state;
	}

	/**
	 * Returns the number of players currently online.
	 * @return The number of players currently online
	 */
	public int getPlayersOnline() throws TorsaNexError {
		// -1 marks that the connection lacks the read right, rather than a real count.
		if (state.PlayersOnline == -1)
			throw new TorsaNexError(ErrorCode.AccessDenied, "The current connection does not have the rights required to read the playersonline variable.");
		return state.PlayersOnline;
	}

	/**
	 * Refresh the PlayerInsight object.
	 */
	public void refresh(final Callback<Void> callback) {
		channel.playerInsightRefresh(new Callback<TorsaNexChannelGenerated.PlayerInsightRefreshOutput>() {
			@Override
			public void onSuccess(TorsaNexChannelGenerated.PlayerInsightRefreshOutput r) {
				state = r.State;
				// Callback is required here; a null callback throws on completion.
				callback.onSuccess(null);
			}

			@Override
			public void onError(TorsaNexError error) {
				callback.onError(error);
			}
		});
	}

	/**
	 * Returns the assigned segment from a specific segment group.
	 * @param segmentGroup Group id to return segment from
	 * @return The fetched segment or null if the player hasn't been assigned to this group.
	 */
	 public String getSegment(String segmentGroup) {
		 // With null segments, every group reads as unassigned. The first matching key wins.
		 if (state.Segments != null) {
			 for(TorsaNexChannelGenerated.KeyValuePair kv : state.Segments) {
				 if (kv.Key.equals(segmentGroup)) {
					 return kv.Value;
				 }
			 }
		 }
		 return null;
	 }

	 /**
	  * Modifies the loaded segments.
	  * @param playerInsightSegments	Optional segments for Player Insight.
	  * @param callback A method to call when the segments were updated.
	  */
	 public void setSegments(String[] playerInsightSegments, final Callback<Void> callback) {
		 channel.playerInsightSetSegments(getSegments(playerInsightSegments), new Callback<TorsaNexChannelGenerated.PlayerInsightSetSegmentsOutput>() {
			 @Override
			 public void onSuccess(TorsaNexChannelGenerated.PlayerInsightSetSegmentsOutput r) {
				 state = r.State;
				 callback.onSuccess(null);
			 }

			 @Override
			 public void onError(TorsaNexError error) {
				 callback.onError(error);
			 }
		 });
	 }

	 /**
	  * Null stays null so the request can omit segments, and any array is copied into a mutable
	  * list.
	  */
	 static ArrayList<String> getSegments(String[] playerInsightSegments) {
		 return (playerInsightSegments != null) ? new ArrayList<String>(Arrays.asList(playerInsightSegments)) : null;
	 }

	 /**
	  * Track a currency purchase.
	  * @param currency	The currency used for the purchase.
	  * @param amount	The amount spent.
	  * @param callback A method to call when the payment was tracked.
	  */
	 public void trackExternalPayment(String currency, int amount, final Callback<Void> callback) {
		 channel.playerInsightTrackExternalPayment(currency, amount, new Callback<TorsaNexChannelGenerated.PlayerInsightTrackExternalPaymentOutput>() {
			 @Override
			 public void onSuccess(TorsaNexChannelGenerated.PlayerInsightTrackExternalPaymentOutput r) {
				 callback.onSuccess(null);
			 }

			 @Override
			 public void onError(TorsaNexError error) {
				 callback.onError(error);
			 }
		 });
	 }

	 /**
	  * Tracks an event.
	  * @param eventType	The type of event to track.
	  * @param value The event value.
	  * @param callback A method to call when the event was tracked.
	  */
	 public void trackEvent(final String eventType, final int value, final Callback<Void> callback) {
		 ArrayList<TorsaNexChannelGenerated.PlayerInsightEvent> events = new ArrayList<TorsaNexChannelGenerated.PlayerInsightEvent>();
		 // Double-brace initialization creates an anonymous subclass holding the captured values.
		 // A single event is sent through the batch call.
		 events.add(new TorsaNexChannelGenerated.PlayerInsightEvent() {{
			 EventType = eventType;
			 Value = value;
		 }});
		 channel.playerInsightTrackEvents(events, new Callback<TorsaNexChannelGenerated.PlayerInsightTrackEventsOutput>() {
			 @Override
			 public void onSuccess(TorsaNexChannelGenerated.PlayerInsightTrackEventsOutput r) {
				 callback.onSuccess(null);
			 }

			 @Override
			 public void onError(TorsaNexError error) {
				 callback.onError(error);
			 }
		 });
	 }

	 /**
	  * Tracks that a user was invited by another user.
	  * @param invitingUserId	The user id of the user who invited the player.
	  * @param invitationChannel 	The channel used for invitation
	  * @param callback A method to call when the invitation was tracked.
	  */
	 public void trackInvitedBy(String invitingUserId, String invitationChannel, final Callback<Void> callback) {
		 this.channel.playerInsightTrackInvitedBy(invitingUserId, invitationChannel, new Callback<TorsaNexChannelGenerated.PlayerInsightTrackInvitedByOutput>() {
			 @Override
			 public void onSuccess(TorsaNexChannelGenerated.PlayerInsightTrackInvitedByOutput r) {
				 callback.onSuccess(null);
			 }

			 @Override
			 public void onError(TorsaNexError error) {
				 callback.onError(error);
			 }
		 });
	 }

	 /**
	  * Keeps the current Player Insight session alive.
	  * @param callback A method to call when the call completed.
	  */
	 public void sessionKeepAlive(final Callback<Void> callback) {
		 channel.playerInsightSessionKeepAlive(new Callback<TorsaNexChannelGenerated.PlayerInsightSessionKeepAliveOutput>() {
			 @Override
			public void onSuccess(TorsaNexChannelGenerated.PlayerInsightSessionKeepAliveOutput result) {
				 callback.onSuccess(null);
			}

			 @Override
			public void onError(TorsaNexError error) {
				callback.onError(error);
			 }
		 });
	 }
}

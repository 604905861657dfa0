package com.torsanex;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the friend list and blocked-user set from the last refresh. All three fields stay null
 * until refreshed has run at least once.
 */
public class YahooRelations
{
	private final TorsaNexChannelGenerated channel;
	private final Yahoo yahoo;

	private Map<String, Boolean> friendLookup;
	private Map<String, Boolean> blockedLookup;
	private YahooProfile[] friends;
	
	
	YahooRelations(TorsaNexChannelGenerated channel, Yahoo yahoo)
	{
		this.channel = channel;
		this.yahoo = yahoo;
	}

	
	/**
	 * Gets all the friends
	 * @throws TorsaNexError if Yahoo has not been loaded yet
	 */
	public YahooProfile[] getFriends() throws TorsaNexError
	{
		// Null means refreshed has never run. A refresh with no friends gives an empty array, not
		// null.
		if (this.friends == null)
			throw new TorsaNexError(ErrorCode.YahooNotLoaded, "Cannot access profile before Yahoo has loaded. Please call client.Yahoo.Refresh() first.");
		
		return this.friends;
	}
	
	
	/**
	 * Checks if the user with the specified id is a friend
	 * @param userId Id of the user to check friendship for
	 * @throws TorsaNexError if Yahoo has not been loaded yet
	 */
	public boolean isFriend(String userId) throws TorsaNexError
	{
		if (this.friendLookup == null)
			throw new TorsaNexError(ErrorCode.YahooNotLoaded, "Cannot access friends before Yahoo has loaded. Please call client.Yahoo.Refresh() first.");
		
		// Only the keys matter; every stored value is true.
		return this.friendLookup.containsKey(userId);
	}
	
	
	/**
	 * Checks if the user with the specified id is blocked
	 * @param userId Id of the user to check blocked for
	 * @throws TorsaNexError if Yahoo has not been loaded yet
	 */
	public boolean isBlocked(String userId) throws TorsaNexError
	{
		if (this.blockedLookup == null)
			throw new TorsaNexError(ErrorCode.YahooNotLoaded, "Cannot access blocked users before Yahoo has loaded. Please call client.Yahoo.Refresh() first.");
		
		return this.blockedLookup.containsKey(userId);
	}	
	
	
	/**
	 * Opens a dialog to request friendship with the user with the specified id
	 * @param from The activity from which the dialog should be created
	 * @param userId Id of the user to request friendship with
	 * @param closedCallback Called when the dialog has been closed
	 */
	public void showRequestFriendshipDialog(Activity from, String userId, final Callback<Void> closedCallback)
	{
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("userId", userId);
		
		// The closed callback gets success whatever the dialog returned. Friend data is not
		// reloaded here.
		WebViewDialogBox.show(from, "requestfriendship", data, channel.getToken(), new Callback<Map<String, String>>() {			
			@Override
			public void onSuccess(Map<String, String> output) 
			{
				if (closedCallback != null)
					closedCallback.onSuccess(null);
			}
			
			@Override
			public void onError(TorsaNexError error) {
				if (closedCallback != null)
					closedCallback.onError(error);
			}
		});
	}
	
	
	/**
	 * Opens a dialog to ask if the user would like to block the specified user id
	 * @param from The activity from which the dialog should be created
	 * @param userId The user that should be blocked
	 * @param closedCallback Called when the dialog has been closed
	 */
	public void showRequestBlockUserDialog(Activity from, String userId, final Callback<Void> closedCallback)
	{
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("userId", userId);
		
		// On success a full yahoo refresh runs before closedCallback fires, so isBlocked already
		// reflects the change when it does. A refresh failure reaches the caller as the dialog's
		// error.
		WebViewDialogBox.show(from, "requestblockuser", data, channel.getToken(), new Callback<Map<String, String>>() {			
			@Override
			public void onSuccess(Map<String, String> output) 
			{
				//Refresh
				yahoo.refresh(new Callback<Void>() {
					@Override public void onSuccess(Void output) {
						if (closedCallback != null)
							closedCallback.onSuccess(null);
					}
					
					@Override public void onError(TorsaNexError error) {
						if (closedCallback != null)
							closedCallback.onError(error);
					}
				});
			}
			
			@Override
			public void onError(TorsaNexError error) {
				if (closedCallback != null)
					closedCallback.onError(error);
			}
		});
	}
	
	
	/**
	 * Opens a dialog to manage friendships
	 * @param from The activity from which the dialog should be created
	 * @param closedCallback Called when the dialog has been closed
	 */
	public void showFriendsManager(Activity from, final Callback<Void> closedCallback)
	{
		HashMap<String, String> data = new HashMap<String, String>();
		
		WebViewDialogBox.show(from, "friendsmanager", data, channel.getToken(), new Callback<Map<String, String>>() {			
			@Override
			public void onSuccess(Map<String, String> output) 
			{
				// Reload only when the dialog output contains an "updated" key. Otherwise the
				// callback fires without a refresh.
				if (output.containsKey("updated"))
				{
					//Refresh
					yahoo.refresh(new Callback<Void>() {
						@Override public void onSuccess(Void output) {
							if (closedCallback != null)
								closedCallback.onSuccess(null);							
						}
						
						@Override public void onError(TorsaNexError error) {
							if (closedCallback != null)
								closedCallback.onError(error);	
						}
					});					
				}
				else
				{
					if (closedCallback != null)
						closedCallback.onSuccess(null);	
				}
			}
			
			@Override
			public void onError(TorsaNexError error) {
				if (closedCallback != null)
					closedCallback.onError(error);
			}
		});
	}
	
	
	/**
	 * Opens a dialog to manage blocked users
	 * @param from The activity from which the dialog should be created
	 * @param closedCallback Called when the dialog has been closed
	 */
	public void showBlockedUsersManager(Activity from, final Callback<Void> closedCallback)
	{
		HashMap<String, String> data = new HashMap<String, String>();
		
		WebViewDialogBox.show(from, "blockedusersmanager", data, channel.getToken(), new Callback<Map<String, String>>() {			
			@Override
			public void onSuccess(Map<String, String> output) 
			{
				// Same rule as the friends manager: only an "updated" key triggers a refresh.
				if (output.containsKey("updated"))
				{
					//Refresh
					yahoo.refresh(new Callback<Void>() {
						@Override public void onSuccess(Void output) {
							if (closedCallback != null)
								closedCallback.onSuccess(null);
						}
						
						@Override public void onError(TorsaNexError error) {
							if (closedCallback != null)
								closedCallback.onError(error);						}
					});					
				}
				else
				{
					if (closedCallback != null)
						closedCallback.onSuccess(null);
				}
			}
			
			@Override
			public void onError(TorsaNexError error) {
				if (closedCallback != null)
					closedCallback.onError(error);
			}
		});
	}	
	
	
	/**
	 * Rebuilds all three lookups from a refresh result. A null Friends or Blocked list yields an
	 * empty collection, so after this call the getters never throw YahooNotLoaded.
	 */
	void refreshed(TorsaNexChannelGenerated.SocialRefreshOutput content)
	{
		int len = content.Friends == null ? 0 : content.Friends.size();		
		friends = new YahooProfile[len];
		
		for (int i = 0; i < len; i++)
			friends[i] = new YahooProfile(content.Friends.get(i));

		// Filled in a fresh map and assigned only once complete. Duplicate user ids collapse to
		// one key.
		HashMap<String, Boolean> newFriendLookup = new HashMap<String, Boolean>();
		for (YahooProfile p : this.friends)
			newFriendLookup.put(p.getUserId(), true);
		this.friendLookup = newFriendLookup;
		
		// A null Blocked list leaves this set empty, so isBlocked returns false for every id.
		HashMap<String, Boolean> newBlockedLookup = new HashMap<String, Boolean>();
		if (content.Blocked != null)
		{
			for (String b : content.Blocked)
				newBlockedLookup.put(b, true);
		}
		this.blockedLookup = newBlockedLookup;
	}
}

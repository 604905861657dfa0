package com.torsanex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Achievements
{
	/**
	 * Null until the first refresh. getMyAchievements throws while it is null.
	 */
	private Achievement[] myAchievements;
	private AchievementCompletedEventHandler onComplete;
	private String version = null;
	
	private TorsaNexChannelGenerated channel;
	
	Achievements(TorsaNexChannelGenerated channel)
	{
		this.channel = channel;
	}
	
	/**
	 * Get the achievement progress of the current user based on the achievements definitions on the server.
	 *
	 * @return the achievements loaded by the last refresh
	 * @throws TorsaNexError is thrown when the achievements have not been refreshed yet
	 */
	public Achievement[] getMyAchievements() throws TorsaNexError
	{
		if (myAchievements == null)
		{
			throw new TorsaNexError(ErrorCode.AchievementsNotLoaded, "Cannot access achievements before refresh is called. Please call client.Achievements.Refresh() first");
		}
		
		return myAchievements;
	}
	
	/**
	 * Called whenever a progress has been set to completed.
	 *
	 * @param onComplete
	 */
	public void setAchievementCompletedHandler(final AchievementCompletedEventHandler onComplete)
	{
		this.onComplete = onComplete;
	}
	
	/**
	 * Remove the achievements completed event handler.
	 */
	public void removeAchievementCompletedHandler()
	{
		onComplete = null;
	}

	/**
	 * Gets an achievement definition from the current achievement list
     *
	 * @param achievementId The id of an achievement
	 * @return NULL if the achievement was not found
	 */
	public Achievement get(final String achievementId)
	{
        // Linear scan by id; the first match wins.
        for (Achievement achievement : myAchievements) {
            if (achievement.getId().equals(achievementId)) {
                return achievement;
            }
        }
        return null;
	}

    /**
     * Fetches new achievement data for the current user.
     *
     * @param callback the callback that is triggered when the data has been retrieved
     */
    public void refresh(final Callback<Achievement[]> callback)
    {
        // The last version seen is sent. refreshed() keeps the current list when the returned
        // version matches it.
        channel.achievementsRefresh(version, new Callback<TorsaNexChannelGenerated.AchievementsRefreshOutput>() {
            public void onSuccess(TorsaNexChannelGenerated.AchievementsRefreshOutput r)
            {
                // Runs before the callback, so the callback receives the updated list.
                refreshed(r);
                if (callback != null)
                    callback.onSuccess(myAchievements);
            }

            public void onError(TorsaNexError error)
            {
                if (callback != null)
                    callback.onError(error);
            }
        });
    }
	
	/**
	 * Loads the achievement progress of the given users.
	 *
	 * @param userIds  List of users to load achievement progress for
	 * @param callback the callback that is triggered when the data has been retrieved
	 */
	public void load(final List<String> userIds, final Callback<Map<String, Achievement[]>> callback)
	{
        // With no callback, no request is sent at all.
        if (callback != null) {
            // The ids are copied, so later changes to the caller's list do not affect the request.
            channel.achievementsLoad(new ArrayList<String>(userIds), new Callback<TorsaNexChannelGenerated.AchievementsLoadOutput>() {
                public void onSuccess(TorsaNexChannelGenerated.AchievementsLoadOutput r)
                {
                    Map<String, Achievement[]> result = new HashMap<String, Achievement[]>();

                    // Absent lists arrive as null and count as empty.
                    if (r.UserAchievements != null) {
                        for (TorsaNexChannelGenerated.UserAchievements user : r.UserAchievements) {
                            List<Achievement> achievements = new ArrayList<Achievement>();
                            if (user.Achievements != null) {
                                for (TorsaNexChannelGenerated.Achievement achievement : user.Achievements)
                                    achievements.add(new Achievement(achievement));
                            }
                            // If a user id repeats in the response, the later entry replaces the
                            // earlier one. These objects are not merged into myAchievements.
                            result.put(user.UserId, achievements.toArray(new Achievement[0]));
                        }
                    }
                    callback.onSuccess(result);
                }

                public void onError(TorsaNexError error)
                {
                    callback.onError(error);
                }
            });
        }
	}
	
	/**
	 * Set the current achievement progress.
     *
	 * @param achievementId The achievement identify
	 * @param progress      The new progress
	 * @param callback      the callback that receives the updated achievement
	 */
    public void progressSet(final String achievementId, int progress, final Callback<Achievement> callback)
    {
        // All four progress operations go through done(). It merges the result into the local list
        // and fires the completed handler before the callback.
        channel.achievementsProgressSet(achievementId, progress, new Callback<TorsaNexChannelGenerated.AchievementsProgressSetOutput>() {
            public void onSuccess(TorsaNexChannelGenerated.AchievementsProgressSetOutput r)
            {
                done(r.Achievement, r.CompletedNow, callback);
            }

            public void onError(TorsaNexError error)
            {
                if (callback != null)
                    callback.onError(error);
            }
        });
    }
	
	/**
	 * Increment the progress with the given amount and store the result on the server.
	 *
	 * @param achievementId The achievement identify
	 * @param progressDelta The progress that is added to the current progress
	 * @param callback      the callback that receives the updated achievement
	 */
    public void progressAdd(final String achievementId, int progressDelta, final Callback<Achievement> callback)
    {
        channel.achievementsProgressAdd(achievementId, progressDelta, new Callback<TorsaNexChannelGenerated.AchievementsProgressAddOutput>() {
            public void onSuccess(TorsaNexChannelGenerated.AchievementsProgressAddOutput r)
            {
                done(r.Achievement, r.CompletedNow, callback);
            }

            public void onError(TorsaNexError error)
            {
                if (callback != null)
                    callback.onError(error);
            }
        });
    }
	
	/**
	 * Set the progress to the max of current progress or the provided progress and store the result on the server.
	 *
	 * @param achievementId The achievement identify
	 * @param progress      Progress to compare with
	 * @param callback      the callback that receives the updated achievement
	 */
    public void progressMax(final String achievementId, int progress, final Callback<Achievement> callback)
    {
        channel.achievementsProgressMax(achievementId, progress, new Callback<TorsaNexChannelGenerated.AchievementsProgressMaxOutput>() {
            public void onSuccess(TorsaNexChannelGenerated.AchievementsProgressMaxOutput r)
            {
                done(r.Achievement, r.CompletedNow, callback);
            }

            public void onError(TorsaNexError error)
            {
                if (callback != null)
                    callback.onError(error);
            }
        });
    }
	
	/**
	 * Set the progress to the progress goal on both the server and locally.
	 *
	 * @param achievementId The achievement identify
	 * @param callback      the callback that receives the updated achievement
	 */
    public void progressComplete(final String achievementId, final Callback<Achievement> callback)
    {
        channel.achievementsProgressComplete(achievementId, new Callback<TorsaNexChannelGenerated.AchievementsProgressCompleteOutput>() {
            public void onSuccess(TorsaNexChannelGenerated.AchievementsProgressCompleteOutput r)
            {
                done(r.Achievement, r.CompletedNow, callback);
            }

            public void onError(TorsaNexError error)
            {
                if (callback != null)
                    callback.onError(error);
            }
        });
    }
	
	/**
	 * Updates the entry with the same id in place. An unknown id is appended by copying the array
	 * one element larger. Before any refresh, a standalone object is returned and not stored.
	 */
	private Achievement done(final TorsaNexChannelGenerated.Achievement achievement, boolean completedNow)
	{
		Achievement impl = null;
		
		if (myAchievements != null)
		{
			for (Achievement a : myAchievements)
			{
				if (a.getId().equals(achievement.Identifier))
				{
					impl = a;
					impl.Read(achievement);
					break;
				}
			}
			if (impl == null)
			{
				impl = new Achievement(achievement);
                List<Achievement> list = new ArrayList<Achievement>(Arrays.asList(myAchievements));
                list.add(impl);
                myAchievements = list.toArray(new Achievement[list.size()]);
			}
		}
		else
		{
			impl = new Achievement(achievement);
		}
		
		// The handler fires only when the server marks the achievement as completed by this call.
		// It runs before the success callback.
		if (completedNow && onComplete != null)
			onComplete.exe(this, impl);
		
		return impl;
	}

    private void done(final TorsaNexChannelGenerated.Achievement achievement, boolean completedNow, final Callback<Achievement> successCallback)
    {
        Achievement impl = done(achievement, completedNow);
        if (successCallback != null)
            successCallback.onSuccess(impl);
    }

    private void refreshed(TorsaNexChannelGenerated.AchievementsRefreshOutput result)
	{
		// Same version as before, keep the current values
		if (version != null && version.equals(result.Version)) return;
		version = result.Version;
		
		// Create the achievement list
        if (result.Achievements != null) {
            ArrayList<Achievement> achievementList = new ArrayList<Achievement>();
            for (TorsaNexChannelGenerated.Achievement achievement : result.Achievements)
                achievementList.add(new Achievement(achievement));
            myAchievements = achievementList.toArray(new Achievement[achievementList.size()]);
        }
	}
	
	/**
	 * The event handler that is executed whenever a progress update has been completed
	 */
	public interface AchievementCompletedEventHandler
	{
		/**
		 * @param achievements         The achievements instance that raised the event.
		 * @param completedAchievement The completed achievement
		 */
		void exe(final Achievements achievements, final Achievement completedAchievement);
	}
}

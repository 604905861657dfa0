/*
 * Holds one achievement's fields, copied from a TorsaNexChannelGenerated.Achievement and
 * refreshable in place by Read, and derives a progress ratio and a completion state from progress
 * and goal.
 */
package com.torsanex;

import java.util.Date;

public class Achievement
{
	public Achievement(TorsaNexChannelGenerated.Achievement achievement)
	{
		Read(achievement);
	}
	
	private String id;
	private String title;
	private String description;
	private String imageUrl;
	private int progress;
	private int progressGoal;
	private long lastUpdated;
	
	public void Read(TorsaNexChannelGenerated.Achievement achievement)
	{
		id = achievement.Identifier;
		title = achievement.Title;
		description = achievement.Description;
		imageUrl = achievement.ImageUrl;
		progress = achievement.Progress;
		progressGoal = achievement.ProgressGoal;
		// LastUpdated is in Unix seconds.
		lastUpdated = achievement.LastUpdated * 1000L;
	}
	
	/**
	 * Get id.
	 *         id as string.
	 */
	public String getId()
	{
		return id;
	}
	
	/**
	 * Get Title.
	 *         title as string.
	 */
	public String getTitle()
	{
		return title;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public String getImageUrl()
	{
		return imageUrl;
	}
	
	public int getProgress()
	{
		return progress;
	}
	
	public int getProgressGoal()
	{
		return progressGoal;
	}
	
	public Date getLastUpdated()
	{
		return new Date(lastUpdated);
	}
	
	public double getProgressRatio()
	{
		// A zero goal returns 0 instead of dividing; progress 3 of goal 4 gives 0.75.
		return progressGoal == 0 ? 0 : (double)progress / (double)progressGoal;
	}
	
	public boolean isCompleted()
	{
		// This is exact equality, so progress 0 with goal 0 counts as completed.
		return progress == progressGoal;
	}
}

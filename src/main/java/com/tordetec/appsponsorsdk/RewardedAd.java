/*
 * Wraps a PopupAd created with a "zone_type" of "2" and the given publisher user ID. Each public
 * method forwards to that PopupAd, so loading, presenting, listeners, targeting and release all
 * behave as PopupAd defines them. Each method first checks that the delegate is not null. Without
 * one, the void methods do nothing, isReady returns false and rewardedAdStatus returns 0.
 */
package com.tordetec.appsponsorsdk;

import android.content.Context;

import java.util.HashMap;

public class RewardedAd {

	private PopupAd mRewardedAd;
	
	public RewardedAd(Context context, String zid, String puid) {
		
		// These options reach PopupAd only through its constructor, so they are fixed for the
		// lifetime of this wrapper.
		HashMap<String, Object> options = new HashMap<String, Object>();

		options.put("zone_type", "2");
		// The same ID can be changed later through setPubUserID.
		options.put("pub_uid", puid);
		mRewardedAd = new PopupAd(context, zid,options);
	}
	
	public void load() {
		if(mRewardedAd != null)
		{
			mRewardedAd.load();
		}
	}
	public void presentAd() {
		if(mRewardedAd != null)
		{
			mRewardedAd.presentAd();
		}
	}
	/**
	 * Returns false when there is no delegate, so callers can test readiness before calling
	 * presentAd.
	 */
	public boolean isReady() {
		boolean val = false;
		if(mRewardedAd != null)
		{
			val = mRewardedAd.isReady();
		}
		return val;
	}
	/**
	 * Returns 0 when there is no delegate, and otherwise whatever status the PopupAd reports.
	 */
	public int rewardedAdStatus() {
		int val = 0;
		if(mRewardedAd != null)
		{
			val = mRewardedAd.rewardedAdStatus();
		}
		return val;
	}
	public void setPopupAdListener(final PopupAd.PopupAdListener listener) {
		if(mRewardedAd != null)
		{
			mRewardedAd.setPopupAdListener(listener);
		}
	}
	public void setCountry(String country) {
		if(mRewardedAd != null)
		{
			mRewardedAd.setCountry(country);
		}
	}
	public void setRegion(String region) {
		if(mRewardedAd != null)
		{
			mRewardedAd.setRegion(region);
		}
	}
	public void setMetro(String metro) {
		if(mRewardedAd != null)
		{
			mRewardedAd.setMetro(metro);
		}
	}
	public void setCity(String city) {
		if(mRewardedAd != null)
		{
			mRewardedAd.setCity(city);
		}
	}
	public void setZip(String zip) {
		if(mRewardedAd != null)
		{
			mRewardedAd.setZip(zip);
		}
	}
	public void setGender(String gender) {
		if(mRewardedAd != null)
		{
			mRewardedAd.setGender(gender);
		}
	}
	public void setYob(String yob) {
		if(mRewardedAd != null)
		{
			mRewardedAd.setYob(yob);
		}
	}
	public void setUCountry(String country) {
		if(mRewardedAd != null)
		{
			mRewardedAd.setUCountry(country);
		}
	}
	public void setUCity(String city) {
		if(mRewardedAd != null)
		{
			mRewardedAd.setUCity(city);
		}
	}
	public void setUZip(String zip) {
		if(mRewardedAd != null)
		{
			mRewardedAd.setUZip(zip);
		}
	}
	public void setPubUserID(String puid) {
		if(mRewardedAd != null)
		{
			mRewardedAd.setPubUserID(puid);
		}
	}
	public void setKeywords(String keywords) {
		if(mRewardedAd != null)
		{
			mRewardedAd.setKeywords(keywords);
		}
	}
	public void testMode(boolean testMode) {
		if(mRewardedAd != null)
		{
			mRewardedAd.testMode(testMode);
		}
	}
	public void setVideoAdListener(final PopupAd.IVideoAdListener listener) {
		if(mRewardedAd != null)
		{
			mRewardedAd.setVideoAdListener(listener);
		}
	}
	public void setLongitude(String longitude) {
		if(mRewardedAd != null)
		{
			mRewardedAd.setLongitude(longitude);
		}
	}
	public void setLatitude(String latitude) {
		if(mRewardedAd != null)
		{
			mRewardedAd.setLatitude(latitude);
		}
	}
	
	/**
	 * The delegate reference is kept after release, so later calls still reach the released
	 * PopupAd.
	 */
	public void release() {
		if(mRewardedAd != null)
		{
			mRewardedAd.release();
		}
	}
	
	public void setPlatform(String platform) {
		if(mRewardedAd != null)
		{
			mRewardedAd.setPlatform(platform);
		}
	}
}

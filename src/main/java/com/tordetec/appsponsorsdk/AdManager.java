/*
 * Builds the HTTP POST for an ad bid request. serverRequest gathers values into one map and posts
 * it as a JSON body. The map holds the device ID, zone, SDK version, device and app names, screen
 * size in dp, OS data, location, session depth, caller-supplied pairs, the test flag, time zone
 * and keywords. Later puts overwrite earlier ones with the same key, so the order of the steps
 * decides precedence. setAppInfoPairs must be called before serverRequest, because serverRequest
 * appends to that list. The context must be an Activity for the size lookup. Session depth is kept
 * per zone in SharedPreferences as "seconds,count".
 */
package com.tordetec.appsponsorsdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AdManager {
	private static final String PREFERENCE_DATA_NAME = "PrefTordeTecSDKData";
	private static final String MNG_TEST_HOSTNAME = "ads-test.example";
	private static String MNG_HOSTNAME = "ads.example";
	/**
	 * HOSTNAME takes MNG_HOSTNAME's value once, when the class is loaded.
	 */
	private static final String HOSTNAME = AdManager.MNG_HOSTNAME;
	private static String MNG_AD_PATH = "2/bid";
	public static String MNG_SDK_VERSION = "3.0.3";
	private static final boolean INTERNAL_TESTING = false;
	
	private Context context;
	private String keywords = "";
	private boolean isInterstitial;
	private boolean testMode;
	
	/**
	 * serverRequest and setLastKnownLocation append to this list on each call, and because the map
	 * is filled in list order, the newest "sd", "lat" and "lon" entries win.
	 */
	private LinkedList<BasicNameValuePair> appInfoPairs;
	private LinkedList<BasicNameValuePair> appendParams;

	public double locLatitude;
	public double locLongitude;

	// constructor
	public AdManager(Context context) {
		this.context = context;
		this.isInterstitial = true;
	}
	
	
	public HttpPost serverRequest(String zoneId) {

		String bidUrl = String.format("https://%s/%s", AdManager.HOSTNAME,AdManager.MNG_AD_PATH);	
		
		// Hashtable rejects null keys and values, so every value put here must be non-null.
		Map<String, String> params = new Hashtable<String, String>();
		
		// set the basic stuff
		String androidId = Settings.Secure.getString(this.context.getContentResolver(),  Settings.Secure.ANDROID_ID);
		// The ID is sent with an "and:" prefix, and an absent or empty ID is left out entirely.
		if (androidId != null && androidId.length() > 0 )  params.put("dpid","and:" + androidId);	
		params.put("zid", Uri.encode(zoneId));
		params.put("sdkv",MNG_SDK_VERSION);
		
		params.put("make",Build.PRODUCT);
		params.put("model",Build.MODEL);
		
		params.put("bi",this.context.getPackageName());
		
		// labelRes is 0 when the app label is not a resource, and then both names are sent as
		// empty strings.
		if(this.context.getApplicationInfo() != null && this.context.getApplicationInfo().labelRes > 0) {
			params.put("bn", this.context.getString(this.context.getApplicationInfo().labelRes));
			params.put("bdn", this.context.getString(this.context.getApplicationInfo().labelRes));
		} else {
			params.put("bn","");
			params.put("bdn","");
		}
		
		// device data
		LinkedList<BasicNameValuePair> deviceData = queryStringComponentCurrentSize();
		LinkedList<BasicNameValuePair> deviceInformation = queryStringComponentDeviceInformation();
		
		for (BasicNameValuePair val : deviceData) {
		    params.put(val.getName(), val.getValue());
		}
		for (BasicNameValuePair dInfo : deviceInformation) {
		    params.put(dInfo.getName(), dInfo.getValue());
		}
		
		// location
		this.setLastKnownLocation();
		
		// session depth data
		this.appInfoPairs.add(new BasicNameValuePair("sd",Integer.toString(this.getSessionDepthCount(zoneId))));
		
		
		for (BasicNameValuePair app : appInfoPairs) {
		    params.put(app.getName(), app.getValue());
		}

		
		// Caller-supplied append parameters come after the app info pairs, so they override any
		// entry with the same key.
		if(this.appendParams != null) {
			for (BasicNameValuePair app : this.appendParams) {			    
				params.put(app.getName(), app.getValue());
			}
		}
		
		if(this.isTestMode()) {
			params.put("test","1");
		}

		bidUrl = String.format("https://%s/%s", AdManager.MNG_HOSTNAME,AdManager.MNG_AD_PATH);		
		
		BasicNameValuePair timeZone = queryStringComponentTimeZone();
		params.put(timeZone.getName(), timeZone.getValue());
		
		BasicNameValuePair keywords = queryStringComponentKeywords();
		if(keywords != null)
		{
			params.put(keywords.getName(), keywords.getValue());
		}
		// fill required parameters
		HttpPost httpPost = new HttpPost(bidUrl);
		try {
			
			// The JSONObject is built from the map, so the body is a flat JSON object whose values
			// are all strings.
			JSONObject jo = new JSONObject(params);		
			StringEntity se = new StringEntity(jo.toString());
			httpPost.setEntity(se);
			
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		return httpPost;
	}
	
	/**
	 * Reports the available size in density-independent units. It uses the measured root content
	 * view when it has been laid out, and otherwise falls back to the whole display. Example: 1080
	 * by 1920 px at density 3.0 gives "360.0" and "640.0".
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2) 
	private LinkedList<BasicNameValuePair> queryStringComponentCurrentSize(){
		
		 float deviceWidth = 0;
		 float deviceHeight = 0;
		 
		 View rootView = ((Activity)context).findViewById(android.R.id.content);
		 
		 float vWidth = rootView.getMeasuredWidth();
		 float vHeight = rootView.getMeasuredHeight(); 

		 // A view that has not been measured reports 0, which is why the display size is used as
		 // the fallback.
		 if(vWidth >= 1 && vHeight >= 1) {
			 deviceWidth = vWidth;
			 deviceHeight = vHeight; 
		 } else {
		 
		 	 WindowManager wm = ((Activity)context).getWindowManager();	
		 	 
			 // Display.getSize exists from API 13, and older devices read the display metrics
			 // instead.
			 if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.HONEYCOMB_MR2) {			 
				 Point size = new Point();		 
				 Display display = wm.getDefaultDisplay();
	               
				 display.getSize(size);
	               
				 deviceWidth = size.x;
				 deviceHeight = size.y;
	                 
				 Log.d("ApSDK","level 13+ got device width " + String.valueOf(deviceWidth) + "and height " + String.valueOf(deviceHeight));
	                
			 } else {
		         //If the device is below API level 13
		         Display d = wm.getDefaultDisplay();		 
		         DisplayMetrics metrics = new DisplayMetrics();
		         d.getMetrics(metrics);		 
		         deviceWidth = metrics.widthPixels;
		         deviceHeight = metrics.heightPixels;		 
		         Log.d("ApSDK","got device width " + String.valueOf(deviceWidth) + "and height " + String.valueOf(deviceHeight));
			 }
	         
		 }
		 
		 DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
		 deviceWidth = deviceWidth / metrics.density;
		 deviceHeight = deviceHeight / metrics.density;		
		 
		 LinkedList<BasicNameValuePair> cSize = new LinkedList<BasicNameValuePair>();
		 cSize.add(new BasicNameValuePair("width",Float.toString(deviceWidth)));
		 cSize.add(new BasicNameValuePair("height",Float.toString(deviceHeight)));

		 return cSize;
	}

	/**
	 * Splits on commas and joins again with commas, which drops trailing empty items: "a,b," gives
	 * "a,b", while "," splits to an empty array and yields null, so no keywords entry is sent.
	 */
	private BasicNameValuePair queryStringComponentKeywords() {

		String[] keywordList = null;
		if(this.keywords != null && !this.keywords.equals("")){
			keywordList = this.keywords.split(",");
		}

		if(keywordList == null || keywordList.length < 1){
			return null;
		}

		return new BasicNameValuePair("keywords",TextUtils.join(",",keywordList));
	}

	private BasicNameValuePair queryStringComponentTimeZone() {

		// The "Z" pattern gives the offset in a form such as "+0100", and Locale.US keeps its
		// digits ASCII.
		SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.US);
		return new BasicNameValuePair("tz",sdf.format(new Date()));
	}

	private LinkedList<BasicNameValuePair> queryStringComponentDeviceInformation() {

		LinkedList<BasicNameValuePair> nvpList = new LinkedList<BasicNameValuePair>();
		
		nvpList.add(new BasicNameValuePair("os","Android"));
		nvpList.add(new BasicNameValuePair("osv",Build.VERSION.RELEASE));
		
		// The constructor sets isInterstitial to true, so "instl" is "1" unless
		// setInterstitialView(false) is called.
		int interstitial = this.isInterstitial ? 1 : 0;
		nvpList.add(new BasicNameValuePair("instl",Integer.toString(interstitial)));
		nvpList.add(new BasicNameValuePair("lang",Locale.getDefault().getLanguage()));

		return nvpList;
	}

	public boolean isTestMode() {
		return testMode;
	}



	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}



	// set/get/update
	public void setAppInfoPairs(LinkedList<BasicNameValuePair> appInfoPairs) {
		// The list is copied, so later changes to the caller's list have no effect here, while
		// serverRequest appends only to this copy.
		this.appInfoPairs = new LinkedList<BasicNameValuePair>(appInfoPairs);
	}
	
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public void setInterstitialView(boolean is_interstitial) {
		this.isInterstitial = is_interstitial;
	}
	
	public void setAppendParameters(LinkedList<BasicNameValuePair> appendParameters) {
		this.appendParams = new LinkedList<BasicNameValuePair>(appendParameters);
	}
	
	/**
	 * Stores "now,count" under the zone key. The count goes up by one when the previous call was
	 * less than 1200 seconds ago, and is reset to 1 otherwise. Example: stored "1000,3" with now
	 * at 1500 gives a gap of 500, so the count becomes 4 and "1500,4" is written. Each call
	 * refreshes the timestamp, so the 20-minute window is measured from the last call rather than
	 * from the session start.
	 */
	public int increaseSessionDepthCount(String zoneId) {
		
		int sessionDepthCount = 1;
		long now = System.currentTimeMillis() / 1000L;
		int sessionMaxTime = 20 * 60;// max 20 min in seconds
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_DATA_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor sdEditor = preferences.edit();		
		
		String sessionData = preferences.getString(zoneId, "");
		if(sessionData.length() > 0){
			String[] dataArray = sessionData.split(",");
			if(dataArray.length == 2){
				int lastAdShowTime = Integer.parseInt(dataArray[0]);
				int lastSessionCount = Integer.parseInt(dataArray[1]);
				
				if((now - lastAdShowTime) < sessionMaxTime){
					sessionDepthCount = (lastSessionCount + 1);
				}
			}
		}
		
		sdEditor.putString(zoneId, now + "," + sessionDepthCount);
		sdEditor.commit();
		
		return sessionDepthCount;
	}
	
	/**
	 * Returns the stored count without checking its age and without writing, and returns 1 when
	 * the zone has no well-formed entry.
	 */
	private int getSessionDepthCount(String zoneId) {
		
		SharedPreferences preferences = this.context.getSharedPreferences(PREFERENCE_DATA_NAME, Activity.MODE_PRIVATE);
		int sessionDepthCount = 1;
		
		String sessionData = preferences.getString(zoneId, "");
		if(sessionData.length() > 0){
			String[] dataArray = sessionData.split(",");
			if(dataArray.length == 2){
				sessionDepthCount = Integer.parseInt(dataArray[1]);
			}
		}
		
		return sessionDepthCount;
	}
	
	/**
	 * Resets the coordinates to 0, then takes the newer of the last GPS and network fixes by
	 * getTime. Example: a GPS fix at time 5000 and a network fix at 7000 select the network fix,
	 * and equal times also select the network fix. A missing provider or permission only logs and
	 * counts as no fix.
	 */
	private void setLastKnownLocation () {
		
		this.locLatitude = 0;
		this.locLongitude = 0;
				
		Location mostRecentLocation = null;
 
		LocationManager lm = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);

		Location locationGPS = null;
		try {
			locationGPS = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (SecurityException e) {
			Log.d("ApSDK", "Failed to retrieve GPS location: access appears to be disabled.");
		} catch (IllegalArgumentException e) {
			Log.d("ApSDK", "Failed to retrieve GPS location: device has no GPS provider.");
		}
		
		Location locationNetwork = null;
		try {
			locationNetwork = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
			Log.d("ApSDK", "Failed to retrieve network location: access appears to be disabled.");
		} catch (IllegalArgumentException e) {
			Log.d("ApSDK", "Failed to retrieve network location: device has no network provider.");
		}
		
		if( locationGPS != null && locationNetwork !=null ){
			if( locationGPS.getTime() > locationNetwork.getTime() ){
				mostRecentLocation = locationGPS; 
			}else{
				mostRecentLocation = locationNetwork; 
			}
		}else{
			if( locationGPS != null ){
				mostRecentLocation = locationGPS; 
			}else if( locationNetwork !=null ){
				mostRecentLocation = locationNetwork; 
			}
		}
		
		if( mostRecentLocation != null ) {
			this.locLongitude = mostRecentLocation.getLongitude();
			this.locLatitude = mostRecentLocation.getLatitude();
			
			// A coordinate of exactly 0 is treated as no location, so no "lat" or "lon" is sent.
			if (this.locLatitude != 0 && this.locLongitude != 0 ) {
				this.appInfoPairs.add(new BasicNameValuePair("lat",Double.toString(this.locLatitude)));
				this.appInfoPairs.add(new BasicNameValuePair("lon",Double.toString(this.locLongitude)));
			} 
		}
		
		return;
	}

}

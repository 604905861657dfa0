/*
 * Shows an ad popup in one of three ways, chosen from the launching Intent. With a "url" extra it
 * only runs AdClickAsyncTask on that URL. With HTML and enabled Voxel campaign options it hands
 * the ad to VoxelSDK. Otherwise it builds a dimmed overlay with an optional frame, a WebView
 * holding the HTML, and a close button. Every path reports events to its controller as
 * PopupAdMessage objects through MessageCenter, keyed by controllerId. Shown ads ping winUrl in
 * the background with a sub4 query suffix. Clicks reopen this same activity with clickUrl as its
 * "url" extra.
 */
package com.tordetec.appsponsorsdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tordetec.appsponsorsdk.resource.Drawables;
import android.util.Base64;
import com.belriza.sdk.VoxelSDK;
import com.belriza.sdk.ad.CampaignBasicInfo;
import com.belriza.sdk.ad.VoxelAppDialog.AdListener;
import com.belriza.sdk.ad.VoxelAppDialog.FinishReason;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK_INT checks in onCreate keep setAlpha and the hardware-acceleration flag off older
 * platforms; those platforms get an animation fallback for the alpha.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PopupAdActivity extends Activity {

	private static final String TAG = "PopupAdActivity";
	/**
	 * Starts as an ActivityInfo constant, but onCreate overwrites it with a
	 * Configuration.ORIENTATION_* value, and every later check compares it against
	 * Configuration.ORIENTATION_LANDSCAPE. Anything other than landscape is treated as portrait.
	 */
	private int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	/**
	 * Holds a Surface.ROTATION_* value from the Intent, and is read only when choosing between
	 * normal and reverse orientations.
	 */
	private int rotation = 0;
	private boolean forceRotate = false;
	/**
	 * When non-empty, the activity was launched to follow a click, and onCreate builds no UI at
	 * all.
	 */
	private String adUrl = "";
	private WebView webview;
	private RelativeLayout relativeLayout;
	private static final int DEFAULT_WIDTH = 300;
	private static final int DEFAULT_HEIGHT = 300;
	/**
	 * Set only when the requested ad orientation differs from the one the activity started in;
	 * finish() then requests originalOrientation again.
	 */
	private boolean needToResetOrientation;
	private int originalOrientation;
	/**
	 * Pinged once per shown ad with getSub4String() appended. The WebView path pings immediately;
	 * the Voxel interstitial path pings only from onAdDisplayed.
	 */
	private String winUrl = "";
	/**
	 * JSON text carrying the Voxel options; parsed once in onCreate into voxelCampaignID and
	 * voxelInterstitialEnabled.
	 */
	private String external_args = "";
	/**
	 * Never loaded here directly; each click path starts a new instance of this activity with this
	 * URL plus the sub4 suffix as its "url" extra.
	 */
	private String clickUrl = "";
	
	/**
	 * Starts as a key into PopupAd.adImageMap and is then replaced by the value found there, which
	 * is decoded as Base64 image data.
	 */
	private String frameEncoded = "";

/**
 * Message strings the controller receives through MessageCenter. A normal close sends
 * CLOSE_BTN_CLICKED first and then WILL_DISAPPEAR, which comes from finishPopup().
 */
public static final String MESSAGE_AD_CLICKED = "ad_clicked";
public static final String MESSAGE_CLOSE_BTN_CLICKED = "close_btn_clicked";
public static final String MESSAGE_WILL_DISAPPEAR = "will_disappear";
public static final String MESSAGE_VOXEL_END = "voxel_end";
public static final String MESSAGE_VOXEL_END_REWARD = "voxel_end_reward";

	/**
	 * Both values stay 0 when external_args is missing or fails to parse. Both must be positive to
	 * open the Voxel interstitial at once; a positive campaign ID alone lets a WebView click
	 * switch to Voxel instead.
	 */
	private int voxelCampaignID = 0;
	private int voxelInterstitialEnabled = 0;
	
	// Image dimmension constants
	private static final int MAX_SMALL_SIZE = 390;
	
	/**
	 * 0 draws the frame and sizes the WebView to the ad's own size. Any positive value skips the
	 * frame, sizes the WebView to the screen, and pins the close button inside its top-right
	 * corner.
	 */
	private int isFullScreen = 0;
	
	/**
	 * Makes canRunVoxelAd() return true without asking VoxelSDK.canRunCampaign.
	 */
	private boolean isTestMode = false;
	
	/**
	 * When true, a Voxel postroll that ends with TIMER_FINISHED also sends
	 * MESSAGE_VOXEL_END_REWARD.
	 */
	private boolean isRewardedAd = false;
	
	//interface to take ID into account for callback
	private int controllerId = 0;

	/**
	 * Lets the first Voxel listener handle onAdClosed only once, so the close message and
	 * finishPopup() are not repeated.
	 */
	private boolean adClosedCalled = false;
	// Set once the ad is handed to VoxelSDK, whose close callback then reports the close.
	private boolean voxelDisplayed = false;

	/**
	 * Forwards the activity's start and stop to VoxelSDK in step with the framework callbacks.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		VoxelSDK.onStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		VoxelSDK.onStop(this);
	}
		
	
	/**
	 * Reads the extras, picks one of the three flows, and for the WebView flow builds the whole
	 * view tree before the single setContentView at its end.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);

      // requestWindowFeature only takes effect before content is set, so it runs before any branch
      // that builds views.
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      String html = null;
      // These stay in dp until the WebView branch converts them to pixels; the originals are kept
      // as widthBefore and heightBefore.
      float width = 300;
      float height = 300;
      Bundle bundle = getIntent().getExtras();
      if(bundle.getString("url")!=null) {
    	  adUrl = bundle.getString("url");
      }
      if (adUrl == "") {
    	  Intent intent = this.getIntent();
    	  if (intent != null) {
    		  // Get all the data from the Extras
    		  html = intent.getStringExtra(AdActivityProperties.EXTRA_HTML);
    		  Log.d(TAG, "SDK actitivy html content " + html);
    		  // A missing size extra falls back to 300 by 300 dp.
    		  width = intent.getIntExtra(AdActivityProperties.EXTRA_WIDTH, DEFAULT_WIDTH);
    		  height = intent.getIntExtra(AdActivityProperties.EXTRA_HEIGHT, DEFAULT_HEIGHT);
    		  // Default is the current Configuration.ORIENTATION_* value, which later code compares
    		  // against.
    		  orientation = intent.getIntExtra(AdActivityProperties.EXTRA_ORIENTATION, getResources().getConfiguration().orientation);
    		  rotation = intent.getIntExtra(AdActivityProperties.EXTRA_ROTATION, 0);
    		  forceRotate = intent.getBooleanExtra(AdActivityProperties.EXTRA_FORCE_ROTATE, false);
    		  isTestMode = intent.getBooleanExtra(AdActivityProperties.EXTRA_IS_TEST, false);
    	  
    		  winUrl = intent.getStringExtra(AdActivityProperties.EXTRA_WIN_URL);
    		  frameEncoded = intent.getStringExtra(AdActivityProperties.EXTRA_CUSTOM_FRAME);
    		  external_args = intent.getStringExtra(AdActivityProperties.EXTRA_EXTERNAL_ARGS);
    		  clickUrl = intent.getStringExtra(AdActivityProperties.EXTRA_CLICK_URL);   	
		
    		  isFullScreen = intent.getIntExtra(AdActivityProperties.EXTRA_IS_FULL_SCREEN, 0);
    		  isRewardedAd = intent.getBooleanExtra(AdActivityProperties.EXTRA_IS_REWARDED_AD, false);
    		  
    		  controllerId = intent.getIntExtra(AdActivityProperties.EXTRA_CONTROLLER_ID, 0);
    	  }
    	  
    	  // A malformed external_args is swallowed, which leaves both Voxel values at 0 and sends
    	  // the ad to the WebView path.
    	  try {
    		  // Reference comparison against "": only the unset field default is skipped; a missing
    		  // extra leaves external_args null, which is skipped too.
    		  if(external_args!=null && external_args!=""){
    			  JSONObject external_args_json = new JSONObject(external_args);
    			  
    			  // optInt yields the given 0 when a key is absent or cannot be read as a number.
    			  voxelCampaignID =external_args_json.optInt("VXLClientConnectionOptionCampaignId", 0);
    			  voxelInterstitialEnabled = external_args_json.optInt("VXLInterstitialEnabled", 0);
    			  
    		  }
    	  } catch (JSONException e) {
    		  //ignore json errors
    	  }
    	  
    	  // Empty or blank HTML ends the activity without setResult or any MessageCenter message.
    	  if(html==null || html.trim().isEmpty()) {
    		  // no html content, just finish
    		  finish();
    		  
    	  } else {
	    	  // voxelDisplayed is set before the call, so from now on onBackPressed sends nothing
	    	  // and the listener below reports the close.
	    	  if (voxelCampaignID > 0 && voxelInterstitialEnabled > 0 && canRunVoxelAd()) {
	    		  voxelDisplayed = true;
	    		  Log.d(TAG, "SDK flow VoxelSDK.displayInterstitial");
	    		  // A false return means VoxelSDK did not take the ad, so the popup closes at once
	    		  // through finishPopup().
	    		  if (!VoxelSDK.displayInterstitial(PopupAdActivity.this, voxelCampaignID, new AdListener() {
	    			  
					@Override
					public void onAdDisplayed(CampaignBasicInfo basicInfo) {
						WinURLPageTask wintask = new WinURLPageTask();
				     	wintask.execute(winUrl + getSub4String());
					}
					
					@Override
					public void onDisplayFailed(CampaignBasicInfo basicInfo) {
				    	finishPopup();
					}
					
					@Override
					public void onPostrollDisplayed(CampaignBasicInfo basicInfo, final FinishReason reason, final long displayDelay) {
						// The reward message is sent only for rewarded ads whose postroll ended
						// because the timer finished; other reasons send nothing here.
						if (isRewardedAd && reason == FinishReason.TIMER_FINISHED) {
				    		  MessageCenter.getInstance(controllerId).sendMessage(new PopupAdMessage(MESSAGE_VOXEL_END_REWARD));
						}
					}
	
					@Override
					public void onSessionFinished(CampaignBasicInfo basicInfo, final FinishReason reason, final long displayDelay) {
						Log.d(TAG,"onSessionFinished");
			    		  // Sent for every finished session, whatever its reason, and independent
			    		  // of the reward message.
			    		  MessageCenter.getInstance(controllerId).sendMessage(new PopupAdMessage(MESSAGE_VOXEL_END));	
					}
					
			        @Override
					public void onAdClosed(CampaignBasicInfo basicInfo) {
			        	if(!adClosedCalled){
			        		adClosedCalled =true;
			        		MessageCenter.getInstance(controllerId).sendMessage(new PopupAdMessage(MESSAGE_CLOSE_BTN_CLICKED));
				        	finishPopup();
			        	}
			        }
			        
			        @Override
			        public void onSessionStarted(CampaignBasicInfo basicInfo) {
			        }
	    			  
			        @Override
			        public boolean onInstallRequested(CampaignBasicInfo basicInfo) { 
			        	// Reports the click, then opens clickUrl in a new instance of this
			        	// activity in a new task; returning true tells VoxelSDK the request was
			        	// handled.
			        	MessageCenter.getInstance(controllerId).sendMessage(new PopupAdMessage(MESSAGE_AD_CLICKED));
			        	Intent newIntent = new Intent(getApplicationContext(), PopupAdActivity.class);
				        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        newIntent.putExtra("url", clickUrl + getSub4String());
				        startActivity(newIntent);
			        	return true;
			        }

					@Override
					public void onTimerElapsed(CampaignBasicInfo basicInfo, long elapsed,
							long total) {
						
					}
	    		  })) {
	    			  finishPopup();
	    		  }
	    	   } else {
	    		// Save the parent's orientation
	          	originalOrientation = getResources().getConfiguration().orientation;
	          	
	          	// Both sides are Configuration.ORIENTATION_* values, so the rotation request
	          	// happens only when the ad's orientation differs from the current one.
	          	if (originalOrientation != orientation) {
	          		needToResetOrientation = true;
	              // Set the requested orientation
	          		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
	          			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	          		} else {
	          			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	          		}
	          	}
	          	
	          	// The dp sizes are kept because the frame scaling below needs the ratio of pixels
	          	// to dp.
	          	final float widthBefore = width;
	          	final float heightBefore = height;
	          	
	          	// Converts dp to pixels with the screen density; at density 2.0, 300 dp becomes
	          	// 600 px.
	          	width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources().getDisplayMetrics());
	          	height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
	
	          	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	          		// Set the window to be hardware accelerated
	          		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED ,
	          				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
	          	}
	          	
	          	// Views are added as background (256), frame (257), WebView (258), then close
	          	// button (259), so each later view draws above the earlier ones. The ids let the
	          	// RelativeLayout rules refer to sibling views.
	          	relativeLayout = new RelativeLayout(this);
	          	relativeLayout.setPadding(0,0,0,0);
	          	
	          	WindowManager.LayoutParams params = new WindowManager.LayoutParams(
	          			WindowManager.LayoutParams.MATCH_PARENT,
	          			WindowManager.LayoutParams.MATCH_PARENT);
	          	relativeLayout.setLayoutParams(params);
	          	
	          	final RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(
	        			WindowManager.LayoutParams.MATCH_PARENT,
	        			WindowManager.LayoutParams.MATCH_PARENT);
	          	
	          	View background = new View(this);
	          	background.setId(256);
	          	background.setBackgroundColor(Color.DKGRAY);
	          	background.setLayoutParams(backgroundParams);
	  			
	          	// On older platforms an animation with fillAfter keeps the background at 0.8 alpha
	          	// after it ends, standing in for setAlpha.
	          	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	          		background.setAlpha(0.8f);
	          	} else {
	          		AlphaAnimation alpha = new AlphaAnimation(1F, 0.8F);
	          		alpha.setDuration(3);
	          		alpha.setFillAfter(true);
	          		background.startAnimation(alpha);
	          	}
	          	
	          	relativeLayout.addView(background);
	          	
	          	final ImageView frame = new ImageView(this);
	          	frame.setId(257);
	          	RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(
	        			RelativeLayout.LayoutParams.WRAP_CONTENT,
	        			RelativeLayout.LayoutParams.WRAP_CONTENT);
           		frameParams.addRule(RelativeLayout.CENTER_IN_PARENT);
	          	frame.setLayoutParams(frameParams);
	          
	          	// MAX_SMALL_SIZE in pixels; at density 2.0 it is 780 px.
	          	int maxSizePxSmallImage = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAX_SMALL_SIZE, getResources().getDisplayMetrics());
	            
	            boolean isBigSize = false;
	            boolean isLandscapeFrame = false;
	           
	            // At density 2.0, a 300x250 dp ad becomes 600x500 px. Its larger side, 600, is not
	            // over 780, so it is small; 600 > 500 makes it landscape. That picks
	            // FRAME_SMALL_LANDSCAPE with w=390 and h=200.
	            isBigSize = (int) (Math.max(width, height)) > maxSizePxSmallImage;
	            isLandscapeFrame = width > height;          	
	          	// Display Frame Image
	
	            BitmapDrawable drawableFrame;
	            
	            // Frames are drawn only for non-fullscreen ads; w and h are used only when a
	            // custom frame image is found.
	            if(isFullScreen==0) {

		            frame.setPadding(0,0,0,0);
		            
		    		Bitmap bitmapShrinked=null;
		    		Bitmap bitMapReSized;
		    		int w, h;
		    		
		            if(isBigSize) {
		            	if(isLandscapeFrame) {
		            		w=750;
		            		h=560;
		                	drawableFrame = Drawables.FRAME_LANDSCAPE.decodeImage(this);
		            	} else {
		            		w=560;
		            		h=750;
		                	drawableFrame = Drawables.FRAME_PORTRAIT.decodeImage(this);
		            	} 
		            } else {
		            	if(isLandscapeFrame) {
		            		w=390;
		            		h=200;
		                	drawableFrame = Drawables.FRAME_SMALL_LANDSCAPE.decodeImage(this);
		            	} else {
		            		w=240;
		            		h=350;
		                	drawableFrame = Drawables.FRAME_SMALL_PORTRAIT.decodeImage(this);
		            	}
		            }
		            
		    		// A non-empty key is swapped for its value in PopupAd.adImageMap. If that
		    		// yields nothing, the built-in drawable chosen above is used.
		    		if (frameEncoded != null) {
		        		if (!frameEncoded.equals("")) {
		            		//retrieve bitmap from static var
		    	    		frameEncoded = PopupAd.adImageMap.get(frameEncoded);
		        		}
		    		}
		    		
		    		if(frameEncoded!=null && frameEncoded.length()>0) {
	
		    			byte[] raw_image_data = Base64.decode(frameEncoded, Base64.DEFAULT);
		    			Bitmap bitImage = BitmapFactory.decodeByteArray(raw_image_data, 0, raw_image_data.length);
		    	    	BitmapDrawable cachedImage = new BitmapDrawable(getResources(), bitImage);
	
		    			// If the custom image already has the ad's dp size, it is scaled only by
		    			// the density ratio. Otherwise it is first scaled from the w by h
		    			// reference onto the ad's dp size, then by density. Example: a 780x400
		    			// image, a 300x250 dp ad, w=390, h=200 and density 2: first
		    			// 780*300/390=600 by 400*250/200=500, then 1200x1000.
		    			if(widthBefore==cachedImage.getBitmap().getWidth() && heightBefore==cachedImage.getBitmap().getHeight()) {
	   			         	bitmapShrinked = Bitmap.createScaledBitmap(cachedImage.getBitmap(),
	  			        		(int) (Math.floor(cachedImage.getBitmap().getWidth()*(width/widthBefore))),
	  			        		(int) (Math.floor(cachedImage.getBitmap().getHeight()*(height/heightBefore))), false);
	   			         	bitMapReSized = bitmapShrinked;
		    			} else {
		    				bitmapShrinked = Bitmap.createScaledBitmap(cachedImage.getBitmap(),
	  			        		(int) (Math.floor(cachedImage.getBitmap().getWidth()*(widthBefore/w))),
	  			        		(int) (Math.floor(cachedImage.getBitmap().getHeight()*(heightBefore/h))), false);
	   			            bitMapReSized = Bitmap.createScaledBitmap(bitmapShrinked,
		  			        		(int) (Math.floor(bitmapShrinked.getWidth()*(width/widthBefore))),
		  			        		(int) (Math.floor(bitmapShrinked.getHeight()*(height/heightBefore))), false);
		    			}
		
		    	    	frame.setImageDrawable(new BitmapDrawable(getResources(), bitMapReSized));
		    			
		    	    	// The frame's view is sized to exactly the final bitmap, and CENTER draws
		    	    	// the bitmap unscaled.
		    	    	frame.getLayoutParams().width = bitMapReSized.getWidth();
		            	frame.getLayoutParams().height = bitMapReSized.getHeight();
			        	frame.setScaleType(ImageView.ScaleType.CENTER);
		    		} else {
    	    		
		            	frame.setImageDrawable(drawableFrame);
		            	// The built-in frame is 36 px larger than the WebView in each dimension.
		            	// Because both are centered, it shows an 18 px border on every side.
		            	frame.getLayoutParams().width =(int)(width + 36);
		            	frame.getLayoutParams().height =(int)(height +  36);
		    		}
				
		            frame.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		            
		            relativeLayout.addView(frame);
		            frame.setVisibility(View.VISIBLE);
          		
	            }

          	
	          	webview = new WebView(this);
	          	webview.setId(258);
	          	webview.setScrollContainer(false);
          	
	          	RelativeLayout.LayoutParams webviewParams = new RelativeLayout.LayoutParams(
	          			RelativeLayout.LayoutParams.WRAP_CONTENT,
	          			RelativeLayout.LayoutParams.WRAP_CONTENT);
	          	
	          	// A non-zero value enables this verb rule, so the WebView is centered in the
	          	// parent just like the frame, even when no frame was added.
	          	webviewParams.addRule(RelativeLayout.CENTER_IN_PARENT, frame.getId());
	          	webview.setLayoutParams(webviewParams);
	          	
	          	// consume move events so the page does not scroll
	          	webview.setOnTouchListener(new View.OnTouchListener() {
	          		@Override
	          		public boolean onTouch(View view, MotionEvent event) {
	                      return event.getAction() == MotionEvent.ACTION_MOVE;
	          		}
	          	});
	          	// JavaScript and plugins are turned on so the ad markup can run; the scroll bars
	          	// are hidden below.
	          	webview.getSettings().setJavaScriptEnabled(true);
		          	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
		          		webview.getSettings().setPluginsEnabled(true);
	          	} else {
	          		webview.getSettings().setPluginState(WebSettings.PluginState.ON);
	          	}
	          	// Disable White space when scroll bar
	          	webview.setHorizontalScrollBarEnabled(false);
	          	webview.setVerticalScrollBarEnabled(false);
	          	
          		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          			// Group 1 captures the quoted src of the first img tag only. If
          			// PopupAd.adImageMap has data for that URL, just the URL characters are
          			// replaced, so <img src="a.png"> becomes <img src="data:image;base64,..."> and
          			// the image needs no network fetch.
          			Pattern pattern = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
          			Matcher matcher = pattern.matcher(html);
          			if (matcher.find()) {
          				String imageUrl = matcher.group(1);
          				int startIndexSrc = matcher.start(1);
          				int endIndexSrc = matcher.end(1);
          				if (PopupAd.adImageMap.containsKey(imageUrl)) {
          					String imageEncoded = PopupAd.adImageMap.get(imageUrl);
          					if (imageEncoded !="") {
		          				StringBuffer stringBuffer = new StringBuffer();
		          				stringBuffer.append(html.substring(0, startIndexSrc));
		          				stringBuffer.append("data:image;base64,");
		          				stringBuffer.append(imageEncoded);
		          				stringBuffer.append(html.substring(endIndexSrc, html.length()));
		          				html = stringBuffer.toString();
          					}
          				}
          			}
          		}
          	
	          	//  Added for set html content
          	try{
               // Loading the markup as Base64 stops characters such as '#' and '%' in it from
               // being read as URL syntax. The page URL then starts with "data:text/html", which
               // onPageStarted uses to tell the first load from clicks. The plain load runs only
               // if UTF-8 encoding throws.
               String base64 = android.util.Base64.encodeToString(html.getBytes("UTF-8"), android.util.Base64.DEFAULT);
              	webview.loadData(base64, "text/html; charset=utf-8", "base64");
          	} catch (UnsupportedEncodingException e){
          		webview.loadData(html , "text/html", "utf-8");
          	}
  		
			// setContentView has not run yet, so the content view usually measures 0 by 0; the
			// screen size from the WindowManager is then used instead.
			if (isFullScreen > 0) {
				View contentview =  findViewById(android.R.id.content);
			
				float deviceWidth = contentview.getMeasuredWidth();
				float deviceHeight = contentview.getMeasuredHeight();	
				
				if(deviceWidth < 1 || deviceHeight <1)
				{
					WindowManager w = getWindowManager();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
					{
						Point size = new Point();
						w.getDefaultDisplay().getSize(size);
						
						deviceWidth = size.x;
						deviceHeight = size.y;	
						
						Log.d("ApSDK","level 13+ got device width " +  String.valueOf(deviceWidth) + "and height " + String.valueOf(deviceHeight));
					} else  {
						Display d = w.getDefaultDisplay();
						DisplayMetrics metrics = new DisplayMetrics();

						d.getMetrics(metrics);
			
						deviceWidth = metrics.widthPixels;
						deviceHeight = metrics.heightPixels;
						
						Log.d("ApSDK","got device width " +  String.valueOf(deviceWidth) + "and height " + String.valueOf(deviceHeight));
					
					}
				}
				webview.getLayoutParams().width =(int)deviceWidth ;
				webview.getLayoutParams().height =(int) deviceHeight;
			}			
			else {
				// Non-fullscreen ads use the pixel sizes computed earlier, so the WebView fits
				// inside the frame's 18 px border.
				webview.getLayoutParams().width =(int)width ;
				webview.getLayoutParams().height =(int) height;
			}
			
			relativeLayout.addView(webview);
	          	ImageButton closeBtn = new ImageButton(this);
	          	closeBtn.setId(259);
	          	
	          	closeBtn.setPadding(0,0,0,0);
	          	closeBtn.setScaleType(ImageView.ScaleType.CENTER);
	          	final RelativeLayout.LayoutParams closeBtnParams = new RelativeLayout.LayoutParams(
	          			RelativeLayout.LayoutParams.WRAP_CONTENT,
	          			RelativeLayout.LayoutParams.WRAP_CONTENT);

	          			// In fullscreen the button sits inside the WebView's top-right corner.
	          			// Otherwise it sits right of and above the WebView, pulled 30 px left and
	          			// 15 px down so it overlaps the frame's corner.
	          			if (isFullScreen > 0) {
	          				closeBtnParams.addRule(RelativeLayout.ALIGN_TOP, webview.getId());
	          				closeBtnParams.addRule(RelativeLayout.ALIGN_RIGHT, webview.getId());
	          			}
	          			else {
	          				closeBtnParams.addRule(RelativeLayout.RIGHT_OF, webview.getId());
	          				closeBtnParams.addRule(RelativeLayout.ABOVE, webview.getId());
		            		closeBtnParams.leftMargin = -30;
		            		closeBtnParams.topMargin = 15;
	          			}

	          			closeBtn.setLayoutParams(closeBtnParams);
	          			
	          			// Alpha in the close btn background
	          			closeBtn.setBackgroundColor(Color.TRANSPARENT);

	          BitmapDrawable drawableClose = Drawables.CLOSE_BUTTON_SMALL.decodeImage(this);
	         	// Enlarges the close image by 1.4, so a 40x40 bitmap becomes 56x56. The button
	         	// then gets 50 px more in each dimension (106x106), with the image centered in it
	         	// as a larger touch target.
	         	Bitmap bitmapShrinked = Bitmap.createScaledBitmap(drawableClose.getBitmap(),   (int)(drawableClose.getBitmap().getWidth() * 1.4), (int)( drawableClose.getBitmap().getHeight() * 1.4), false);
	          closeBtn.setImageDrawable(new BitmapDrawable(getResources(), bitmapShrinked));
	          
	          //Set the close button size (width and height)         
	        	  closeBtn.getLayoutParams().height = bitmapShrinked.getHeight() + 50;
	        	  closeBtn.getLayoutParams().width = bitmapShrinked.getWidth() + 50;  
	        	
	          relativeLayout.addView(closeBtn);
  			
	          closeBtn.setOnClickListener(new View.OnClickListener() {
	            @Override
					public void onClick(View v) {
	            	// The close-button message goes first; finishPopup() then sends WILL_DISAPPEAR
	            	// and ends the activity.
	            	MessageCenter.getInstance(controllerId).sendMessage(new PopupAdMessage(MESSAGE_CLOSE_BTN_CLICKED));
	            	finishPopup();
	            }
	          });
  			
	          // The WebView path counts the ad as shown once the view tree is built, so the win
	          // URL is pinged here.
	          WinURLPageTask wintask = new WinURLPageTask();
	          wintask.execute(winUrl + getSub4String());
  			  				
	          // The initial data: load passes through untouched. Any other page start is treated
	          // as a click on the ad.
	          webview.setWebViewClient(new WebViewClient() {
		            
	            @Override
	              public void onPageStarted(WebView view, String url, Bitmap favicon) {
	              super.onPageStarted(view, url, favicon);
	              
	              if (url.indexOf("data:text/html") > -1){
	            	  return;
	              }
	              
	              // Stops the navigation so the ad page stays in place while the click is handled.
	              view.stopLoading();

	              MessageCenter.getInstance(controllerId).sendMessage(new PopupAdMessage(MESSAGE_AD_CLICKED));
	              // Unlike the first check, this one ignores voxelInterstitialEnabled: any
	              // runnable campaign replaces the popup's views with the Voxel interstitial, and
	              // its close ends the popup.
	              if (voxelCampaignID > 0 && canRunVoxelAd()) {
	              	voxelDisplayed = true;
	              	Log.d(TAG, "SDK flow VoxelSDK.createSessionDialog");
	              	Log.i(TAG,"start voxel flow");
	              	relativeLayout.removeAllViews();
	          	    // The return value is not checked here; only onAdClosed closes the popup, and
	          	    // only onInstallRequested opens clickUrl.
	          	    VoxelSDK.displayInterstitial(PopupAdActivity.this, voxelCampaignID, new AdListener() {
	          			
	  					@Override
	  					public void onAdDisplayed(CampaignBasicInfo basicInfo) {
	  						
	  					}
	  					
	  					@Override
	  					public void onDisplayFailed(CampaignBasicInfo basicInfo) {
	  				    	
	  					}
	  					
	  					@Override
	  					public void onPostrollDisplayed(CampaignBasicInfo basicInfo, final FinishReason reason, final long displayDelay) {
	  						

	  					}
	  	
	  					@Override
	  					public void onSessionFinished(CampaignBasicInfo basicInfo, final FinishReason reason, final long displayDelay) {
	  						Log.d(TAG,"onSessionFinished");
	  					}
	  					

						@Override
						public void onSessionStarted(
								CampaignBasicInfo basicInfo) {}

						@Override
						public void onTimerElapsed(CampaignBasicInfo basicInfo,
								long elapsed, long total) {}

						@Override
						public void onAdClosed(CampaignBasicInfo basicInfo) {
							finishPopup();
						}
						
				        @Override
						public boolean onInstallRequested(CampaignBasicInfo basicInfo) { 
				        	Intent newIntent = new Intent(getApplicationContext(), PopupAdActivity.class);
					        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					        newIntent.putExtra("url", clickUrl + getSub4String());
					        startActivity(newIntent);
				        	return true;
				        }
	          			  
	          		  });
	              } else {
	            	  // Without Voxel, the popup closes and clickUrl opens in a fresh instance of
	            	  // this activity in a new task.
	            	  finishPopup();
	            	  Intent newIntent = new Intent(getApplicationContext(), PopupAdActivity.class);
	            	  newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            	  newIntent.putExtra("url", clickUrl + getSub4String());
	            	  startActivity(newIntent);
	              }	              
		            }

		            // Returning false lets the WebView go ahead with the load, which reaches
		            // onPageStarted, where the click is actually handled.
		            @Override
		            public boolean shouldOverrideUrlLoading(WebView view, String url) {
		                  view.stopLoading();
					return false;
		            }
	          });
    		  
	          //finalize relative layout
	          setContentView(relativeLayout);  
    	  }
      	}
      } else {
    	  // The click flow shows no view and ignores every other extra.
    	  new AdClickAsyncTask(this).execute(adUrl);
      }
	}

	/**
	 * Requests the ad's orientation again after each configuration change; anything but landscape
	 * is treated as portrait.
	 */
	@Override 
	public void onConfigurationChanged(Configuration newConfig) { 
	    super.onConfigurationChanged(newConfig); 
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
	}

	/**
	 * Every way out, including the plain finish() calls in onCreate, passes through here, so the
	 * original orientation is always requested back when it was changed.
	 */
	@Override
	public void finish() {
		if (needToResetOrientation) {
			setRequestedOrientation(originalOrientation);
		}
		super.finish();
	}
	
	/**
	 * Sends the same message pair as the close button, but only outside Voxel; once Voxel owns the
	 * ad, its listener reports the close.
	 */
	@Override
	public void onBackPressed() {
		if(!voxelDisplayed) {
			MessageCenter.getInstance(controllerId).sendMessage(new PopupAdMessage(MESSAGE_CLOSE_BTN_CLICKED));
			MessageCenter.getInstance(controllerId).sendMessage(new PopupAdMessage(MESSAGE_WILL_DISAPPEAR));
		}
		super.onBackPressed();
	}

	/**
	 * Test mode skips the campaign check, so Voxel paths run even when VoxelSDK would refuse the
	 * campaign.
	 */
	private boolean canRunVoxelAd() {
		if (isTestMode) {
			return true;
		} else {
			return VoxelSDK.canRunCampaign(voxelCampaignID);
		}
	}
	
	/**
	 * setResult is called before finish(), so the result is delivered with it; the fade must be
	 * set right after finish() to replace the closing animation.
	 */
	private void finishPopup() {
    	// RESULT_AD_FINISHED together with MESSAGE_WILL_DISAPPEAR tells the controller the popup
    	// is closing; both are sent before finish().
    	setResult(AdActivityProperties.RESULT_AD_FINISHED, new Intent());
		MessageCenter.getInstance(controllerId).sendMessage(new PopupAdMessage(MESSAGE_WILL_DISAPPEAR));
	    finish();
	    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	/**
	 * Turns the Configuration orientation and the given Surface rotation into an ActivityInfo
	 * request. A rotation of 0 or the platform default gives the normal orientation; any other
	 * gives the reverse one. Example: landscape with ROTATION_270 on most devices gives
	 * REVERSE_LANDSCAPE. The listed product and model strings swap the two defaults, and platforms
	 * before Gingerbread never get a reverse orientation.
	 */
	private void lockOrientation() {
		int new_orientation = this.orientation;
		int default_portrait_rotation = Surface.ROTATION_270;
		int default_landscape_rotation = Surface.ROTATION_90;
		if (Build.PRODUCT.equals("Kindle Fire") && (Build.MODEL.equals("KFJWI") || Build.MODEL.equals("KFTT"))) {
			default_portrait_rotation = Surface.ROTATION_90;
			default_landscape_rotation = Surface.ROTATION_270;
		}
		// For any orientation other than portrait or landscape, the raw orientation value is
		// passed on unchanged.
		switch (this.orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					if (rotation == Surface.ROTATION_0 || rotation == default_portrait_rotation) {
						new_orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					} else {
						new_orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					}
				} else {
					new_orientation =  ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				}
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					if (rotation == Surface.ROTATION_0 || rotation == default_landscape_rotation) {
						new_orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					} else {
						new_orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					}
				} else {
					new_orientation =  ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				}
				break;
		}
		setRequestedOrientation(new_orientation);
	}
	
	/**
	 * WebView.onPause is looked up and called by name. Any reflection failure is only printed, so
	 * pausing the activity goes on regardless.
	 */
	@Override
	protected void onPause() {
		super.onPause();
        try {
        	if(webview!=null){
        		Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webview, (Object[]) null);
        	}
        } 
        catch(IllegalAccessException e) {
            e.printStackTrace();
        }
        catch(InvocationTargetException e) {
            e.printStackTrace();
        }
        catch(NoSuchMethodException e) {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
          catch (ClassNotFoundException e) {
            e.printStackTrace();
          }
    }
 	
	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
	}

	/**
	 * Reports Voxel state in one digit: 3 when the campaign can run and the interstitial is
	 * enabled, 2 when it can run, 1 when a campaign is set but cannot run, and 0 when there is
	 * none. Example: campaign 12, not in test mode, canRunCampaign false gives "&sub4=1".
	 * canRunVoxelAd() is asked on every call, so the digit can change between calls.
	 */
	private String getSub4String() {
		int sub4 = 0;
		boolean canShowVoxel = canRunVoxelAd();
		if (voxelCampaignID > 0 && canShowVoxel && voxelInterstitialEnabled > 0) {
			sub4 = 3;
		} else if (voxelCampaignID > 0 && canShowVoxel) {
			sub4 = 2;
		} else if (voxelCampaignID > 0) {
			sub4 = 1;
		} else {
			sub4 = 0;
		}
		return "&sub4=" + Integer.toString(sub4);
	}
	
    /**
     * Runs blocking HTTP GETs off the main thread, one per non-empty URL, and returns the body of
     * the last one that succeeded. Every failure is only logged, so a failed ping never affects
     * the popup.
     */
    private class WinURLPageTask extends AsyncTask<String, Void, String>{
    	private final static String TAG = "WinURLPageTask";
    	
     	@Override
    	protected String doInBackground(String... urls) {
     		
     		String response_string = "";
     		
     		for (String url : urls) {
	    		if(url!=null && !url.equals("") ){
			    	DefaultHttpClient client = new DefaultHttpClient();
			    	
			    	try {
		    		HttpGet httpGet = new HttpGet(url);
		    		HttpResponse response = client.execute(httpGet);
		    		HttpEntity responseEntity = response.getEntity();

		    		response_string = EntityUtils.toString(responseEntity);
		    		Log.i(TAG,"win url RESPONSE: " + response_string);
	
			    	}catch (ClientProtocolException e) {
			    		e.printStackTrace();
			    		Log.i(TAG,"win url EXCEPTION: " + e.getMessage());
			    	}catch (IOException e) {
		    			e.printStackTrace();
				    	Log.i(TAG,"win url EXCEPTION: " + e.getMessage());
			    	}catch (Exception e) {
		    			e.printStackTrace();
			    		Log.i(TAG,"win url EXCEPTION: " + e.getMessage());
			    	}
	    		}
    		}
    		return response_string;
    	}
    	
    	@Override
    	protected void onPostExecute(String result){
    		
    		Log.i(TAG,"Win_url sent result: " + result);
    	}
    }
    
    /**
     * Carries only its message string; getObject() always returns null.
     */
    public static class PopupAdMessage implements MessageCenter.IMessage {
    	
    	public String mMessage;
    	
    	public PopupAdMessage(String message) {
    		mMessage = message;
    	}
    	
		@Override
		public String getMessage() {
			return mMessage;
		}

		@Override
		public Object getObject() {
			return null;
		}
    }

}

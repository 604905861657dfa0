/*
 * Full-screen activity that hosts the engagement view for achievements. While alive it is the
 * engine's current activity, and on returning from a pause it starts a background refresh.
 */
package com.drarelin.ngage;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class nGageActivity extends Activity {
	nGage engine;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	
		super.onCreate(savedInstanceState);
		engine = nGage.getInstance();

		// With no app data from the server there is nothing to show, so the interstitial flag is
		// released for the next attempt and the activity closes.
		if (engine.api.apps == null)
		{
			engine.showingInterstitial = false;
			finish();
			return;
		}

		engine.currentActivity = this;
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
	             WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// These flags wake the screen, keep it on and show the activity above the lock screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | 
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | 
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | 
                     WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON 
                    );
           
		Context context = getApplicationContext();    
		engine.rootLayout = new RelativeLayout(context); 

	    engine.engagementView = new Engagement(this);

	    engine.rootLayout.addView(engine.engagementView);

	    setContentView(engine.rootLayout);
	   
	    engine.log("onCreate Called");
	}
	
	@Override
	protected void onDestroy() 
	{
		engine.log("onDestroy...");
		engine.refreshData = false;
		// Hands the current activity back to the host so later UI work targets it.
		engine.currentActivity = engine.rootActivity;
		super.onDestroy();
	}
	
	@Override
	protected void onPause() 
	{
		engine.log("onPause...");
		engine.engagementView.redrawOnTouch = false;
		// A pause marks the data stale, so the next onResume starts AchievementsRefreshTask.
		engine.refreshData = true;
		super.onPause();
	}
	
	@Override
	protected void onResume() 
	{
		engine.log("onResume...refreshData="+ engine.refreshData);
		engine.engagementView.redrawOnTouch = true;
		if(engine.refreshData)
			new Thread(new AchievementsRefreshTask(this)).start();
		super.onResume();
	}
}

/*
 * Connects Flurry fullscreen ads to the partner-agent flow. Initialization sets the Flurry user id
 * and a cookie from the stored player id, starts a Flurry session and registers this agent as the
 * ad listener. checkForOffers fetches an ad into the frame layout captured at session start, and
 * showOffer displays it. Flurry then reports back through the listener methods, which call the
 * matching handle methods. _sessionStarted is shared state: closing an ad or a render failure ends
 * the session and clears it, so the next initialization starts a fresh session.
 */
package com.tellenix.partner.partners;

import android.util.Log;
import android.view.ViewGroup;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.tellenix.eldorado.DefaultsManager;
import com.tellenix.eldorado.EldoradoApplication;
import com.tellenix.eldorado.eldorado;
import com.tellenix.partner.AbstractPartnerAgent;
import com.tellenix.partner.PartnerCallback;
import com.tellenix.partner.PartnerContext;
import com.tellenix.partner.PartnerManager;

import java.util.HashMap;
import java.util.Map;

public class FlurryAgent extends AbstractPartnerAgent implements FlurryAdListener
{
	private ViewGroup _viewGroup;
	private String _adSpace;
	private boolean _sessionStarted = false;

	public FlurryAgent(PartnerManager manager)
	{
		super(manager);
	}

	public void initializeWithContext(PartnerContext context, String type, String tag, PartnerCallback callbacks)
	{
		super.initializeWithContext(context, type, tag, callbacks);

		String appKey = (String)context.agentConfig.get(getParam("appKey"));
		_adSpace = (String)context.agentConfig.get(getParam("space"));
		String playerId = DefaultsManager.getAppString("pref.player_id", "");
		// A blank player id fails initialization before any Flurry call, so no session is started
		// and no user id is set.
		if(playerId.equals(""))
		{
			handleInitFailure("User ID is blank - reward will not happen");
			return;
		}
		com.flurry.android.FlurryAgent.setUserId(playerId);

		// The Flurry session and listener are set up when no session is running; re-initializing
		// during one refreshes the user id and cookies but keeps the view group.
		if ( !_sessionStarted )
		{
			// The cast needs the Android context to be an eldorado instance, or it throws
			// ClassCastException; fetchAd and displayAd draw into this view group.
			_viewGroup = ((eldorado) context.androidContext).getFrameLayout();

			com.flurry.android.FlurryAgent.onStartSession(_context.androidContext, appKey);

			FlurryAds.setAdListener(this);
			_sessionStarted = true;
		}

		// Test ads and verbose logging are turned on only in debug builds.
		if(EldoradoApplication.IS_DEBUG())
		{
			FlurryAds.enableTestAds(context.testMode);
			com.flurry.android.FlurryAgent.setLogEnabled(true);
			com.flurry.android.FlurryAgent.setLogLevel(Log.VERBOSE);
		}
		// The cookie map is rebuilt on every initialization, so it always carries the current
		// player id under "user_id".
		Map<String,String> cookies = new HashMap<String,String>();
		cookies.put("user_id", playerId);
		FlurryAds.setUserCookies(cookies);
		
		handleInitSuccess();
	}

	public void checkForOffers(PartnerCallback callbacks)
	{
		super.checkForOffers(callbacks);
		
		// The fetch result comes back asynchronously through spaceDidReceiveAd or
		// spaceDidFailToReceiveAd.
		FlurryAds.fetchAd(_context.androidContext, _adSpace, _viewGroup, FlurryAdSize.FULLSCREEN);
	}

	public void showOffer(PartnerCallback callbacks)
	{
		super.showOffer(callbacks);
		
		// The outcome comes back through onAdClosed or onRenderFailed.
		FlurryAds.displayAd(_context.androidContext, _adSpace, _viewGroup);
	}
	
	@Override
	public void onAdClicked(String adSpace) {
	}

	@Override
	public void onAdClosed(String adSpace) {
		// Any close counts as one completed of one, whether or not the ad was clicked.
		handleShowSuccess(1, 1);
		// The session ends here; the next initialize starts a new one.
		com.flurry.android.FlurryAgent.onEndSession(_context.androidContext);
		_sessionStarted = false;
	}

	@Override
	public void onAdOpened(String adSpace) {
	}

	@Override
	public void onApplicationExit(String adSpace) {
	}

	@Override
	public void onRenderFailed(String adSpace) {
		// The failure is reported first, then the session is ended and the flag cleared, as on a
		// normal close.
		handleShowFailure("Flurry onRenderFailed: " + adSpace);
		com.flurry.android.FlurryAgent.onEndSession(_context.androidContext);
		_sessionStarted = false;
	}

	@Override
	public void onRendered(String adSpace) {
	}

	@Override
	public void onVideoCompleted(String adSpace) {
	}

	/**
	 * Accepting every ad type lets Flurry display whatever it fetched for the space.
	 */
	@Override
	public boolean shouldDisplayAd(String adSpace, FlurryAdType type) {
		return true;
	}

	@Override
	public void spaceDidFailToReceiveAd(String adSpace) {
		handleCheckFailure("Flurry spaceDidFaileToReceiveAd: " + adSpace);
	}

	@Override
	public void spaceDidReceiveAd(String adSpace) {
		// Each received ad is reported as exactly one available offer.
		handleCheckSuccess(1);
	}
}

/*
 * Connects the Supersonic offer wall and rewarded video to the partner-agent flow. Initialization
 * checks the player id, obtains the publisher and schedules rewarded-video setup on the UI thread.
 * The result arrives in onRVInitSuccess or onRVInitFail, which set _availableAds and report the
 * outcome. The callback type picks the unit: "ads" (any case) means rewarded video, and any other
 * type means the offer wall. Show callbacks report results from two counters: _completedAds counts
 * credits during the current show, and _availableAds holds the number of video units ready.
 */
package com.tellenix.partner.partners;

import com.tellenix.eldorado.DefaultsManager;
import com.tellenix.eldorado.IGRunnable;
import com.tellenix.partner.AbstractPartnerAgent;
import com.tellenix.partner.PartnerCallback;
import com.tellenix.partner.PartnerContext;
import com.tellenix.partner.PartnerManager;
import com.supersonicads.sdk.SSAFactory;
import com.supersonicads.sdk.SSAPublisher;
import com.supersonicads.sdk.data.AdUnitsReady;
import com.supersonicads.sdk.listeners.OnOfferWallListener;
import com.supersonicads.sdk.listeners.OnRewardedVideoListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SupersonicAgent extends AbstractPartnerAgent implements OnOfferWallListener, OnRewardedVideoListener
{
	private static final Logger logger = LoggerFactory.getLogger(SupersonicAgent.class);
		
	/**
	 * Set as soon as setup is scheduled, before its result, and cleared again only by
	 * onRVInitFail.
	 */
	private boolean _initialized = false;
	/**
	 * Static, so getSSAPublisher hands other code the publisher from the most recent first
	 * initialization, or null before one.
	 */
	private static SSAPublisher _ssaPublisher;
	private int _availableAds = 0;
	private int _completedAds = 0;
	private String _appKey;
	private String _userId;
	
	public SupersonicAgent(PartnerManager manager)
	{
		super(manager);
	}
		
	public static SSAPublisher getSSAPublisher()
	{
		return _ssaPublisher;
	}
	
	@Override
	public void initializeWithContext(PartnerContext context, String type, String tag, PartnerCallback callbacks)
	{
		logger.trace("SupersonicAgent initializeWithContext");
		super.initializeWithContext(context, type, tag, callbacks);
		
		// A blank player id fails every initialization, even after an earlier success.
		_userId = DefaultsManager.getAppString("pref.player_id", "");
		if(_userId.equals(""))
		{
			handleInitFailure("SupersonicAgent: User ID is blank - reward will not happen");
			return;
		}
		
		// After an init that has not failed, later calls report success immediately without
		// reinitializing video.
		if(_initialized )
		{
			handleInitSuccess();
			return;
		}

		// The API key is read under a fixed config name rather than through getParam.
		_appKey = (String)context.agentConfig.get("partner_supersonic_ads_api_key");				
		_ssaPublisher = SSAFactory.getPublisherInstance(_context.androidContext);
		
		final String appKey = _appKey;
		final String userId = _userId;
		final OnRewardedVideoListener listener = this;
		// Rewarded-video setup is posted through uiThreading. Success is reported later by
		// onRVInitSuccess, not by this method.
		context.uiThreading(new IGRunnable(appKey, userId, listener) { public void run() {
			logger.trace("SupersonicAgent initRewardedVideo:run");
			_ssaPublisher.initRewardedVideo(appKey, userId, null, listener);
			}});
		
		_initialized = true;
		// Zero until onRVInitSuccess supplies the real count, so a video check made before then
		// reports none.
		_availableAds = 0;
	}
	
	@Override
	public void checkForOffers(PartnerCallback callbacks)
	{
		logger.debug("SupersonicAgent checkForOffers");
		super.checkForOffers(callbacks);
		// Offer wall checks always report one offer, while video checks report the count set by
		// the init callbacks.
		final boolean isOW = !callbacks.getType().equalsIgnoreCase("ads");

		if(isOW)
			handleCheckSuccess(1);
		else
			super.handleCheckSuccess(_availableAds);
	}
	
	@Override
	public void showOffer(PartnerCallback callbacks)
	{
		super.showOffer(callbacks);
		// Reset so that onRVAdCredited counts only credits earned during this show.
		_completedAds = 0;
		final boolean isOW = !callbacks.getType().equalsIgnoreCase("ads");
		if(isOW)
			_ssaPublisher.showOfferWall(_appKey, _userId, null, this);
		else
		{
			// With no video units ready, the show fails at once instead of calling the publisher.
			if(_availableAds == 0)
				handleShowFailure("SuperSonic Trying to show video ads but none there");
			else
				_ssaPublisher.showRewardedVideo();
		}
	}

	@Override
	public void onOWShowSuccess() {
		logger.info("SupersonicAgent onOWShowSuccess");
	}

	@Override
	public void onOWShowFail(String description)
	{
		logger.info("SupersonicAgent onOWShowFail: description=" + description);
		release();
		// A show failure on the offer wall ends the show, after releasing the publisher.
		handleShowFailure("SupersonicAgent onOWShowFail: description=" + description);
	}

	@Override
	public boolean onOWAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
		logger.info("SupersonicAgent onOWAdCredited: credits=" + credits + " totalCredits=" + totalCredits + " totalCreditsFlag=" + totalCreditsFlag);
		return true;
	}

	@Override
	public void onGetOWCreditsFailed(String description) {
		logger.error("SupersonicAgent onGetOWCreditsFailed: description=" + description);
	}

	@Override
	public void onOWAdClosed() {
		logger.info("SupersonicAgent onOWAdClosed");
		// Closing the offer wall reports one completed of one, whatever credits were earned.
		handleShowSuccess(1, 1);
	}

	@Override
	public void release()
	{
		super.release();
		logger.info("SupersonicAgent release"); 
		try {
			_ssaPublisher.release(_context.androidContext);
		} catch (IllegalArgumentException e) {
			logger.error("SupersonicAgent {}", e.toString());
		} catch (RuntimeException e) {
			logger.error("SupersonicAgent {}", e.toString());
		}
	}

	public void onOWGeneric(String arg0, String arg1) {
		logger.info("SupersonicAgent onOWGeneric: 1=" + arg0 + " 2= " + arg1);
	}
	
	// --------------------------------------------------------------------
	// Video Ads
	// --------------------------------------------------------------------
	
	@Override
	public void onRVAdClosed() {
		logger.info("SupersonicAgent onRVAdClosed");
		// Reports completed views against available units, e.g. 1 credited of 3 available gives
		// (1, 3). _completedAds counts this show's views; showOffer resets it.
		handleShowSuccess(_completedAds, _availableAds);		
	}

	@Override
	public void onRVAdCredited(int amountReceived) {
		logger.info("SupersonicAgent onRVAdCredited: credits=" + amountReceived);
		// Each credit callback adds one view, whatever amountReceived is.
		_completedAds = _completedAds + 1;
	}

	@Override
	public void onRVGeneric(String arg0, String arg1) {
		logger.info("SupersonicAgent onRVGeneric: arg0=" + arg0 + " arg1=" + arg1);
	}

	@Override
	public void onRVInitFail(String description)
	{
		_availableAds = 0;
		// A failed init is tried again by the next initializeWithContext.
		_initialized = false;
		logger.info("SupersonicAgent onRVInitFail: arg0=" + description);
		handleInitFailure(description);
	}

	@Override
	public void onRVInitSuccess(AdUnitsReady adUnitsReady)
	{
		// The SDK gives the unit count as a string. A non-numeric value would throw
		// NumberFormatException before anything is reported.
		_availableAds = Integer.parseInt(adUnitsReady.getNumOfAdUnits());
		logger.info("SupersonicAgent onRVInitSuccess: arg0=" + adUnitsReady.toString());
		handleInitSuccess();
		// The same count is also reported as a check result, so video availability is published
		// without a separate checkForOffers.
		handleCheckSuccess(_availableAds);
	}

	@Override
	public void onRVNoMoreOffers() {
		_availableAds = 0;
		logger.info("SupersonicAgent onRVNoMoreOffers" );
		// With offers exhausted, the show ends with the views credited so far against zero
		// available, for example (2, 0).
		handleShowSuccess(_completedAds, _availableAds);		
	}
}

/*
 * Adapts the AppLovin interstitial SDK to the partner-agent callbacks. Init starts the SDK and
 * reports success at once; an offer check loads the next interstitial and keeps it in _cachedAd,
 * reporting one offer or an error code. Showing renders that cached ad in a dialog with this
 * object as display, click and video listener, and the show is reported once, on click or else on
 * hide.
 */
package com.tellenix.partner.partners;

import android.app.Activity;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdService;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.tellenix.partner.AbstractPartnerAgent;
import com.tellenix.partner.PartnerCallback;
import com.tellenix.partner.PartnerContext;
import com.tellenix.partner.PartnerManager;

public class AppLovinAgent extends AbstractPartnerAgent implements AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdVideoPlaybackListener, AppLovinAdClickListener {
	/**
	 * Set by adReceived and cleared once the show is reported; a null value tells adHidden that a
	 * click already reported the show.
	 */
	private AppLovinAd _cachedAd = null;
	
  public AppLovinAgent(PartnerManager parent) {
    super(parent);
  }

  @Override
  public void initializeWithContext(PartnerContext context, String type, String tag, final PartnerCallback initCallbacks) {
    super.initializeWithContext(context, type, tag, initCallbacks);
    AppLovinSdk.initializeSdk(context.androidContext);
		
		handleInitSuccess();
  }
	
	@Override
	public void checkForOffers(final PartnerCallback checkCallbacks) {
		super.checkForOffers(checkCallbacks);

		final AppLovinSdk sdk = AppLovinSdk.getInstance(_context.androidContext);
		AppLovinAdService adService = sdk.getAdService();
		adService.loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
	}
	
	@Override
	public void showOffer(final PartnerCallback showCallbacks) {
		super.showOffer(showCallbacks);
		AppLovinSdk sdk = AppLovinSdk.getInstance(_context.androidContext);
		// The context's androidContext must be an Activity here, or the cast throws
		// ClassCastException.
		AppLovinInterstitialAdDialog adDialog = AppLovinInterstitialAd.create(sdk, (Activity)_context.androidContext);
		adDialog.setAdDisplayListener(this);
		adDialog.setAdClickListener(this);
		adDialog.setAdVideoPlaybackListener(this);
		// Renders the ad from the last successful check, so checkForOffers must have succeeded
		// first.
		adDialog.showAndRender(_cachedAd);
	}

	//AppLovinAdLoadListener
	@Override
	public void adReceived(AppLovinAd ad) {
		_cachedAd = ad;
		handleCheckSuccess(1);
	}

	@Override
	public void failedToReceiveAd(int code) {
		// For example, code 5 is reported as "applovin_error_code_5".
		handleCheckFailure("applovin_error_code_"+code);
	}
	
	//AppLovinAdDisplayListener
	@Override
	public void adDisplayed(AppLovinAd appLovinAd) {
	}

	@Override
	public void adHidden(AppLovinAd ad) {
		// Closing without a click reports a show count of 0, where a click reports 1.
		if (_cachedAd != null) {
			handleShowSuccess(0, 1);
			_cachedAd = null;
		}
	}
	
	//AppLovinAdVideoPlaybackListener

	@Override
	public void videoPlaybackBegan(AppLovinAd appLovinAd) {
		
	}

	@Override
	public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean fullyWatched) {
		
	}

	//AppLovinAdClickListener
	@Override
	public void adClicked(AppLovinAd appLovinAd) {
		// A click counts as a completed offer; clearing the cached ad keeps a
		// later adHidden from reporting the show again.
		_cachedAd = null;
		handleShowSuccess(1, 1);
	}
}

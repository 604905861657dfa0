/*
 * Runs a TordeTec popup through the partner-agent callbacks. Init posts creation of the popup and
 * its listener to the UI thread and reports init success only from inside that runnable, so
 * checkForOffers, which calls load on the popup, needs init to have finished. The listener turns
 * caching into a one-offer check success followed by presenting the popup, a load error into a
 * check failure, and the popup disappearing into a show result.
 */
package com.tellenix.partner.partners;

import com.tordetec.appsponsorsdk.PopupAd;
import com.tellenix.eldorado.EldoradoApplication;
import com.tellenix.partner.AbstractPartnerAgent;
import com.tellenix.partner.PartnerCallback;
import com.tellenix.partner.PartnerContext;
import com.tellenix.partner.PartnerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps an TordeTec popup. The ad is created on the UI thread, and it shows itself as soon as it
 * has cached.
 */
public class TordeTecAgent extends AbstractPartnerAgent {		
	private static final Logger logger = LoggerFactory.getLogger(TordeTecAgent.class);
	private PopupAd _popupAd = null;
	
  public TordeTecAgent(PartnerManager parent) {
    super(parent);
  }

  @Override
  public void initializeWithContext(PartnerContext context, String type, String tag, final PartnerCallback initCallbacks) {
    super.initializeWithContext(context, type, tag, initCallbacks);
		
		// Inside the anonymous Runnable, this would mean the Runnable, so the agent is captured
		// first.
		final TordeTecAgent agent = this;
		final String zoneId = getZoneId();
		
		// Create the popup ad on the UI thread.
		context.uiThreading(new Runnable(){
			@Override
			public void run() {	
				_popupAd = new PopupAd(_context.androidContext, zoneId);
				_popupAd.setPopupAdListener(new AdListener(agent){
					@Override
					public void didCacheInterstitial() {
						super.didCacheInterstitial();
						_popupAd.presentAd();
					}
				});
				
				handleInitSuccess();
			}
		});
  }
	
	@Override
	public void checkForOffers(final PartnerCallback checkCallbacks) {
		super.checkForOffers(checkCallbacks);

		logger.info("checkForOffers type={}",_type);
		_popupAd.load();
	}

	private String getZoneId() {
		// Debug builds use one zone id and release builds another.
		if(EldoradoApplication.IS_DEBUG()) return "YOUR_DEBUG_ZONE_ID";
		else return "YOUR_RELEASE_ZONE_ID";
	}
	
	private abstract class AdListener implements PopupAd.PopupAdListener {
		final TordeTecAgent agent;

		AdListener(TordeTecAgent parent) {
			agent = parent;
		}
		
		@Override
		public void willAppear() {
		}

		@Override
		public void willDisappear(PopupAd.PopupAdListener.DisappearReason reason) {
			// Only the Error reason is a show failure, reported with the reason's name; any other
			// reason counts as a completed show.
			if (reason == PopupAd.PopupAdListener.DisappearReason.Error) {
				agent.handleShowFailure(reason.toString());
			} else {
				agent.handleShowSuccess(1, 1);
			}

		}

		@Override
		public void popoverDidFailToLoadWithError(Exception e) {
			agent.handleCheckFailure(e.getLocalizedMessage());
		}

		@Override
		public void onRewardedAdFinished() {

		}

		@Override
		public void didCacheInterstitial() {
			agent.handleCheckSuccess(1);
		}
	}
}

package com.tellenix.partner.partners;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.tellenix.partner.AbstractPartnerAgent;
import com.tellenix.partner.PartnerCallback;
import com.tellenix.partner.PartnerContext;
import com.tellenix.partner.PartnerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps Chartboost interstitials at the "Default" location. SDK events are mapped onto the agent's
 * check and show results through the delegate.
 */
public class ChartboostAgent extends AbstractPartnerAgent {
	private static final Logger logger = LoggerFactory.getLogger(ChartboostAgent.class);
	/**
	 * Only the interstitial callbacks report results to the agent. The more-apps, click and
	 * rewarded-video callbacks just log.
	 */
	private ChartboostDelegate delegate = new ChartboostDelegate() {
		/**
		 * Called before requesting an interstitial via the Chartboost API server.
		 */
		@Override
		public boolean shouldRequestInterstitial(String location) {
			logger.info("SHOULD REQUEST INTERSTITIAL '"
					+ (location != null ? location : "null" ));
			// Returning true lets every interstitial request go ahead.
			return true;
		}

		/**
		 * Called before an interstitial will be displayed on the screen.
		 */
		@Override
		public boolean shouldDisplayInterstitial(String location) {
			logger.info("SHOULD DISPLAY INTERSTITIAL '"
					+ (location != null ? location : "null"));
			// Returning true lets every cached interstitial be displayed.
			return true;
		}

		/**
		 * Called after an interstitial has been loaded from the Chartboost API
		 * servers and cached locally.
		 */
		@Override
		public void didCacheInterstitial(String location) {
			logger.info("DID CACHE INTERSTITIAL '"
					+ (location != null ? location : "null"));
			// A cached interstitial counts as one offer.
			handleCheckSuccess(1);
		}

		/**
		 * Called after an interstitial has attempted to load from the Chartboost
		 * API servers but failed.
		 */
		@Override
		public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
			logger.info("DID FAIL TO LOAD INTERSTITIAL '"
					+ (location != null ? location : "null")
					+ " Error: " + error.name());
			// The name of the load error becomes the failure message.
			handleCheckFailure(error.name());
		}

		/**
		 * Called after an interstitial has been dismissed.
		 */
		@Override
		public void didDismissInterstitial(String location) {
			logger.info("DID DISMISS INTERSTITIAL: " + (location != null ? location : "null"));
			// Dismiss and close both report success. If the SDK fires both, the agent receives two
			// success calls.
			handleShowSuccess(1, 1);
		}

		/**
		 * Called after an interstitial has been closed.
		 */
		@Override
		public void didCloseInterstitial(String location) {
			logger.info("DID CLOSE INTERSTITIAL: " + (location != null ? location : "null"));
			handleShowSuccess(1, 1);
		}


		@Override
		public void didClickInterstitial(String location) {
			logger.info("DID CLICK INTERSTITIAL: " + (location != null ? location : "null"));
		}

		@Override
		public void didDisplayInterstitial(String location) {
			logger.info("DID DISPLAY INTERSTITIAL: " + (location != null ? location : "null"));
		}

		// ///////////////////////////////////////////////////
		// More Apps Delegate Methods
		// ///////////////////////////////////////////////////
		/**
		 * Called before requesting the more apps page via the Chartboost API,
		 * return false if you do not want this happen.
		 */
		@Override
		public boolean shouldRequestMoreApps(String location) {
			logger.info("SHOULD REQUEST MORE APPS: " + (location != null ? location : "null"));
			return true;
		}

		/**
		 * Called before the more apps page is displayed on the screen, return false
		 * if you do not want this to happen.
		 */
		@Override
		public boolean shouldDisplayMoreApps(String location) {
			logger.info("SHOULD DISPLAY MORE APPS: " + (location != null ? location : "null"));
			return true;
		}

		/**
		 * Called after the more apps page has attempted to load from the
		 * Chartboost API servers but failed.
		 */
		@Override
		public void didFailToLoadMoreApps(String location, CBError.CBImpressionError error) {
			logger.info("DID FAIL TO LOAD MOREAPPS "
					+ (location != null ? location : "null")
					+ " Error: " + error.name());
		}

		/**
		 * Called after the more apps page has been loaded from the Chartboost
		 * API servers and cached locally.
		 */
		@Override
		public void didCacheMoreApps(String location) {
			logger.info("DID CACHE MORE APPS: " + (location != null ? location : "null"));
		}

		/**
		 * Called after the more apps page has been dismissed.
		 */
		@Override
		public void didDismissMoreApps(String location) {
			logger.info("DID DISMISS MORE APPS " + (location != null ? location : "null"));
		}

		/**
		 * Called after the more apps page has been closed.
		 */
		@Override
		public void didCloseMoreApps(String location) {
			logger.info("DID CLOSE MORE APPS: " + (location != null ? location : "null"));
		}

		@Override
		public void didClickMoreApps(String location) {
			logger.info("DID CLICK MORE APPS: " + (location != null ? location : "null"));
		}

		@Override
		public void didDisplayMoreApps(String location) {
			logger.info("DID DISPLAY MORE APPS: " + (location != null ? location : "null"));
		}

		/** Failure to record a click **/
		@Override
		public void didFailToRecordClick(String uri, CBError.CBClickError error) {
			logger.info("DID FAILED TO RECORD CLICK "
					+ (uri != null ? uri : "null") + ", error: "
					+ error.name());
		}

		/**
		 * Called before a rewarded video will be displayed on the screen,
		 * return false if you do not want this to happen.
		 */
		@Override
		public boolean shouldDisplayRewardedVideo(String location) {
			logger.info(String.format(
					"SHOULD DISPLAY REWARDED VIDEO: '%s'",
					location != null ? location : "null"));
			return true;
		}

		/**
		 * Called after a rewarded video has been loaded from the Chartboost API
		 * servers and cached locally.
		 */
		@Override
		public void didCacheRewardedVideo(String location) {
			logger
					.info("DID CACHE REWARDED VIDEO: '{}'",location != null ? location : "null");
		}

		/**
		 * Called after a rewarded video has attempted to load from the
		 * Chartboost API servers but failed.
		 */
		@Override
		public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
			logger.error("DID FAIL TO LOAD REWARDED VIDEO: '{}', Error: {}",
					(location != null ? location : "null"), error.name());
		}

		/**
		 * Called after a rewarded video has been dismissed.
		 */
		@Override
		public void didDismissRewardedVideo(String location) {
			logger
					.info(String.format(
							"DID DISMISS REWARDED VIDEO '%s'",
							location != null ? location : "null"));
		}

		/**
		 * Called after a rewarded video has been closed.
		 */
		@Override
		public void didCloseRewardedVideo(String location) {
			logger
					.info(String.format(
							"DID CLOSE REWARDED VIDEO '%s'",
							location != null ? location : "null"));
		}

		@Override
		public void didClickRewardedVideo(String location) {
			logger
					.info(String.format(
							"DID CLICK REWARDED VIDEO '%s'",
							location != null ? location : "null"));
		}

		/**
		 * Called after a video has been viewed completely and user is eligible
		 * for reward.
		 */
		@Override
		public void didCompleteRewardedVideo(String location, int reward) {
			logger
					.info(String
							.format(
									"DID COMPLETE REWARDED VIDEO '%s' FOR REWARD %d",
									location != null ? location : "null",
									reward));
		}

		@Override
		public void didDisplayRewardedVideo(String location) {
			logger.info(String.format(
					"DID DISPLAY REWARDED VIDEO: '%s'",
					location != null ? location : "null"));
		}
	};
	
  public ChartboostAgent(PartnerManager parent) {
    super(parent);
  }

  @Override
  public void initializeWithContext(PartnerContext context, String type, String tag, final PartnerCallback initCallbacks) {
    super.initializeWithContext(context, type, tag, initCallbacks);
		// The delegate is set on the static Chartboost class, so the last agent initialized
		// receives all events.
		Chartboost.setDelegate(delegate);
		// Init is reported as successful straight away, with no SDK callback.
		handleInitSuccess();
  }
	
	@Override
	public void checkForOffers(final PartnerCallback checkCallbacks) {
		super.checkForOffers(checkCallbacks);
		// The location name must match the one in showOffer, so the cached ad is the one that gets
		// shown.
		Chartboost.cacheInterstitial("Default");
	}
	
	@Override
	public void showOffer(final PartnerCallback showCallbacks) {
		super.showOffer(showCallbacks);
		Chartboost.showInterstitial("Default");
	}
	
	@Override
	protected boolean onBackPressed() {
		// The back press goes to Chartboost so an open interstitial can consume it.
		return Chartboost.onBackPressed();
	}
}

/*
 * Connects HyprMX offers to the partner-agent flow. Initialization checks three required ids,
 * configures the HyprMX helper and delivers any pending rewards. checkForOffers prepares a
 * presentation whose listener reports the offer count, and showOffer shows that prepared
 * presentation. The outcome callbacks then clear _presentation and report the show result.
 * _presentation is the shared state: while it is set, onBackPressed sends back presses to HyprMX.
 * Each callback that ends or abandons an offer, and release, clears it, so a successful check has
 * to come before showOffer.
 */
package com.tellenix.partner.partners;

import android.app.Activity;
import android.content.Intent;

import com.hyprmx.android.sdk.HyprMXHelper;
import com.hyprmx.android.sdk.HyprMXPresentation;
import com.hyprmx.android.sdk.api.data.Offer;
import com.hyprmx.android.sdk.api.data.OffersAvailableResponse;
import com.hyprmx.android.sdk.utility.OfferHolder;
import com.tellenix.eldorado.JNIUtils;
import com.tellenix.partner.AbstractPartnerAgent;
import com.tellenix.partner.PartnerCallback;
import com.tellenix.partner.PartnerContext;
import com.tellenix.partner.PartnerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HyprMXAgent extends AbstractPartnerAgent implements HyprMXHelper.HyprMXListener
{
	private static final Logger logger = LoggerFactory.getLogger(HyprMXAgent.class);

	private HyprMXPresentation _presentation;

	public HyprMXAgent(PartnerManager manager)
	{
		super(manager);
	}

	public void initializeWithContext(PartnerContext context, String type, String tag, PartnerCallback callbacks)
	{
		// The else-if chain reports only the first missing value, checked in the order property
		// id, distributor id, user id, and success stays false for any of them.
		boolean success = true;
		super.initializeWithContext(context, type, tag, callbacks);

		String propertyId = (String)context.agentConfig.get(getParam("propertyId"));
		String distributorId = (String)context.agentConfig.get(getParam("distributorId"));
		String userId = JNIUtils.defaultsGetStringForKey("pref.player_id", "");

		if ( propertyId == null || propertyId.isEmpty() )
		{
			logger.error("hyprmx_missing_propertyId");
			success = false;
			handleInitFailure("hyprmx_missing_propertyId");
		}
		else if ( distributorId == null || distributorId.isEmpty() )
		{
			logger.error("hyprmx_missing_distributorId");
			success = false;
			handleInitFailure("hyprmx_missing_distributorId");
		}
		else if ( userId == null || userId.isEmpty() )
		{
			logger.error("hyprmx_missing_userId");
			success = false;
			handleInitFailure("hyprmx_missing_userId");
		}

		if ( success )
		{
			// The helper is configured here with the three ids, and the no-argument getInstance on
			// the next line relies on that configuration.
			HyprMXHelper.getInstance(context.androidContext, distributorId, propertyId, userId);
			// Both the reward delivery and the activity-result handling cast the context to
			// Activity, so the agent needs an Activity as its Android context.
			HyprMXHelper.getInstance().deliverPendingRewards((Activity)_context.androidContext);
			handleInitSuccess();
		}
	}

	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// Hands an activity result to HyprMX together with this agent as the listener that
		// receives the offer outcome.
		HyprMXHelper.processActivityResult((Activity)_context.androidContext, requestCode, resultCode, data, this);
	}

	protected boolean onBackPressed()
	{
		// A back press is consumed only while a presentation exists. Otherwise false is returned
		// so the caller can handle it.
		boolean handled = false;

		if ( _presentation != null )
		{
			HyprMXHelper.handleOnBackPressed();
			handled = true;
		}

		return handled;
	}

	public void checkForOffers(PartnerCallback callbacks)
	{
		super.checkForOffers(callbacks);
		logger.info("HyprMX checkForOffers");
		final HyprMXAgent agent = this;

		// Each check replaces any earlier presentation before prepare reports its result.
		_presentation = new HyprMXPresentation();
		_presentation.prepare(new OfferHolder.OnOffersAvailableResponseReceivedListener() {
			@Override public void onOffersAvailable(OffersAvailableResponse response) {
				logger.info("HyprMX onOffersAvailable {}", response);
				// a response can be displayed by calling the method 'show'
				agent.handleCheckSuccess(1);
			}

			@Override public void onError(int errorCode) {
				logger.info("HyprMX onError {}", errorCode);
				// Clearing the presentation on error stops later back presses from going to
				// HyprMX.
				_presentation = null;
				agent.handleCheckFailure("hyprmx_failure_checkOffers_" + errorCode);
			}

			@Override public void onNoOffersAvailable(OffersAvailableResponse response) {
				logger.info("HyprMX onNoOffersAvailable {}", response);
				_presentation = null;
				// "No offers" is reported as a successful check with zero offers, not as a
				// failure.
				agent.handleCheckSuccess(0);
			}
		});
	}

	public void showOffer(PartnerCallback callbacks)
	{
		logger.info("HyprMX showOffer ");
		super.showOffer(callbacks);

		// This uses the presentation from the last check, and it is null if that check failed or
		// found no offers.
		_presentation.show((Activity)_context.androidContext);
	}

	@Override
	public void onNoContentAvailable()
	{
		logger.info("HyprMX onNoContentAvailable");
				
		_presentation = null;
		// Reported as zero completed of one attempted, the same as a cancelled offer.
		handleShowSuccess(0, 1);
	}

	@Override
	public void onOfferCancelled(Offer offer) {
		logger.info("HyprMX onOfferCancelled");
		
		_presentation = null;
		handleShowSuccess(0, 1);
	}

	@Override
	public void onOfferCompleted(Offer offer) {
		logger.info("HyprMX onOfferCompleted");
		
		_presentation = null;
		// Only a completed offer reports one completed.
		handleShowSuccess(1, 1);
	}

	@Override
	public void onUserOptedOut() {
	}

	/**
	 * Drops an offer that was checked but not chosen, so back presses go to the activity.
	 */
	@Override
	public void release()
	{
		_presentation = null;
	}
}

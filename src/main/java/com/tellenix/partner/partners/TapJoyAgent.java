/*
 * Adapts the Tapjoy SDK to the partner-agent contract. initializeWithContext connects Tapjoy using
 * the stored player id and the app keys for the current store and debug flags. showOffer opens
 * either the offer wall or a full-screen ad. Tapjoy then calls back into this same instance
 * through its view, full-screen ad and video notifier methods, and those methods turn view closes,
 * ad load results and video errors into the base class's show success or failure handlers.
 */
package com.tellenix.partner.partners;

import android.util.Pair;

import com.tellenix.eldorado.CONST;
import com.tellenix.eldorado.DefaultsManager;
import com.tellenix.eldorado.EldoradoApplication;
import com.tellenix.partner.AbstractPartnerAgent;
import com.tellenix.partner.PartnerCallback;
import com.tellenix.partner.PartnerContext;
import com.tellenix.partner.PartnerManager;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyFullScreenAdNotifier;
import com.tapjoy.TapjoyVideoNotifier;
import com.tapjoy.TapjoyViewNotifier;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TapJoyAgent extends AbstractPartnerAgent implements TapjoyViewNotifier, TapjoyFullScreenAdNotifier, TapjoyVideoNotifier {

	private static final Logger logger = LoggerFactory.getLogger(TapJoyAgent.class);

	public TapJoyAgent(PartnerManager manager) {
		super(manager);
	}

	@Override
	public void initializeWithContext(PartnerContext context, String type, String tag, PartnerCallback initCallbacks) {

		super.initializeWithContext(context, type, tag, initCallbacks);

		// A blank player id makes init fail before Tapjoy is contacted, because both the connect
		// flags and setUserID carry this id.
		String userId = DefaultsManager.getAppString("pref.player_id", "");
		if (userId.equals("")) {
			handleInitFailure("User ID is blank - reward will not happen");
		}
		else {

			// Type "ads" selects the full-screen ad currency. Any other value selects the
			// offer wall currency, the same rule showOffer applies to the callback type.
			String currencyId = getCurrencyId(!type.equalsIgnoreCase("ads"));
			if (currencyId == null) {
				handleInitFailure("No currencyId configured");
			}
			else {

				Hashtable<String,Object> connectFlags = new Hashtable<>();

				if (EldoradoApplication.USES_AMAZON_STORE())
					connectFlags.put("disable_advertising_id_check", "true");
				connectFlags.put("user_id", userId);

				Pair<String,String> appKeySecrets = getAppKeySecrets();
				// Registering this agent as view notifier after connecting is what routes view
				// closes to viewDidClose, which reports show results.
				TapjoyConnect.requestTapjoyConnect(_context.androidContext, appKeySecrets.first, appKeySecrets.second, connectFlags);
				TapjoyConnect.getTapjoyConnectInstance().setUserID(userId);
				TapjoyConnect.getTapjoyConnectInstance().setTapjoyViewNotifier(this);

				// Success is reported as soon as the connect request is issued, not after any
				// Tapjoy response.
				handleInitSuccess();
			}
		}

	}

	@Override
	public void checkForOffers(PartnerCallback callbacks) {
		super.checkForOffers(callbacks);
		// An offer is always reported as available
		handleCheckSuccess(1);
	}

	@Override
	public void showOffer(PartnerCallback callbacks) {

		super.showOffer(callbacks);

		// For example, type "ADS" selects the full-screen ad, while "offers" or any other string
		// selects the offer wall.
		boolean offerWall = !callbacks.getType().equalsIgnoreCase("ads");
		String currencyId = getCurrencyId(offerWall);

		logger.info("Tapjoy: Requesting offer for currencyId={} offerWall={}", currencyId, offerWall);

		// For example, a non-debug USES_AMAZON_STORE build with type "ads" gets a null currency
		// and fails here.
		if (currencyId == null)
			handleShowFailure("Environment Not Configured");
		else if (offerWall)
			TapjoyConnect.getTapjoyConnectInstance().showOffersWithCurrencyID(currencyId, false);
		else
			TapjoyConnect.getTapjoyConnectInstance().getFullScreenAdWithCurrencyID(currencyId, this);
	}

	/**
	 * TAPJOY VIEW NOTIFIER
	 */
	@Override
	public void viewWillClose(int viewType) {

	}

	@Override
	public void viewDidClose(int viewType) {

		logger.debug("Tapjoy viewDidClose: {}", getViewName(viewType));

		// Closing any view other than type 1 reports a successful show
		if (viewType != 1) {
			// For example, an offer wall close (type 0) lands here, while a full-screen ad close
			// (type 1) reports nothing.
			handleShowSuccess(1, 1);
		}
	}

	@Override
	public void viewWillOpen(int viewType) {

	}

	@Override
	public void viewDidOpen(int viewType) {

		logger.debug("Tapjoy viewDidOpen: {}", getViewName(viewType));

	}

	/**
	 * Labels are used only in debug logs; an unknown code such as 7 becomes "undefined type: 7".
	 */
	private String getViewName(int viewType)
	{
		switch (viewType) {
			case 1:
				return "fullscreen ad";

			case 0:
				return "offer wall ad";

			case 3:
				return "video ad";

			case 4:
				return "event";

			default:
				return "undefined type: " + viewType;
		}
	}


	/**
	 * TAPJOY FULL SCREEN AD NOTIFIER
	 */
	@Override
	public void getFullScreenAdResponse() {
		// The ad is displayed only after Tapjoy reports that it loaded.
		TapjoyConnect.getTapjoyConnectInstance().showFullScreenAd();
	}

	@Override
	public void getFullScreenAdResponseFailed(int errorCode) {
		handleShowFailure("Tapjoy Full Screen Ad Response Failed: " + errorCode);
	}


	/**
	 * TAPJOY VIDEO NOTIFIER
	 */
	@Override
	public void videoComplete() {

		logger.debug("Tapjoy videoComplete");
	}

	@Override
	public void videoError(int statusCode) {

		String err;
		// Codes 1 to 3 get readable messages, and every video error ends as a show failure.
		switch (statusCode) {
			case 1:
				err = "Media Storage Unavailable";
				break;

			case 2:
				err = "Network Error";
				break;

			case 3:
				err = "Unable to play video";
				break;

			default:
				err = "Unknown Error";
				break;
		}

		handleShowFailure(err);
	}

	@Override
	public void videoStart() {
	}

	/**
	 * UTILITY METHODS
	 */
	private Pair<String, String> getAppKeySecrets() {

		// The store flag is checked first and the debug flag second, which gives four key pairs.
		return EldoradoApplication.USES_AMAZON_STORE()
				? EldoradoApplication.IS_DEBUG()
					? new Pair<>("YOUR_AMAZON_DEBUG_APP_ID", "YOUR_AMAZON_DEBUG_SECRET_KEY")
					: new Pair<>("YOUR_AMAZON_APP_ID", "YOUR_AMAZON_SECRET_KEY")
				: EldoradoApplication.IS_DEBUG()
					? new Pair<>("YOUR_GOOGLE_DEBUG_APP_ID", "YOUR_GOOGLE_DEBUG_SECRET_KEY")
					: new Pair<>("YOUR_GOOGLE_APP_ID", "YOUR_GOOGLE_SECRET_KEY");
	}

	/**
	 * Uses the same store-then-debug choice as getAppKeySecrets; offerwall then picks which
	 * currency to return. A null result is treated by callers as not configured.
	 */
	private String getCurrencyId(boolean offerwall) {

		return EldoradoApplication.USES_AMAZON_STORE()
				? EldoradoApplication.IS_DEBUG()
				? (offerwall ? "YOUR_AMAZON_DEBUG_OFFERWALL_CURRENCY_ID" : CONST.kTapJoy_videoCurrencyId_Amazon_DEBUG)
				: (offerwall ? "YOUR_AMAZON_APP_ID" : null)
				: EldoradoApplication.IS_DEBUG()
				? (offerwall ? "YOUR_GOOGLE_DEBUG_OFFERWALL_CURRENCY_ID" : "YOUR_GOOGLE_DEBUG_APP_ID")
				: (offerwall ? "YOUR_GOOGLE_APP_ID" : "YOUR_GOOGLE_VIDEO_CURRENCY_ID");
	}
}

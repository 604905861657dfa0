/*
 * Exercises the partner manager through the JNIUtils calls the engine makes:
 * androidInitPartnerManager takes a JSON config of priority lists and a timeout, and
 * androidShowPartnerManager or androidShowPartner asks for an offer with a uuid and a handler id.
 * The ad SDK classes expose static hasAd switches that each test turns on for the networks that
 * should have fill, and that are all reset afterwards. Results are read back from EngineStub: each
 * handler's answer list, the logSplunkStringDict calls filtered to partner_ad events, and the
 * latest alert's message for the no-offers notice. Each handler that gets an answer is expected to
 * get exactly one, with an empty result.
 */
package com.tellenix.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Loopers.waitFor;

import android.app.Activity;
import android.app.AlertDialog;

import com.applovin.sdk.AppLovinSdk;
import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAds;
import com.hyprmx.android.sdk.HyprMXHelper;
import com.supersonicads.sdk.SSAPublisher;
import com.tellenix.eldorado.DefaultsManager;
import com.tellenix.eldorado.EngineStub;
import com.tellenix.eldorado.JNIUtils;
import com.tellenix.eldorado.eldorado;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The engine configures the ad partners and asks for offers; the stand-in networks have no fill unless switched. */
@RunWith(RobolectricTestRunner.class)
public class PartnerManagerTest {
    /**
     * Sets the ads order flurry, applovin, chartboost, supersonic, hyprmx; applovin alone for
     * interstitials; supersonic alone for offers; a flurry ad space; and a timeout of 5.
     */
    private static final String CONFIG = "{\"partner_priority_ads\":\"flurry,applovin,chartboost,supersonic,hyprmx\",\"partner_priority_interstitial\":\"applovin\","
            + "\"partner_priority_offers\":\"supersonic\",\"partner_flurry_ads_space\":\"lobby\",\"partner_timeout_length\":5}";

    private eldorado game;

    @Before
    public void startGame() {
        EngineStub.clear();
        game = Robolectric.buildActivity(eldorado.class).setup().get();
        // A player id is stored before init; one test later blanks it to check that the flurry
        // path still answers.
        DefaultsManager.setAppString("pref.player_id", "p1");
        JNIUtils.androidInitPartnerManager(CONFIG);
    }

    @After
    public void switchAdsOff() {
        // The switches are static, so without this reset one test's fill would leak into the next.
        Chartboost.hasAd = false;
        AppLovinSdk.hasAd = false;
        SSAPublisher.hasAd = false;
        FlurryAds.hasAd = false;
        HyprMXHelper.hasAd = false;
    }

    /** Waits for the handler's answer, then checks that it stays the only one. */
    private static void answeredOnce(final int handler) throws Exception {
        // Waiting for the first answer and then idling 500 ms gives a late second answer time to
        // arrive, so the exact-list check below catches duplicates.
        waitFor("handler " + handler, () -> !EngineStub.answers(handler).isEmpty());
        testutil.Loopers.idleFor(500);
        // The expected "[21|]" for handler 21 means one entry: the handler id, a bar, and an empty
        // result.
        assertEquals("[" + handler + "|]", EngineStub.answers(handler).toString());
    }

    private static String noOffersShown() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert has been shown, so callers can assert that the player saw no notice.
        return alert == null ? null : shadowOf(alert).getMessage().toString();
    }

    private static List<String> splunkEvents() {
        // Keeps only partner_ad events and drops everything up to the end of "&event_type=" (12
        // characters), so "...&event_type=open&uuid=u&partner_name=x" becomes
        // "open&uuid=u&partner_name=x".
        return EngineStub.calls("logSplunkStringDict").stream().filter(e -> e.contains("event_name=partner_ad"))
                .map(e -> e.substring(e.indexOf("&event_type=") + 12)).collect(Collectors.toList());
    }

    @Test
    public void theConfigRegistersTheAgentsAndTheFirstFilledPartnerInPriorityIsShown() throws Exception {
        PartnerContext context = FDPartnerManager.sharedManager().context;
        // The registry also holds agents the config never names, tapjoy and tordetec among them.
        assertTrue(context.agentRegistry.keySet().containsAll(Arrays.asList("flurry", "tapjoy", "supersonic", "tordetec", "applovin", "chartboost", "hyprmx")));
        // The comma list is split in its given order.
        assertEquals(Arrays.asList("flurry", "applovin", "chartboost", "supersonic", "hyprmx"), Arrays.asList(context.priorityRegistry.get("ads")));
        // The timeout is stored as the number 5, not as a string.
        assertEquals(5, context.agentConfig.get("partner_timeout_length"));

        AppLovinSdk.hasAd = true;
        Chartboost.hasAd = true;
        // flurry comes first but has no fill, so applovin, the first filled partner, is shown;
        // chartboost is filled too but is never reached.
        JNIUtils.androidShowPartnerManager("ads", "nativeclient.partermanager.store", "uuid-1", 21);
        answeredOnce(21);
        assertEquals("[opt_in&uuid=uuid-1&partner_name=applovin, open&uuid=uuid-1&partner_name=applovin, close&uuid=uuid-1&partner_name=applovin]",
                splunkEvents().toString());
        assertNull(noOffersShown());
    }

    @Test
    public void withoutFillThePlayerIsToldExceptForInterstitialsAndTheEngineIsAnsweredOnce() throws Exception {
        // The interstitial list holds only applovin, which has no fill; for this type the engine
        // is answered without a notice.
        JNIUtils.androidShowPartnerManager("interstitial", "tag", "uuid-2", 22);
        answeredOnce(22);
        assertNull(noOffersShown());

        JNIUtils.androidShowPartnerManager("ads", "tag", "uuid-3", 23);
        answeredOnce(23);
        // Unfilled requests of other types show this notice to the player.
        assertEquals("No offers are available right now. Please try again later.", noOffersShown());

        // An unknown ad type still gets its one answer.
        JNIUtils.androidShowPartnerManager("unknown", "tag", "uuid-4", 24);
        answeredOnce(24);
    }

    @Test
    public void theOfferWallEndsWhenItClosesOrFailsToShow() throws Exception {
        SSAPublisher.hasAd = true;
        JNIUtils.androidShowPartnerManager("offers", "tag", "uuid-5", 25);
        answeredOnce(25);
        assertEquals("[open&uuid=uuid-5&partner_name=supersonic, close&uuid=uuid-5&partner_name=supersonic, completed&uuid=uuid-5&partner_name=supersonic]",
                splunkEvents().toString());

        SSAPublisher.hasAd = false;
        JNIUtils.androidShowPartnerManager("offers", "tag", "uuid-6", 26);
        answeredOnce(26);
        assertEquals("No offers are available right now. Please try again later.", noOffersShown());
    }

    @Test
    public void oneNamedPartnerIsShownOrItsFailureStillAnswers() throws Exception {
        Chartboost.hasAd = true;
        // androidShowPartner bypasses the priority list and goes straight to the named partner.
        JNIUtils.androidShowPartner("chartboost", "ads", "uuid-7", 31);
        answeredOnce(31);
        assertNull(noOffersShown());

        JNIUtils.androidShowPartner("applovin", "ads", "uuid-8", 32);
        answeredOnce(32);
        assertEquals("No offers are available right now. Please try again later.", noOffersShown());

        // With an empty player id the flurry request still answers once.
        DefaultsManager.setAppString("pref.player_id", "");
        JNIUtils.androidShowPartner("flurry", "ads", "uuid-9", 33);
        answeredOnce(33);

        // A partner name that isn't registered gets no answer, even after 500 ms of idling.
        JNIUtils.androidShowPartner("nobody", "ads", "uuid-10", 34);
        testutil.Loopers.idleFor(500);
        assertEquals(0, EngineStub.answers(34).size());
    }

    @Test
    public void anOfferNotChosenLeavesTheBackKeyAndAShowingOfferHoldsTheLockUntilItEnds() throws Exception {
        HyprMXHelper.hasAd = true;
        AppLovinSdk.hasAd = true;
        // hyprmx is last in priority, so applovin is shown and hyprmx's fill goes unused.
        JNIUtils.androidShowPartnerManager("ads", "tag", "uuid-11", 41);
        answeredOnce(41);
        // Once that flow has ended, the back key reaches the game again, seen as a
        // callLuaHandlerNative call.
        game.onBackPressed();
        waitFor("the back key", () -> !EngineStub.calls("callLuaHandlerNative").isEmpty());

        AppLovinSdk.hasAd = false;
        // With applovin empty, hyprmx is chosen and starts an activity for result, holding the
        // lock while it shows.
        JNIUtils.androidShowPartnerManager("ads", "tag", "uuid-12", 42);
        ShadowActivity.IntentForResult offer = shadowOf(game).getNextStartedActivityForResult();
        // While the offer shows, back does not reach the game, and request 43 starts no activity
        // and is never answered.
        game.onBackPressed();
        JNIUtils.androidShowPartnerManager("ads", "tag", "uuid-13", 43);
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        // Delivering the offer's result ends it, releases the lock and answers handler 42.
        shadowOf(game).receiveResult(offer.intent, Activity.RESULT_OK, null);
        answeredOnce(42);
        assertEquals(0, EngineStub.answers(43).size());
        // Only the back press made before the offer reached the game.
        assertEquals(1, EngineStub.calls("callLuaHandlerNative").size());
    }

    @Test
    public void eachFlurryShowRunsInItsOwnSession() throws Exception {
        FlurryAds.hasAd = true;
        // Two flurry shows in a row must each log their own open, close and completed under their
        // own uuid.
        JNIUtils.androidShowPartnerManager("ads", "tag", "uuid-14", 44);
        answeredOnce(44);
        JNIUtils.androidShowPartnerManager("ads", "tag", "uuid-15", 45);
        answeredOnce(45);
        assertEquals("[open&uuid=uuid-14&partner_name=flurry, close&uuid=uuid-14&partner_name=flurry, completed&uuid=uuid-14&partner_name=flurry, "
                + "open&uuid=uuid-15&partner_name=flurry, close&uuid=uuid-15&partner_name=flurry, completed&uuid=uuid-15&partner_name=flurry]",
                splunkEvents().toString());
    }

    @Test
    public void aFailedVideoInitIsTriedAgainAndEachVideoShowCountsOnlyItsOwnViews() throws Exception {
        // The engine asks from its GL thread, so the video init runs later on the UI thread.
        game.getGLView().queueEvent(() -> JNIUtils.androidShowPartnerManager("ads", "tag", "uuid-16", 46));
        answeredOnce(46);
        // Request 46 found no fill anywhere and logged nothing; with supersonic filled now, the
        // next request must try its video setup again and show it.
        SSAPublisher.hasAd = true;
        game.getGLView().queueEvent(() -> JNIUtils.androidShowPartnerManager("ads", "tag", "uuid-17", 47));
        answeredOnce(47);
        SSAPublisher.hasAd = false;
        game.getGLView().queueEvent(() -> JNIUtils.androidShowPartnerManager("ads", "tag", "uuid-18", 48));
        answeredOnce(48);
        // uuid-18 logs open and close but no completed, so the completion seen for uuid-17 is not
        // counted again for the later show.
        assertEquals("[open&uuid=uuid-17&partner_name=supersonic, close&uuid=uuid-17&partner_name=supersonic, completed&uuid=uuid-17&partner_name=supersonic, "
                + "open&uuid=uuid-18&partner_name=supersonic, close&uuid=uuid-18&partner_name=supersonic]", splunkEvents().toString());
    }
}

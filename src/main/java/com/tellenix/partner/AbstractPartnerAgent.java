/*
 * Base class for ad-partner agents that steps each agent through three phases (init, check for
 * offers, show), with a timeout on the first two. The phase number set by initializeWithContext,
 * checkForOffers and showOffer decides which failure handler timeout calls. Subclasses report
 * outcomes through the handle methods, which cancel pending timeouts, pass the result once to that
 * phase's PartnerCallback and then clear it. The timeout length comes from the agent config, in
 * seconds.
 */
package com.tellenix.partner;

import android.content.Intent;
import android.os.Bundle;

import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractPartnerAgent
{
    private final static Logger logger = LoggerFactory.getLogger(AbstractPartnerAgent.class);

    /**
     * Replaced by a fresh Timer on every cancelTimeouts, since a cancelled Timer cannot take new
     * tasks.
     */
    protected Timer _timer;
    private int _timeoutLength = DEFAULT_TIMEOUT_LENGTH;
    /**
     * 0 before init, then 1 for init, 2 for check and 3 for show; timeout uses it to pick the
     * failure path and does nothing at 0.
     */
    private int _phase = 0;
    protected String randomID;
    public String agentName;
    public boolean disabled;
    private PartnerManager _manager;
    /**
     * Starts as the manager's context and is replaced by the one passed to initializeWithContext.
     */
    protected PartnerContext _context;
    protected String _type;
    protected String _tag;
    protected PartnerCallback _initCallbacks;
    protected PartnerCallback _checkCallbacks;
    protected PartnerCallback _showCallbacks;
    protected PartnerTimeoutTask _initTimer;
    protected PartnerTimeoutTask _checkTimer;
    protected PartnerTimeoutTask _showTimer;

    public AbstractPartnerAgent(PartnerManager manager)
    {
        _manager = manager;
        _context = manager.context;
        _timer   = new Timer();
    }

    public void initializeWithContext(PartnerContext context, String type, String tag, PartnerCallback initCallbacks)
    {
        assert context != null;
        logger.info("ParterManager initializeWithContext agent={} type={} tag={}", this.agentName, type, tag);

        _phase   = 1;
        _context = context;
        _type    = type;
        _tag     = tag;

        if (context.agentConfig.containsKey(TIMEOUT_LENGTH_KEY))
        {
            // The config value must be an Integer count of seconds, e.g. 20 schedules the init
            // timeout at 20000 ms; any other type throws ClassCastException here.
            _timeoutLength = (Integer)context.agentConfig.get(TIMEOUT_LENGTH_KEY);
        }
        else
        {
            logger.error("Missing value for {}. Defaulting to {}", TIMEOUT_LENGTH_KEY, DEFAULT_TIMEOUT_LENGTH);
            _timeoutLength = DEFAULT_TIMEOUT_LENGTH;
        }

        _initCallbacks = initCallbacks;
        // Clears timers left from an earlier phase or init before the new tasks are created.
        cancelTimeouts();

        _initTimer  = new PartnerTimeoutTask(this, type, tag, "init");
        // The check task is created here but scheduled only by checkForOffers. A TimerTask can be
        // scheduled just once, so a second checkForOffers without a new init throws
        // IllegalStateException.
        _checkTimer = new PartnerTimeoutTask(this, type, tag, "check");
        _timer.schedule(_initTimer, _timeoutLength * 1000);
    }

    public void checkForOffers(PartnerCallback checkCallbacks)
    {
        _phase          = 2;
        _checkCallbacks = checkCallbacks;
        _timer.schedule(_checkTimer, _timeoutLength * 1000);
    }

    /**
     * No timeout is scheduled for showing; only the callbacks and phase change.
     */
    public void showOffer(PartnerCallback showCallbacks)
    {
        _phase          = 3;
        _showCallbacks  = showCallbacks;

        logger.info("Showing offer for agent={} type={}", this.agentName, _type);
        trackEvent("open");
    }

    protected void onCreate(Bundle savedInstanceState)
    {
    }

    protected boolean onBackPressed()
    {
        return false;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    /**
     * The init callback fires at most once: it is cleared after use, so a later success or timeout
     * finds null and skips it.
     */
    protected void handleInitSuccess()
    {
        cancelTimeouts();
        if (_initCallbacks != null)
        {
            _initCallbacks.successCallback(0, 0);
        }
        _initCallbacks = null;
    }

    protected void handleInitFailure(String message)
    {
        cancelTimeouts();
        if (_initCallbacks != null)
        {
            _initCallbacks.failureCallback(message);
        }
        _initCallbacks = null;
        trackEvent("init_failure");
    }

    protected void handleCheckSuccess(int availableAds)
    {
        cancelTimeouts();
        // A disabled agent turns a successful check into a check failure, reported through
        // failureCallback with the agent's name.
        if (this.disabled)
        {
            handleCheckFailure("Agent " + this.agentName + " is disabled");
            _checkCallbacks = null;
        }
        else
        {
            if (_checkCallbacks != null)
            {
                _checkCallbacks.successCallback(availableAds, 0);
            }
            _checkCallbacks = null;
        }
    }

    protected void handleCheckFailure(String message)
    {
        cancelTimeouts();
        if (_checkCallbacks != null)
        {
            _checkCallbacks.failureCallback(message);
        }
        _checkCallbacks = null;

        trackEvent("check_failure");
    }

    protected void handleShowSuccess(int completedAds, int totalAds)
    {
        cancelTimeouts();
        if (_showCallbacks != null)
        {
            _showCallbacks.successCallback(completedAds, totalAds);
        }
        _showCallbacks = null;

        // Zero completed ads is tracked as "cancel", any other count as "close".
        trackEvent(completedAds == 0 ? "cancel" : "close");
    }

    protected void handleShowFailure(String message)
    {
        cancelTimeouts();
        if (_showCallbacks != null)
        {
            _showCallbacks.failureCallback(message);
        }
        _showCallbacks = null;
        trackEvent("failure");

    }

    public void trackEvent(String event)
    {
        assert agentName != null;
    }

    public void error(String message)
    {
        _manager.error(message);
    }

    public void cancelTimeouts()
    {
        // Cancels every scheduled task of this agent at once, not only the current phase's.
        _timer.cancel();
        _timer.purge();
        _timer = new Timer();
    }

    public void timeout(String error)
    {
        // Timers are cleared first; the chosen handler clears them again and reports the error to
        // the pending callback.
        cancelTimeouts();

        if (_phase == 1)
        {
            handleInitFailure(error);
        }
        else if (_phase == 2)
        {
            handleCheckFailure(error);
        }
        else  if (_phase == 3)
        {
            handleShowFailure(error);
        }
    }

    public void release() { }

    protected String getParam(String param)
    {
        // Builds a config key from agent name and type, e.g. agent "tapjoy", type "ads" and param
        // "appKey" give "partner_tapjoy_ads_appKey".
        return "partner_" + agentName + "_" + _type + "_" + param;
    }
    private static final String TIMEOUT_LENGTH_KEY    = "partner_timeout_length";
    private static final int    DEFAULT_TIMEOUT_LENGTH = 20;
}

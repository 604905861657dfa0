/*
 * Connects the game to the TorsaNex service and hands results back to native code. connect
 * authenticates against the stored activity, either by automatic Yahoo login on the "mobile"
 * connection or by a user id on the "public" one. For Yahoo login it then refreshes the Yahoo
 * session and reads the player's profile. Results reach native code only through callOnConnect or
 * callOnConnectFailure, which queue the native call onto the GL view's thread. start records once,
 * in persistent defaults, whether the install came through a play link.
 */
package com.tellenix.eldorado;

import android.app.Activity;

import com.torsanex.AdTrack;
import com.torsanex.Callback;
import com.torsanex.Client;
import com.torsanex.TorsaNex;
import com.torsanex.TorsaNexError;
import com.torsanex.YahooProfile;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static bridge between native code and the TorsaNex client; all state is static, so only one
 * connection exists at a time and setActivity must run before connect.
 */
public class YahooGames
{
    static final Logger logger = LoggerFactory.getLogger(YahooGames.class);
    /**
     * Null until authenticate succeeds; logout checks it, so logging out before any successful
     * connect does nothing.
     */
    static Client _client = null;
    static Activity _activity;
    /**
     * The authenticate callback reads this field rather than the yahooAuth parameter, so a later
     * connect call changes the branch an earlier pending callback takes.
     */
    static boolean _yahooAuth;

    /**
     * Authenticate with PIO and, for Yahoo auth, fetch the Yahoo profile.
     * @param userId user id used for PIO auth when Yahoo auth is off.
     * @param yahooAuth Yahoo auth or not.
     * @param luaHandler handler notified of the connect result.
     */
    public static void connect(String userId, final boolean yahooAuth, final int luaHandler)
    {
        final Map<String, String> authArgs = new HashMap<String, String>();
        String connectionId;
        _yahooAuth = yahooAuth;

        if (_yahooAuth)
        {
            authArgs.put("yahoologin", "auto");
            connectionId = "mobile"; // yahoo connection
        }
        else
        {
            authArgs.put("userId", userId);
            connectionId = "public";
        }

        logger.info("Yahoo auth connectionId={} yahooAuth={}", connectionId, _yahooAuth);

        TorsaNex.authenticate(_activity, "YOUR_TORSANEX_GAME_ID",
            connectionId, authArgs, null, new Callback<Client>()
            {
                @Override
                public void onSuccess(Client client)
                {
                    YahooGames._client = client;

                    if (_yahooAuth)
                    {
                        // The refresh must finish before the profile is read; a refresh error is
                        // reported to native code as a connect failure carrying the error text.
                        _client.yahoo.refresh(new Callback<Void>()
                        {
                            @Override
                            public void onError(TorsaNexError error)
                            {
                                logger.error("Error connecting in refresh: {}", error.toString());
                                callOnConnectFailure(luaHandler, error.toString());
                            }

                            @Override
                            public void onSuccess(Void arg0)
                            {
                                YahooProfile profile = null;

                                try
                                {
                                    // If reading the profile throws, the error is only logged:
                                    // profile stays null, both strings fall back to empty, and the
                                    // connect is still reported as a success.
                                    profile = _client.yahoo.profiles.getMyProfile();
                                }
                                catch (TorsaNexError e)
                                {
                                    logger.error("TorsaNex exception. e={}", e.toString());
                                }

                                String displayName = (profile != null) ? profile.getDisplayName() : "";
                                String avatarUrl   = (profile != null) ? profile.getAvatarUrl() : "";

                                // The user id comes from the authenticated client, not from the
                                // userId argument, which this Yahoo path does not use.
                                callOnConnect(luaHandler, _client.getConnectUserId(), displayName, avatarUrl);
                            }
                        });
                    }
                }

                @Override
                public void onError(TorsaNexError e)
                {
                    logger.error("Error connecting in authenticate: {}", e.toString());
                    callOnConnectFailure(luaHandler, e.toString());
                }
            }
        );
    }

    /**
     * Logs out the current client but keeps the reference in _client.
     */
    public static void logout()
    {
        logger.debug("logout()");
        if (_client != null)
        {
            _client.logout();
        }
    }

    /**
     * currency must be non-null because it is lower-cased with the English locale for the log
     * line.
     */
    public static void trackPurchase(String currency, int amount) {
        // Purchase reporting is disabled; only logs.
        logger.debug("Yahoo disabled. Not reporting currency={} amount={}", currency.toLowerCase(Locale.ENGLISH), amount);
    }

    /**
     * Starts play-link tracking, then checks the stored preference. Only while it is still empty
     * does it ask AdTrack whether Yahoo installed the app and store "true" or "false", so later
     * starts keep that first answer.
     */
    public static void start(Activity activity, String googleAdvertiserId)
    {
        //Yahoo Tracking via PlayLinks
        AdTrack adTrack = new AdTrack();
        adTrack.start(activity, "YOUR_TORSANEX_GAME_ID", googleAdvertiserId, null);

        String key = "pref.yahoo_PlayLinkInstall";
        String currentAttributionInstall = JNIUtils.defaultsGetStringForKey(key, "");
        if (currentAttributionInstall.isEmpty())
        {
            boolean playLinkInstall = adTrack.isInstalledByYahoo(activity);
            String value = playLinkInstall ? "true" : "false";
            logger.info("Yahoo PIO setting pref={} to {}", key, value);
            JNIUtils.defaultsSetStringForKey(key, value);
        }
    }

    public static void setActivity(Activity activity)
    {
        _activity = activity;
    }

    private native static void onConnect(int nHandler, String userId, String displayName, String avatarUrl);
    /**
     * Queues the result onto the GL thread so the native onConnect runs there and not on the
     * TorsaNex callback thread.
     */
    public static void callOnConnect(int nHandler, String userId, String displayName, String avatarUrl)
    {
        // The main activity is cast to the eldorado activity class to reach its GL view. The
        // handler id travels as text in args and is parsed back on the GL thread, e.g. 42 becomes
        // "42" and then 42 again.
        eldorado appActivity = (eldorado) JNIUtils.sharedManager().getMainActivity();
        final String[] args = new String[] {Integer.toString(nHandler), userId, displayName, avatarUrl};
        appActivity.getGLView().queueEvent(new IGRunnable(args) {
            @Override
            public void run() {
                // The length check matches the four values packed above; the native onConnect then
                // runs on the GL thread.
                if(args != null && args.length == 4) {
                    int theHandler = Integer.parseInt(args[0].toString());
                    YahooGames.onConnect(theHandler, args[1].toString(), args[2].toString(), args[3].toString());
                }
            }
        });
    }

    private native static void onConnectFailure(int nHandler, String error);
    /**
     * Same queuing as callOnConnect with two packed values, the handler id as text and the error
     * message, delivered to the native onConnectFailure on the GL thread.
     */
    public static void callOnConnectFailure(int nHandler, String error)
    {
        eldorado appActivity = (eldorado) JNIUtils.sharedManager().getMainActivity();
        final String[] args = new String[] {Integer.toString(nHandler), error};
        appActivity.getGLView().queueEvent(new IGRunnable(args)
        {
            @Override
            public void run() {
                if(args != null && args.length == 2) {
                    int theHandler = Integer.parseInt(args[0].toString());
                    YahooGames.onConnectFailure(theHandler, args[1].toString());
                }
            }
        });
    }
}

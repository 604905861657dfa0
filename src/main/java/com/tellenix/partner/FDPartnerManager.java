/*
 * Game-specific partner manager kept as one shared instance. init ties it to the game activity,
 * which then runs UI work and the no-offers screen. initWithConfig turns a JSON string into a
 * key-value map for the base manager. configConfig fills in partner credentials and splits the
 * Flurry keyword list. When showing offers finishes, the base handling runs first and then the
 * stored native handler is called with an empty string.
 */
package com.tellenix.partner;

import com.tellenix.eldorado.EldoradoApplication;
import com.tellenix.eldorado.IGRunnable;
import com.tellenix.eldorado.JNIUtils;
import com.tellenix.eldorado.eldorado;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FDPartnerManager extends PartnerManager
{
    private final static Logger logger = LoggerFactory.getLogger(FDPartnerManager.class);

    private eldorado _eldoradoInstance;
    private static FDPartnerManager _instance = null;
    /**
     * Created lazily on the first call; later calls return the same instance.
     */
    public static FDPartnerManager sharedManager()
    {
        if (_instance == null)
        {
            _instance = new FDPartnerManager();
        }
        return _instance;
    }

    /**
     * Must run before showNoOffersAvailable or uiThreading, which use the stored activity; the
     * activity also becomes the Android context agents see.
     */
    public void init(eldorado eldoradoInstance)
    {
        _eldoradoInstance        = eldoradoInstance;
        this.context.androidContext = eldoradoInstance;

    }

    @Override
    protected void configConfig(Map<String, Object> config)
    {
        // Debug builds switch on test mode and use the test Supersonic key.
        context.testMode = EldoradoApplication.IS_DEBUG();
        if (context.testMode)
        {
            // put replaces any value under the same key from the JSON config, so these credentials
            // win over passed-in values.
            config.put("partner_supersonic_ads_api_key",      "YOUR_SUPERSONIC_TEST_API_KEY");
        }
        else
        {
            config.put("partner_supersonic_ads_api_key",      "YOUR_SUPERSONIC_API_KEY");
        }
        config.put("partner_flurry_ads_appKey",           "YOUR_FLURRY_APP_KEY");
        config.put("partner_playhaven_games_token",       "YOUR_PLAYHAVEN_TOKEN");
        config.put("partner_playhaven_games_secret",      "YOUR_PLAYHAVEN_SECRET");
        config.put("partner_playhaven_interstitial_token", "YOUR_PLAYHAVEN_TOKEN");
        config.put("partner_playhaven_interstitial_secret", "YOUR_PLAYHAVEN_SECRET");

        config.put("partner_hyprmx_offers_distributorId", "YOUR_HYPRMX_DISTRIBUTOR_ID");
        config.put("partner_hyprmx_offers_propertyId",    "YOUR_HYPRMX_PROPERTY_ID");
        config.put("partner_hyprmx_ads_distributorId",    "YOUR_HYPRMX_DISTRIBUTOR_ID");
        config.put("partner_hyprmx_ads_propertyId",       "YOUR_HYPRMX_PROPERTY_ID");


        // A comma list such as "a,b,c" is stored as the array {"a","b","c"} under a separate key;
        // nothing is trimmed, so "a, b" keeps the space in " b".
        String keywordStr = (String)config.get("partner_flurry_ads_keywords");
        if (keywordStr != null)
        {
            String [] keywords = keywordStr.split(",");
            config.put("partner_flurry_ads_keywords_dictionary", keywords);
        }
    }

    @Override
    public void handleShowingOffersComplete()
    {
        super.handleShowingOffersComplete();
        JNIUtils.callLuaHandlerWithString(_nHandler, "");
    }

    public void initWithConfig(String jsonConfig)
    {
        Map<String, Object> configObject = new HashMap<String, Object>();

        try
        {
            JSONObject config = new JSONObject(jsonConfig);
            Iterator<?> keys = config.keys();
            while(keys.hasNext())
            {
                String key = (String)keys.next();
                // Values keep their org.json types, so nested objects stay JSONObject or
                // JSONArray.
                configObject.put(key, config.get(key));
            }
        }
        catch (JSONException e)
        {
            // On a parse error the base manager still gets the map, which is empty when the string
            // could not be parsed at all.
            logger.error("Exception parsing jsonConfig. e={}", e);
        }

        super.initWithConfig(configObject);
    }

    @Override
    public void showNoOffersAvailable()
    {
        // Posted to the UI thread so the activity's no-offers view work runs there.
        _eldoradoInstance.runOnUiThread(new IGRunnable()
            {
                @Override
                public void run() {
                    _eldoradoInstance.noOffersAvailable();
                }
            }
        );
    }

    @Override
    protected void uiThreading(Runnable action)
    {
        _eldoradoInstance.runOnUiThread(action);
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }
}

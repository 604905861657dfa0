/*
 * Holds the shared partner state: agents by name, priority stacks by ad type, the config map and
 * the Android context. initWithConfig registers a fixed set of agents, leaving out Flurry and
 * HyprMX in Amazon builds, then builds a priority stack from each "partner_priority" key. Agents
 * are looked up by the name they were registered under, which also becomes their agentName. UI
 * work is passed on to the manager.
 */
package com.tellenix.partner;

import android.content.Context;

import com.tellenix.eldorado.EldoradoApplication;
import com.tellenix.partner.partners.AppLovinAgent;
import com.tellenix.partner.partners.TordeTecAgent;
import com.tellenix.partner.partners.ChartboostAgent;
import com.tellenix.partner.partners.FlurryAgent;
import com.tellenix.partner.partners.HyprMXAgent;
import com.tellenix.partner.partners.SupersonicAgent;
import com.tellenix.partner.partners.TapJoyAgent;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartnerContext
{
    private final static Logger logger = LoggerFactory.getLogger(PartnerContext.class);
    private PartnerManager _manager;
    public Map<String, AbstractPartnerAgent> agentRegistry;
    public Map<String, String []> priorityRegistry;
    public Map<String, Object> agentConfig;
    public Context androidContext;
    public boolean testMode = false;

    public PartnerContext(PartnerManager manager)
    {
        agentRegistry = new HashMap<String, AbstractPartnerAgent>();
        priorityRegistry = new HashMap<String, String []>();
        _manager = manager;
    }

    public void initWithConfig(Map<String, Object> config)
    {
        assert _manager != null;
        assert config != null;

        // The map is stored as given, not copied, so later changes to it show through agentConfig.
        this.agentConfig = config;

        if (EldoradoApplication.USES_AMAZON_STORE())
        {
            logger.debug("Flurry disabled in Amazon build.");
        }
        else
        {
            registerAgentWithKey("flurry", new FlurryAgent(_manager));
        }

        registerAgentWithKey("tapjoy", new TapJoyAgent(_manager));
        registerAgentWithKey("supersonic", new SupersonicAgent(_manager));
        registerAgentWithKey("tordetec", new TordeTecAgent(_manager));
        registerAgentWithKey("applovin", new AppLovinAgent(_manager));
        registerAgentWithKey("chartboost", new ChartboostAgent(_manager));

        if (!EldoradoApplication.USES_AMAZON_STORE())
        {
            registerAgentWithKey("hyprmx", new HyprMXAgent(_manager));
        }

        try
        {
            // Keys like "partner_priority_<type>" register a priority stack for <type>
            for (String key : config.keySet())
            {
                if (key.startsWith("partner_priority"))
                {
                    // The type is the text after the last underscore, e.g. "partner_priority_ads"
                    // gives "ads"; a type with its own underscore keeps only its last part, as
                    // "partner_priority_rewarded_video" gives "video".
                    int underscore        = key.lastIndexOf('_');
                    String correctKey     = key.substring(underscore + 1);
                    // The value must be a String; anything else throws ClassCastException, caught
                    // below, which also stops registration of keys not yet reached.
                    registerPriorityStackWithType(correctKey, (String)config.get(key));
                }
            }
        }
        catch (Exception e)
        {
            logger.error("Exception registering priorities: e={}", e.toString());
        }
    }

    public void registerAgentWithKey(String key, AbstractPartnerAgent agent)
    {
        // Sets the agent's name, used by getParam and logging, and replaces any agent already
        // stored under that key.
        agent.agentName = key;
        this.agentRegistry.put(key, agent);
    }

    public void registerPriorityStackWithType(String type, String stack)
    {
        // The comma-separated names become the array, e.g. "tapjoy,supersonic" gives
        // {"tapjoy","supersonic"}; spaces are kept, and a later stack for the same type replaces
        // the earlier one.
        String [] priorities = stack.split(",");
        logger.info("registerPriorityStackWithType type={} stack={}", type, stack);
        this.priorityRegistry.put(type, priorities);
    }

    public AbstractPartnerAgent getAgentForKey(String key)
    {
        return this.agentRegistry.get(key);
    }

    public void uiThreading(Runnable action)
    {
        this._manager.uiThreading(action);
    }
}

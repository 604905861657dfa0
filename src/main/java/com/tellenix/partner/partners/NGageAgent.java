/*
 * Bridges the nGage SDK to the game through a lazily created singleton. Activity lifecycle calls
 * create the SDK instance with a store-specific key, poll it for pending rewards on resume, and
 * tear it down on destroy. doCommand parses "name=value" strings that complete actions, show
 * achievements, enable or disable the bridge. nGageReward forwards positive rewards to Lua as a
 * JSON claim. _disabled starts true, and only a player_id command clears it, so actions,
 * achievements and resume polling do nothing until then; onDestroy and disable set it again.
 */
package com.tellenix.partner.partners;

import android.app.Activity;

import com.tellenix.eldorado.CONST;
import com.tellenix.eldorado.EldoradoApplication;
import com.tellenix.eldorado.JNIUtils;
import com.drarelin.ngage.nGage;
import com.drarelin.ngage.nGageListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Not a partner agent: a singleton NGageAgent serves as the nGage reward listener,
// and rewards are forwarded to Lua from nGageReward.
public class NGageAgent
	implements nGageListener
{
	private static final Logger logger = LoggerFactory.getLogger(NGageAgent.class);
	private nGage _nGage;
	private boolean _disabled = true;
	private static NGageAgent _instance;
	
	public static NGageAgent sharedManager()
	{
		if(_instance == null)
			_instance = new NGageAgent();
		return _instance;
	}
	
	public void doCommand(String cmd)
	{
		logger.info("doCommand: {}", cmd);
		// For example, "action=level_up" splits into ["action", "level_up"], while
		// "show_achievements" splits into a single token. In "a=b=c" only the second token is ever
		// used.
		String[] tokens = cmd.split("=");
		if(tokens.length < 1)
		{
			logger.error("ngage_bad_command: {}", cmd);
			return;
		}

		String command = tokens[0];

		if(command.equalsIgnoreCase("action"))
		{
			if(tokens.length < 2)
			{
				logger.error("ngage_bad_command: {}", cmd);
				return;
			}
			// Well-formed actions are dropped silently while the bridge is disabled or before
			// onCreate.
			if(_disabled || _nGage == null)
				return;

			String action = tokens[1];
			logger.info("nGage.completeAction('{}')", action);
			_nGage.completeAction(action);
		}
		else if(command.equalsIgnoreCase("show_achievements"))
		{
			if (_disabled || _nGage == null)
				return;

			logger.info("nGage.showAchievements()");
			_nGage.showAchievements();
		}
		else if (command.equalsIgnoreCase("player_id"))
		{
			if(tokens.length < 2)
			{
				logger.error("ngage_bad_command: {}", cmd);
				return;
			}
			// The player id value is only logged. Receiving it is what enables the bridge.
			String token = tokens[1];
			_disabled = false;
			logger.info("nGage player_id={}", token);
			
			if(_nGage != null)
			{
				// Pending rewards are requested at once if the SDK already exists, without waiting
				// for the next onResume.
				_nGage.getPendingRewards();
			}
		}
		else if (command.equalsIgnoreCase("disable"))
		{
			_disabled = true;
		}
		else
		{
			logger.error("invalid_ngage_command_{}", cmd);
		}
	}

	public void onCreate(Activity activity)
	{
		// Repeated onCreate calls do nothing until onDestroy clears _nGage.
		if(_nGage == null)
		{
			logger.info("nGage onCreate");
			_nGage = nGage.getInstance();

			if(EldoradoApplication.USES_AMAZON_STORE())
			{
				_nGage.onCreate(activity, "YOUR_NGAGE_AMAZON_APP_KEY");
			}
			else
			{
				_nGage.onCreate(activity, "YOUR_NGAGE_APP_KEY");
			}
			
			// Registering this singleton is how rewards reach nGageReward.
			_nGage.setRewardListener(this);
			if(EldoradoApplication.IS_DEBUG())
				_nGage.showDebugLog(true);
		}
	}
	
	public void onResume()
	{
		if ( _nGage != null && !_disabled )
		{
			logger.info("nGage.getPendingRewards()");
			_nGage.getPendingRewards();			
		}
	}
	
	public void onDestroy()
	{
		if ( _nGage != null )
		{
			logger.info("nGage.onDestroy()");
			
			_nGage.onDestroy();
			// Clearing the field lets a later onCreate create the SDK instance again.
			_nGage = null;
		}
		
		_disabled = true;
	}

	@Override
	public void nGageReward(int unitsEarned, String claimCode) {
		logger.info("nGage nGageReward({}, '{}')", unitsEarned, claimCode);
		
		if(unitsEarned > 0)
		{
			// For example, 5 units with claim code "abc" give {"ngage_token":"abc", "amount":5}.
			// Rewards of zero or fewer units are only logged.
			String msg = "{\"ngage_token\":\"" + claimCode + "\", \"amount\":" + unitsEarned + "}";
			logger.debug("Sending ngage claim to lua payload={}", msg);
			JNIUtils.callLuaHandleCommand(CONST.kLBMessage_ngage_claim, msg);
		}
	}
	
}

/*
 * Picks one partner ad offer per request from agents ranked by configured priority, shows it, and
 * sends open, opt-in, close and completed events to Splunk. showOffer looks up the ordered partner
 * keys for a type and starts each agent's init and then its offer check; whichever callback fires,
 * each key ends in one checkForCompletion call. When the answers equal the number of keys, the
 * lowest-index agent with offers is shown, the other candidates are released and the counters
 * reset. _locked holds from the start of a show until handleShowingOffersComplete, and the
 * lifecycle methods fan out to every registered agent.
 */
package com.tellenix.partner;

import android.content.Intent;
import android.os.Bundle;

import com.tellenix.eldorado.SplunkLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PartnerManager {
	private static final Logger logger = LoggerFactory.getLogger(PartnerManager.class);
	
	/**
	 * Base for every Splunk event here; each dispatch clones it and appends its own event_type,
	 * uuid and partner_name arguments.
	 */
	public static SplunkLog splunk = new SplunkLog().setArgs("&event_name=partner_ad").setLog("log").setLogger(logger);

	public static final String[] _OPT_IN_TAGS = {"nativeclient.partermanager.lobby_card", "nativeclient.partermanager.sng_waiting", "nativeclient.partermanager.sng_waiting_prompt","nativeclient.partermanager.store", "nativeclient.partermanager.promo_banner", "nativeclient.partermanager.sng_summary", "nativeclient.partermanager.test_click"};
	/**
	 * Set while an offer is on screen. showOffer refuses new requests until
	 * handleShowingOffersComplete clears it.
	 */
	private boolean _locked = false;
	/**
	 * True for interstitial requests; it only suppresses the no-offers UI, and the lock is still
	 * released.
	 */
	private boolean _silent = false;
	
	protected int _nHandler = 0;
	
	/**
	 * Answers received for the current request; when the count reaches _availablePartners, the
	 * number of priority keys, the decision is made.
	 */
	protected int _partnersChecked = 0;
	protected int _availablePartners = 0;
	protected boolean _disabled = false;
	
	public PartnerContext context;
	
	/**
	 * Agents that reported offers, keyed by priority index as a string, so "0" is the most
	 * preferred.
	 */
	private Map<String, AbstractPartnerAgent> _validPartners = null;
	
	public PartnerManager() {
		context = new PartnerContext(this);
		_validPartners = new HashMap<String, AbstractPartnerAgent>();
	}
	
	/**
	* Tell the manager not to show any offers.
	* @param isDisabled 
	 */
	
	public void disable(boolean isDisabled) { _disabled = isDisabled; }
	
	/**
	* Call this after instantiating to configure initial partner details. 
	* @param config 
	 */
	
	public void initWithConfig(Map<String, Object> config) {
		// A null config becomes an empty map, so configConfig and the context both get a map.
		if (config == null) {
			config = new HashMap<String, Object>();	
		}
		
		// Runs before the context sees the same map, so entries the subclass adds here reach the
		// context.
		configConfig(config);
		context.initWithConfig(config);
	}
	
	/**
	* Proxy the lifecycle methods and pass the back-button.
	* @param savedInstanceState 
	 */
	
	public void onCreate(Bundle savedInstanceState) {
		for (AbstractPartnerAgent partner : context.agentRegistry.values()) {
			partner.onCreate(savedInstanceState);
		}
	}
	
	/**
	 * Stops at the first agent that consumes the press; false means none did.
	 */
	public boolean onBackButton()
	{
		for (AbstractPartnerAgent partner : context.agentRegistry.values()) {
			if (partner.onBackPressed()) {
				return true;
			}
		}
		
		return false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (AbstractPartnerAgent partner : context.agentRegistry.values()) {
			partner.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Close is always logged, and completed only for a positive count, so a failed show (count 0)
	 * logs close alone.
	 */
	private void logShowingOffersComplete(String agentName, int partnersComplete, String uuid) {
		 // Dispatch to splunk that the ad has been closed.
		splunk.clone().setArgs("&event_type=close&uuid="+uuid+"&partner_name="+agentName).dispatch();
		if (partnersComplete > 0) {
			
			// Dispatch to splunk that the ad has been completed.
			splunk.clone().setArgs("&event_type=completed&uuid="+uuid+"&partner_name="+agentName).dispatch();
		}
	}
	
	
	public void error(String message) {
		logger.error("{}",message);
	}
	
	public void showOffer(final String type, final String tag, String randomID, int nHandler) {
		if (_locked) {
			logger.warn("Cannot showOffer, locked. type={} tag={}",type,tag);
			
		} else {
			_silent = type.equals("interstitial");
			_nHandler = nHandler;
			
			// Disabled requests contact no agent: the no-offers UI appears unless silent, then the
			// lock is released.
			if(_disabled) {
				if (!_silent) {
					showNoOffersAvailable();
				}
				handleShowingOffersComplete();
				
				logger.warn("PartnerManager disabled. Not showing offers.");
				return;
			}
			
			String[] partners = context.priorityRegistry.get(type);
	
			// With no keys nothing would ever call checkForCompletion, so the request ends here.
			if (partners == null || partners.length == 0) {
				logger.warn("Nothing configured for type={}. Skipping showing.",type);
				
				handleShowingOffersComplete();
				return;
			}
			
			// Set before the loop because the missing-agent branch calls checkForCompletion
			// synchronously inside it.
			_partnersChecked = 0;
			_availablePartners = partners.length;
			
			for (int priority = 0; priority < _availablePartners; priority++) {
				final String partnerKey = partners[priority];
				final int f_priority = priority;
				
				AbstractPartnerAgent partner = context.getAgentForKey(partnerKey);
				
				if (partner != null) {
					
					// Set random ID of partner agent
					partner.randomID = randomID;
					
					// Init success leads to an offer check; only a check with offers registers the
					// agent, and every success or failure branch counts one answer.
					PartnerCallback initCallbacks = new PartnerCallback(partner, this, type){
						@Override
						public void successCallback(int offerCount, int assetsLoaded) {
							PartnerCallback checkCallbacks = new PartnerCallback(_agent, _manager, _type) {
								@Override
								public void successCallback(int offerCount, int assetsLoaded) {
									if (offerCount > 0) {
										_manager.addValidPartner(_agent, f_priority);
									}
									_manager.checkForCompletion(_type);
								}

								@Override
								public void failureCallback(String errorMessage) {
									_manager.error(errorMessage);
									_manager.checkForCompletion(_type);
								}
							};
	
							_agent.checkForOffers(checkCallbacks);
						}

						@Override
						public void failureCallback(String errorMessage) {
							_manager.error(errorMessage);
							_manager.checkForCompletion(_type);
						}
					};
	
					partner.initializeWithContext(context, type, tag, initCallbacks);
					
				} else {
					// A key without an agent still counts as answered.
					logger.info("No agent for showing available for type={} partner={}",type,partnerKey);
					checkForCompletion(type);
				}
			}
		}
	}
	
	/**
	 * Shows one named partner with tag "testing", without the priority list or counters; zero
	 * offers or any failure shows the no-offers UI whatever _silent is, then unlocks.
	 */
	public void showPartner(final String partnerKey, final String type, String randomID, int nHandler) {
		final AbstractPartnerAgent partner = context.getAgentForKey(partnerKey);
		
		if (partner == null) {
			logger.info("Agent for partner={} type={} not found.", partnerKey, type);
		} else {
			_nHandler = nHandler;
			
			PartnerCallback initCallbacks = new PartnerCallback(partner, this, type){
				@Override
				public void successCallback(int offerCount, int assetsLoaded) {
					PartnerCallback checkCallbacks = new PartnerCallback(_agent, _manager, _type) {
						@Override
						public void successCallback(int offerCount, int assetsLoaded) {
							if (offerCount == 0) {
								_manager.showNoOffersAvailable();
								_manager.handleShowingOffersComplete();
								
							} else {
								handleShowingOffer();
								PartnerCallback showCallbacks = new PartnerCallback(partner, PartnerManager.this, type){
									@Override
									public void successCallback(int offerCount, int assetsLoaded) {
										_manager.handleShowingOffersComplete();
									}
									
									@Override
									public void failureCallback(String errorMessage) {
										
										logger.error(errorMessage);
										_manager.showNoOffersAvailable();
										_manager.handleShowingOffersComplete();
									}
								};
										
								partner.showOffer(showCallbacks);
								logger.info("PartnerManager: Starting partner {} for {}",partnerKey, type);
							}
						}

						@Override
						public void failureCallback(String errorMessage) {
							_manager.error(errorMessage);
							_manager.showNoOffersAvailable();
							_manager.handleShowingOffersComplete();
						}
					};
					
					_agent.checkForOffers(checkCallbacks);
				}

				@Override
				public void failureCallback(String errorMessage) {
					_manager.error(errorMessage);
					_manager.showNoOffersAvailable();
					_manager.handleShowingOffersComplete();
				}
			};
		
			partner.initializeWithContext(context, type, "testing", initCallbacks);
		}
	}
	
	/**
	 * Only the call that makes _partnersChecked equal _availablePartners acts; earlier calls just
	 * count.
	 */
	public synchronized void checkForCompletion(String type) {
		_partnersChecked++;
		logger.debug("checkForCompletion _availablePartners={} _partnersChecked={}",_availablePartners,_partnersChecked);
		
		
		boolean hasAgent = false;
		if (_partnersChecked == _availablePartners) {
			// We don't allow the PartnerManager to show ads if it has been disabled.
			
			if(!_disabled && _availablePartners 	> 0)  {
				AbstractPartnerAgent partner = null;
				// First valid index wins: with keys a, b, c where a had no offers and b and c did,
				// index 1 (b) is shown and c is released below.
				for (int i = 0; i < _availablePartners; i++) {
	
					partner = _validPartners.get(Integer.toString(i));
					if (partner != null) {
						hasAgent = true;
						handleShowingOffer();
		
						if (Arrays.asList(_OPT_IN_TAGS).contains(partner._tag)) {
							// Dispatch to splunk that the user opted in.
							splunk.clone().setArgs("&event_type=opt_in&uuid="+partner.randomID+"&partner_name="+partner.agentName).dispatch();
						}
						
						// Dispatch to splunk that the ad has been opened.
						splunk.clone().setArgs("&event_type=open&uuid="+partner.randomID+"&partner_name="+partner.agentName).dispatch();
						
						
						// Both outcomes log close and unlock; success may add completed, while
						// failure also shows the no-offers UI.
						PartnerCallback showCallbacks = new PartnerCallback(partner, this, type) {
							@Override
							public void successCallback(int partnersComplete, int assetsLoaded) {
								logShowingOffersComplete(_agent.agentName, partnersComplete, _agent.randomID);
								_manager.handleShowingOffersComplete();
							}
							
							@Override
							public void failureCallback(String errorMessage) {
								_manager.showNoOffersAvailable();
								logger.error(errorMessage);
								logShowingOffersComplete(_agent.agentName, 0, _agent.randomID);
								_manager.handleShowingOffersComplete();
							}
						};
							
						partner.showOffer(showCallbacks);
						
						break;
					}
					
				}
				
				// partner is non-null only if the loop broke on a found agent, since an exhausted
				// loop ends on a null lookup.
				if (partner != null) {
					for(AbstractPartnerAgent changedAgent : _validPartners.values()) {
						if (partner != changedAgent) {
							changedAgent.release();
						}
					}
				}
			}
			
			// Nothing was shown, because of disabling or no offers: unlock, with the no-offers UI
			// unless silent.
			if (!hasAgent) {
				if (!_silent) {
					showNoOffersAvailable();
				}
				
				handleShowingOffersComplete();
			}
			
			// Clear the state for the next request.
			reset();
			
		}
	}
	
	public void addValidPartner(AbstractPartnerAgent agent, int priority) {
		_validPartners.put(Integer.toString(priority), agent);
	}
	
	/**
	 * Clears the counters and the valid agents. Done at the end of every counted request; the
	 * lock stays until the show ends.
	 */
	public void reset() {
		_partnersChecked = 0;
		_availablePartners = 0;
		
		if (_validPartners != null) {
			_validPartners.clear();
		}
	}
	
	protected abstract void uiThreading(Runnable r);
	protected abstract void configConfig(Map<String, Object> config);

	protected abstract void showNoOffersAvailable();
	
	/**
	 * Both show paths call this right before asking an agent to show, so showOffer refuses new
	 * requests meanwhile.
	 */
	protected void handleShowingOffer()
	{
		_locked = true;
	}

	public void handleShowingOffersComplete()
	{
		_locked = false;
	}
}

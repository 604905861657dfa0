/*
 * Timer task that, when it fires, tells its agent it timed out, passing one message built from the
 * tag, type, agent name and error key.
 */
package com.tellenix.partner;

import java.util.TimerTask;

public class PartnerTimeoutTask extends TimerTask {
	private String _type = null;
	private String _tag = null;
	private AbstractPartnerAgent _agent = null;
	private String _errorKey = null;
	
	public PartnerTimeoutTask(AbstractPartnerAgent agent, String type, String tag, String errorKey) {
		_type = type;
		_tag = tag;
		_agent = agent;
		_errorKey = errorKey;
	}
	
	@Override
	public void run() {
		_agent.timeout("Timeout error. tag="+_tag+" type="+_type+" name="+_agent.agentName+" error="+_errorKey);
	}
}

/*
 * Wraps a server reply to a session-creation request and reads its host, start port, session id,
 * token, end-user id and nested app and campaign objects from the reply's data. The data is
 * fetched once in the constructor and every getter reads it on each call.
 */
package com.belriza.api.model;

import com.belriza.util.JSONWrapper;

public class CreateSessionResponse {
	
	private ServerResponse response;
	private JSONWrapper data;
	
	public CreateSessionResponse(ServerResponse r) {
		response = r;
		data = response.getData();
	}
	
	public String getHost() {
		return data.getString("host");
	}
	
	public int getStartPort() {
		return data.getInt("start_port", 0);
	}

	public long getSessionId() {
		return data.getLong("session_id", 0);
	}
	
	public String getSessionToken() {
		return data.getString("session_token");
	}
	
	public String getEndUserId() {
		return data.getString("end_user_id");
	}
	
	public AppInfo getAppInfo() {
		JSONWrapper data = this.data.getObject("app");
		return data == null ? null : new AppInfo(data);
	}
	
	
	public CampaignInfo getCampaignInfo() {
		JSONWrapper data = this.data.getObject("campaign");
		return data == null ? null : new CampaignInfo(data);
	}
	
	
	public ServerResponse getResponse() {
		return response;
	}
	
	/**
	 * Success needs a 200-status response plus a nonzero session id, a non-null host and a nonzero
	 * start port, so a 200 reply lacking any of these counts as failed.
	 */
	public boolean isSuccess() {
		return response != null && 
				response.isSuccess() &&
				getSessionId() != 0 &&
				getHost() != null &&
				getStartPort() != 0;
	}
}

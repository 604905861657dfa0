/*
 * Parses an init reply into three synchronized lists at construction (test machines, campaigns and
 * positive disabled campaign ids), but only when the status means success. Each list is parsed in
 * its own try block, so a JSONException in one leaves the others intact. A failure partway through
 * an array keeps the entries added before it. The flag getters read the reply data on each call.
 */
package com.belriza.api.model;

import android.util.Log;

import com.belriza.util.JSONWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitResponse {

    public static final String TAG = InitResponse.class.getSimpleName();
    
	/**
	 * Host, port and data center come only from the parsing below. Latency stays 0 until a caller
	 * sets it.
	 */
	public static class TestMachine {
		private String datacenter;
		private String host;
		private int port;
		private int latency;
		
		public String getDatacenter() {
			return datacenter;
		}
		
		public String getHost() {
			return host;
		}
		
		public int getPort() {
			return port;
		}
		
		public void setLatency(int latencyMs) {
			latency = latencyMs;
		}
		
		public int getLatency() {
			return latency;
		}
		
		@Override
		public String toString() {
			return String.format(Locale.ENGLISH, "TestMachine <%s:%d, latency: %d>", host, port, latency);
		}
	}
	
	private ServerResponse response;
	private List<TestMachine> testMachines;
	private List<CampaignInfo> campaigns;
	private List<Long> disabledCampaigns;
	
	public InitResponse(ServerResponse r) {
		response = r;
		// The getters return these lists themselves, so callers share them and see each other's
		// changes.
		testMachines = Collections.synchronizedList(new ArrayList<TestMachine>());
		campaigns = Collections.synchronizedList(new ArrayList<CampaignInfo>());
		disabledCampaigns = Collections.synchronizedList(new ArrayList<Long>());
		if (r.isSuccess()) {
			try {
				JSONArray array = r.getData().getJSONArray("test_machines");
				if(array != null) {
					for(int i=0; i<array.length(); i++) {
						// These org.json getters throw JSONException on a missing key or wrong
						// type, which stops this array's loop.
						JSONObject json = array.getJSONObject(i);
						TestMachine machine = new TestMachine();
						machine.datacenter = json.getString("datacenter");
						machine.host = json.getString("host");
						machine.port = json.getInt("port");
						testMachines.add(machine);
					}
				}
			} catch (JSONException e) {
				Log.w(TAG, "Error parsing machines", e);
			}
			
			try {
				JSONArray array = r.getData().getJSONArray("campaigns");
				if(array != null) {
					for(int i=0; i<array.length(); i++) {
						JSONObject json = array.getJSONObject(i);
						CampaignInfo campaign = new CampaignInfo(new JSONWrapper(json));
						campaigns.add(campaign);
					}
				}
			} catch (JSONException e) {
				Log.w(TAG, "Error parsing campaigns", e);
			}
			
			try {
				JSONArray array = r.getData().getJSONArray("disabled_campaigns");
				if(array != null) {
					for(int i=0; i<array.length(); i++) {
						long json = array.getLong(i);
						// Only ids above zero are kept, so 0 and negative entries are dropped.
						if(json > 0) {
							disabledCampaigns.add(json);
						}
						
					}
				}
			} catch (JSONException e) {
				Log.w(TAG, "Error parsing disabled campaigns");
			}
		}
	}

	public boolean isSuccess() {
		return response.isSuccess();
	}

	/**
	 * Unlike the other flags, enabled falls back to false when absent.
	 */
	public boolean isEnabled() {
		return response.getData().getBoolean("enabled", false);
	}
	
	public boolean isBlurEnabled() {
		return response.getData().getBoolean("blur_enabled", true);
	}

	public boolean isAdFetchingEnabled() {
		return response.getData().getBoolean("fetch_ads", true);
	}

	public boolean shouldTestLatency() {
		return response.getData().getBoolean("latency_test", true);
	}

	public List<InitResponse.TestMachine> getTestMachines() {
		return testMachines;
	}

	public List<CampaignInfo> getCampaigns() {
		return campaigns;
	}

    public List<Long> getDisabledCampaigns() {
        return disabledCampaigns;
    }
}

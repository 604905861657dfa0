/*
 * Holds an HTTP-style status code and the JSON body wrapped in a JSONWrapper. Success means
 * exactly 200, and the one-argument constructor assumes 200.
 */
package com.belriza.api.model;

import com.belriza.api.ApiClient;
import com.belriza.util.JSONWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerResponse {

	private int statusCode;
	private JSONWrapper data;
	
    public static final String TAG = ApiClient.class.getSimpleName();
    
	
	public ServerResponse(JSONObject json) {
		this(200, json);
	}
	
	public ServerResponse(int status, JSONObject json) {
		statusCode = status;
		data = new JSONWrapper(json);
	}
	
	public int getStatusCode() {
		return statusCode;
	}
	
	public boolean isSuccess() {
		return statusCode == 200;
	}
	
	protected List<String> getAllKeys() {
		ArrayList<String> keys = new ArrayList<String>();
		
		if (data != null) {		
			Iterator<String> iter = data.keys();
			while (iter.hasNext()) {
				keys.add(iter.next());
			}
		}
		
		return keys;
	}
	
	public JSONWrapper getData() {
		return data;
	}
	
	/**
	 * Reads data[field][index][key]; for example, ("items", 2, "name") reads the name of the third
	 * item. A JSONException at any step leaves the result null.
	 */
	protected String getStringFromArray(String field, int index, String key) {
		String value = null;
		if (data != null) {
			try {
				value = data.getJSONArray(field).getJSONObject(index).getString(key);
			} catch (JSONException e) {
				// eat exception
			}
		}
		
		return value;
	}
	
	/**
	 * Same path as getStringFromArray, but a failure yields 0, which cannot be told apart from a
	 * stored 0.
	 */
	protected int getIntFromArray(String field, int index, String key) {
		int value = 0;
		if (data != null) {
			try {
				value = data.getJSONArray(field).getJSONObject(index).getInt(key);
			} catch (JSONException e) {
				// eat exception
			}
		}
		
		return value;
	}

}

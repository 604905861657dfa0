/*
 * Background start-up job that settles a device identifier, then either creates the user on the
 * server or logs it in, and finally marks the owner initialized so waiting tasks can go on.
 */
package com.drarelin.ngage;

import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

class DeviceLoginTask implements Runnable {
	final nGage owner;
	
	DeviceLoginTask(nGage owner) {
		this.owner = owner;
	}
	
		public void run() {

		try {
			String openUDID = owner.api.getAdvertisingId();
			// An id already set is kept; an empty advertising id falls back to the IMEI, and an
			// empty IMEI to the MAC address.
			if (owner.deviceId == null)
			    owner.deviceId = openUDID;
			if ((owner.deviceId != null) && (owner.deviceId.equals("")))
				owner.deviceId = owner.api.getImei();
			if ((owner.deviceId != null) && (owner.deviceId.equals("")))
			    owner.deviceId = owner.api.getMacAddress();

			SharedPreferences prefs = owner.rootActivity.getPreferences(0);
			String truthStr = prefs.getString(owner.apiKeyPref, "");

			// The preference is written only after create returns success 1, so until then each
			// launch sends create again.
			if (!truthStr.equals("usercreated")) {
				// create the user and remember that it was created
				EngageApiClient api = owner.api;
				String reqParams = api.buildDeviceParams();
				JSONObject result = null;
				try {
					result = new JSONObject(api.sendRequest("create", reqParams));
					result = result.getJSONObject("result");
					if (result.getInt("success") == 1) {
						SharedPreferences.Editor localEditor = api.nGageApp.rootActivity.getPreferences(0).edit();
						localEditor.putString(api.nGageApp.apiKeyPref, "usercreated");
						localEditor.commit();
					}
					api.handleLaunchResponse(result);
				} catch (Exception ex) {
					if (result != null)
						api.postExceptionLog("create" + Log.getStackTraceString(ex), result.toString());
					ex.printStackTrace();
				}
			} else
			    owner.loginUserWithOpenUDID();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Set even after a failure, since ShowAchievementsTask spins until this flag is true.
		owner.initialized = true;
	}
}

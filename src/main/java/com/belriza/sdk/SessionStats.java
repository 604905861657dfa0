/*
 * Collects per-session statistics in a key/value map. Network type, network name and device name
 * are recorded at construction, and elapsed times are measured between startTimerFor and
 * finishTimerFor on the same key. getStats returns the map itself, so later entries appear in it.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.DONUT)
public class SessionStats {

    private Context context;
    private Map<String, Object> data;
    private Map<String, Long> startTimes;

    protected SessionStats(Context context) {
        data = new HashMap<String, Object>();
        startTimes = new HashMap<String, Long>();
        this.context = context;
        recordDeviceInfo();
    }

    protected void startTimerFor(String field) {
        startTimes.put(field, System.currentTimeMillis());
    }

    /**
     * Stores the milliseconds since the matching startTimerFor; with no start it records nothing.
     * The start entry is kept, so a second finish measures from the same start.
     */
    protected void finishTimerFor(String field) {
        Long startTime = startTimes.get(field);

        if (startTime != null) {
            long delta = System.currentTimeMillis() - startTime;
            data.put(field, delta);
        }
    }

    protected void put(String key, Object val) {
        data.put(key, val);
    }

    /**
     * Connectivity is the type name plus any subtype in brackets, for example "MOBILE [LTE]". On
     * mobile the operator name is stored under the ssid key. With no active network the method
     * returns before device_name is written, while a SecurityException skips only the network
     * details.
     */
    protected void recordDeviceInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        try {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (networkInfo == null) {
                return;
            }

            String connectivity = networkInfo.getTypeName();
            String subType = networkInfo.getSubtypeName();

            if (subType != null && subType.length() > 0) {
                connectivity += " [" + subType + "]";
            }

            data.put("connectivity", connectivity);

            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();

                if (connectionInfo != null && connectionInfo.getSSID() != null) {
                    data.put("ssid", connectionInfo.getSSID());
                }
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                data.put("ssid", telephonyManager.getNetworkOperatorName());
            }
        } catch (SecurityException e) {
            // missing permission: network details are skipped
        }

        data.put("device_name", getDeviceName());
    }

    /**
     * Avoids repeating the manufacturer when the model already begins with it; startsWith is
     * case-sensitive.
     */
    protected String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    protected Map<String,Object> getStats() {
        return data;
    }
}

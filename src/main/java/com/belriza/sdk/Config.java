package com.belriza.sdk;

import com.belriza.api.model.DeviceInfo;

/**
 * Device and store settings sent to the server and used to pick creatives.
 */
public class Config {
    /**
     * A fixed store name; getStore always returns it.
     */
    public static final String STORE = "google_play";

    public enum Orientation {
        PORTRAIT, LANDSCAPE
    }

    public static DeviceInfo.FormFactor getDeviceType() {
        // This needs VoxelSDK's app context, and it looks the device up again on every call.
        return DeviceInfo.getCurrentDevice(VoxelSDK.getAppContext()).getFormFactor();
    }

    /**
     * The form factor as the server counts it: 1 for a phone, 2 for a tablet.
     */
    public static int getFormFactor() {
        return getDeviceType().getServerValue();
    }

    public static String getStore() {
        return STORE;
    }
}

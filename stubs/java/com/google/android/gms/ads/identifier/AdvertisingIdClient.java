/*
 * Stand-in for Google Play services' advertising-id client (com.google.android.gms.ads.identifier),
 * which can't be had here. The id is derived from the device's ANDROID_ID; ad tracking is never
 * limited.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class AdvertisingIdClient {

    /**
     * Unlike the Play services client, which throws IllegalStateException when called on the main
     * thread, this stub answers on any thread.
     */
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, IllegalStateException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            throw new GooglePlayServicesNotAvailableException(0);
        }
        return new Info(UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString(), false);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}

/*
 * Stand-in for Amazon Device Messaging (com.amazon.device.messaging), a push service that can't be
 * had here. This is not an Amazon device, so ADM is not supported.
 */
package com.amazon.device.messaging;

import android.content.Context;

public class ADM {
    public ADM(Context context) {
    }

    public boolean isSupported() {
        return false;
    }

    public String getRegistrationId() {
        return null;
    }

    public void startRegister() {
        throw new UnsupportedOperationException("ADM is not supported on this device");
    }
}

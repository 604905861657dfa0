/*
 * Stand-in for Google Play services (com.google.android.gms), a sign-in service that can't be had
 * here. Play services are available unless a test switches them off; connecting signs in the
 * stand-in's own account and person, and auth tokens are derived from the account and scope.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Only a required sign-in can be resolved by the user.
     */
    public boolean hasResolution() {
        return errorCode == SIGN_IN_REQUIRED;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // Play services returns without starting anything when there is no resolution; this stub
        // always starts one.
        activity.startActivityForResult(new Intent("com.google.android.gms.common.SIGN_IN"), requestCode);
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}

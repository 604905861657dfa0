/*
 * Stand-in for Google Play services (com.google.android.gms), a sign-in service that can't be had
 * here. Play services are available unless a test switches them off; connecting signs in the
 * stand-in's own account and person, and auth tokens are derived from the account and scope.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}

/*
 * Stand-in for Google Play services (com.google.android.gms), a sign-in service that can't be had
 * here. Play services are available unless a test switches them off; connecting signs in the
 * stand-in's own account and person, and auth tokens are derived from the account and scope. A
 * test may make the next token request fail, or ask for the user's consent first.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.security.MessageDigest;

public final class GoogleAuthUtil {
    /** When set by a test, the next token request fails with this message. */
    public static String failure;
    /** When set by a test, the next token request asks for consent; the consent screen grants it. */
    public static boolean consentRequired;

    /**
     * A token for the account and scope: the same pair always gets the same token.
     */
    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        // Unlike Play services, which throws on the main thread, this stub never checks the
        // thread.
        if (accountName == null || scope == null) {
            throw new GoogleAuthException("An account and a scope are required");
        }
        if (failure != null) {
            String message = failure;
            failure = null;
            throw new GoogleAuthException(message);
        }
        if (consentRequired) {
            consentRequired = false;
            throw new UserRecoverableAuthException("NeedPermission", new Intent("com.google.android.gms.auth.CONSENT"));
        }
        try {
            StringBuilder token = new StringBuilder("ya29.");
            for (byte b : MessageDigest.getInstance("SHA-256").digest((accountName + " " + scope).getBytes("UTF-8"))) {
                token.append(String.format("%02x", b));
            }
            return token.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}

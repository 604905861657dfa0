/*
 * Stand-in for Google Play services (com.google.android.gms), a sign-in service that can't be had
 * here. Play services are available unless a test switches them off; connecting signs in the
 * stand-in's own account and person, and auth tokens are derived from the account and scope.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Api API = new Api("Plus.API");

    /** The account the stand-in signs in. */
    static final String ACCOUNT_NAME = "player@example.com";

    public static final class AccountApi {
        public static String getAccountName(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected");
            }
            return ACCOUNT_NAME;
        }
    }

    public static final class PeopleApi {
        /**
         * @return the signed-in account's person, or null while not connected
         */
        public static Person getCurrentPerson(GoogleApiClient client) {
            return client.isConnected() ? new Person(ACCOUNT_NAME) : null;
        }
    }
}

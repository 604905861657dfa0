/*
 * Stand-in for Google Play services (com.google.android.gms), a sign-in service that can't be had
 * here. Play services are available unless a test switches them off; connecting signs in the
 * stand-in's own account and person, and auth tokens are derived from the account and scope.
 */
package com.google.android.gms.common.api;

public final class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}

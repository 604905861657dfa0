/*
 * Stand-in for Google Play services (com.google.android.gms), a sign-in service that can't be had
 * here. Play services are available unless a test switches them off; connecting signs in the
 * stand-in's own account and person, and auth tokens are derived from the account and scope.
 */
package com.google.android.gms.plus.model.people;

public class Person {
    private final String accountName;

    public Person(String accountName) {
        this.accountName = accountName;
    }

    public String getId() {
        return String.valueOf(Math.abs((long) accountName.hashCode()));
    }

    public String getName() {
        // Play services returns a Name object here; this stub gives the account's part before '@'
        // as a string.
        return accountName.substring(0, accountName.indexOf('@'));
    }
}

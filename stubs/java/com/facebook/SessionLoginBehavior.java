/*
 * Stand-in for the Facebook SDK 3.x (com.facebook), a sign-in service that can't be had here.
 * Opening a session signs in the stand-in's own user with the permissions asked for, new
 * permissions update the token, and closing clears it. Session state is delivered to the status
 * callbacks on the main thread, as the SDK does.
 */
package com.facebook;

public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK
}

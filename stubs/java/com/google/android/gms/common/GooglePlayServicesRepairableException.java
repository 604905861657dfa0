/*
 * Stand-in for Google Play services' exception (com.google.android.gms.common): Play services need
 * an update the user can make.
 */
package com.google.android.gms.common;

/**
 * Unlike Play services, this stub carries no status code and no repair intent.
 */
public class GooglePlayServicesRepairableException extends Exception {
}

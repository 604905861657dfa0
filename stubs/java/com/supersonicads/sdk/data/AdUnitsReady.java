/*
 * Stand-in for the Supersonic SDK (com.supersonicads.sdk), an ad service that can't be had here. Loads answer "no ad"
 * through the listener given, unless a test switches hasAd on; a show then reports the ad
 * displayed and closed, with its reward credited.
 */
package com.supersonicads.sdk.data;

public class AdUnitsReady {
    private final String numOfAdUnits;

    public AdUnitsReady(String numOfAdUnits) {
        this.numOfAdUnits = numOfAdUnits;
    }

    public String getNumOfAdUnits() {
        return numOfAdUnits;
    }

    @Override
    public String toString() {
        return "AdUnitsReady{numOfAdUnits=" + numOfAdUnits + "}";
    }
}

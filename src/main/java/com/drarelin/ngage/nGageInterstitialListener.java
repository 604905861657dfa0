/*
 * Callback told whether an interstitial is available, with a message.
 */
package com.drarelin.ngage;

public interface nGageInterstitialListener 
{
	void nGageInterstitial(boolean interstitialAvailable, String message);
}

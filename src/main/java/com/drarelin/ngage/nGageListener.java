/*
 * Receives the currency amount and claim token from a pending-rewards check.
 */
package com.drarelin.ngage;

public interface nGageListener
{
	void nGageReward(int virtualCoins, String claimToken);
}

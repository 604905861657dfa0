/*
 * Callback for a purchase report to the TorsaNex service that only logs: on success, the currency
 * and amount it was built with; on failure, the error text. It changes no state.
 */
package com.tellenix.eldorado;

import com.torsanex.Callback;
import com.torsanex.TorsaNexError;

final class YahooPurchaseCallback extends Callback<Void> {
    final String currency;
    final int amount;
    YahooPurchaseCallback(String currency, int amount) {
        this.currency = currency;
        this.amount = amount;
    }
    @Override
    public void onSuccess(Void arg) {
        YahooGames.logger.debug("Reported currency={} amount={}", currency, amount);
    }

    @Override
    public void onError(TorsaNexError result) {
        YahooGames.logger.error("Error connecting: {}", result.toString());
    }
}

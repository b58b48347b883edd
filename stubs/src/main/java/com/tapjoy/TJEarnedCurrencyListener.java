// Stand-in for the Tapjoy SDK's TJEarnedCurrencyListener: told of currency earned since the last balance check.
package com.tapjoy;

public interface TJEarnedCurrencyListener {

    void onEarnedCurrency(String currencyName, int amount);
}

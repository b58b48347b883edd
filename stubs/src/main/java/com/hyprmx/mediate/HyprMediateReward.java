// Stand-in for the HyprMX Mediate SDK's HyprMediateReward: the virtual currency a watched ad earned.
package com.hyprmx.mediate;

public class HyprMediateReward {

    private final double amount;

    HyprMediateReward(double amount) {
        this.amount = amount;
    }

    public double virtualCurrencyAmount() {
        return amount;
    }
}

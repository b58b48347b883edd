// Stand-in for the NativeX SDK's Reward: one reward redeemed for the user, with its amount.
package com.nativex.monetization.business.reward;

public class Reward {

    private final double amount;

    public Reward(double amount) {
        this.amount = amount;
    }

    public double getAmount() {
        return amount;
    }
}

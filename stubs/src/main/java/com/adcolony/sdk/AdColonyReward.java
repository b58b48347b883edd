// Stand-in for the AdColony SDK's AdColonyReward: the outcome of a rewarded view.
package com.adcolony.sdk;

/**
 * Lacks the reward name and zone id that AdColony's reward carries.
 */
public class AdColonyReward {

    private final int rewardAmount;
    private final boolean success;

    AdColonyReward(int rewardAmount, boolean success) {
        this.rewardAmount = rewardAmount;
        this.success = success;
    }

    public boolean success() {
        return success;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }
}

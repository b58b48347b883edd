// Stand-in for the IronSource mediation SDK's Placement: the reward a rewarded placement gives.
package com.ironsource.mediationsdk.model;

/**
 * Keeps only the reward; the SDK's Placement also has a placement name.
 */
public class Placement {

    private final String rewardName;
    private final int rewardAmount;

    public Placement(String rewardName, int rewardAmount) {
        this.rewardName = rewardName;
        this.rewardAmount = rewardAmount;
    }

    public String getRewardName() {
        return rewardName;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }
}

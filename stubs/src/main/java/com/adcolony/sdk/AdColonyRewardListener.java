// Stand-in for the AdColony SDK's AdColonyRewardListener: told of the reward after a rewarded view.
package com.adcolony.sdk;

public interface AdColonyRewardListener {

    void onReward(AdColonyReward reward);
}

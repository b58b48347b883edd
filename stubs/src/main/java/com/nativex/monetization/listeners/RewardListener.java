// Stand-in for the NativeX SDK's RewardListener: told of the rewards redeemed after an ad.
package com.nativex.monetization.listeners;

import com.nativex.monetization.communication.RedeemRewardData;

public interface RewardListener {

    void onRedeem(RedeemRewardData data);
}

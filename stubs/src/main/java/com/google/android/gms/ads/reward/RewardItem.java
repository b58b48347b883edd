// Stand-in for Google Mobile Ads' (older API) RewardItem: the reward granted for a watched rewarded video.
package com.google.android.gms.ads.reward;

/**
 * Has no getType, which the SDK's RewardItem also declares.
 */
public interface RewardItem {

    int getAmount();
}

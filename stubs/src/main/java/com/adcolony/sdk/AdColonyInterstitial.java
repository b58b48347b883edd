// Stand-in for the AdColony SDK's AdColonyInterstitial: a filled full-screen ad. show reports opened, then
// the reward to the registered reward listener (if any), then closed, on the main looper; once shown it is
// expired.
package com.adcolony.sdk;

import android.os.Handler;
import android.os.Looper;

public class AdColonyInterstitial {

    private final AdColonyInterstitialListener listener;
    private boolean expired;

    AdColonyInterstitial(AdColonyInterstitialListener listener) {
        this.listener = listener;
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean show() {
        if (expired) return false;
        expired = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onOpened(AdColonyInterstitial.this);
                AdColonyRewardListener rewardListener = AdColony.getRewardListener();
                if (rewardListener != null) {
                    // Always a successful reward here, even on a zone that is not rewarded, while
                    // AdColony rewards only rewarded zones.
                    rewardListener.onReward(new AdColonyReward(AdColony.REWARD_AMOUNT, true));
                }
                listener.onClosed(AdColonyInterstitial.this);
            }
        });
        return true;
    }
}

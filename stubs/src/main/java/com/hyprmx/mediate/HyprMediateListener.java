// Stand-in for the HyprMX Mediate SDK's HyprMediateListener: inventory, display and reward callbacks.
package com.hyprmx.mediate;

public interface HyprMediateListener {

    void hyprMediateCanShowAd(boolean canShowAd);

    void hyprMediateRewardDelivered(HyprMediateReward reward);

    void hyprMediateErrorOccurred(HyprMediateError error);

    void hyprMediateStartedDisplaying();

    void hyprMediateFinishedDisplaying();
}

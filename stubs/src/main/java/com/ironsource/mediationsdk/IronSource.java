// Stand-in for the IronSource mediation SDK's IronSource facade. Once initialised with an app key, a
// rewarded video and an interstitial are always available (the real SDK keeps them loaded); a show
// reports to the listener posted to the main looper, in the SDK's order of callbacks.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {

    public enum AD_UNIT {
        REWARDED_VIDEO, INTERSTITIAL
    }

    /** The reward the app's (absent) dashboard sets on the default rewarded placement. */
    static final Placement PLACEMENT = new Placement("coins", 10);

    private static boolean initialised;
    private static RewardedVideoListener rewardedVideoListener;
    private static InterstitialListener interstitialListener;

    /**
     * A fixed string, where the SDK returns the device's advertising id.
     */
    public static String getAdvertiserId(Context context) {
        return "ironsource-advertiser-id";
    }

    /**
     * Ignores the id, which the SDK keeps.
     */
    public static void setUserId(String userId) {
    }

    /**
     * Only records whether the key is non-empty; the SDK also starts the listed ad units.
     */
    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        initialised = appKey != null && !appKey.isEmpty();
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static boolean isRewardedVideoAvailable() {
        return initialised;
    }

    public static boolean isInterstitialReady() {
        return initialised;
    }

    public static void showRewardedVideo() {
        post(new Runnable() {
            public void run() {
                rewardedVideoListener.onRewardedVideoAdOpened();
                rewardedVideoListener.onRewardedVideoAdStarted();
                rewardedVideoListener.onRewardedVideoAdRewarded(PLACEMENT);
                rewardedVideoListener.onRewardedVideoAdEnded();
                rewardedVideoListener.onRewardedVideoAdClosed();
            }
        });
    }

    public static void showInterstitial() {
        post(new Runnable() {
            public void run() {
                interstitialListener.onInterstitialAdOpened();
                interstitialListener.onInterstitialAdShowSucceeded();
                interstitialListener.onInterstitialAdClosed();
            }
        });
    }

    /**
     * Empty, like onPause below, where the SDK uses both to follow the activity's lifecycle.
     */
    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

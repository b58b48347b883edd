// Stand-in for the AdColony SDK's AdColony entry point: configure, ad requests (filled on the main looper,
// not filled for an empty zone id) and the global reward listener. Every view of a zone is worth a fixed
// reward amount of 10 here; the real amount is set per zone by the publisher.
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class AdColony {

    static final int REWARD_AMOUNT = 10;
    private static AdColonyRewardListener rewardListener;

    public static boolean configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds) {
        return !TextUtils.isEmpty(appId);
    }

    public static String getSDKVersion() {
        // A fixed string in this stub, unlike AdColony, which returns its SDK's version.
        return "stand-in";
    }

    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        return requestInterstitial(zoneId, listener, null);
    }

    public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener,
            AdColonyAdOptions options) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(zoneId)) {
                    listener.onRequestNotFilled(new AdColonyZone(zoneId));
                } else {
                    // Fills every non-empty zone here, while AdColony may leave a request
                    // unfilled.
                    listener.onRequestFilled(new AdColonyInterstitial(listener));
                }
            }
        });
        return true;
    }

    public static boolean setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
        return true;
    }

    public static boolean removeRewardListener() {
        rewardListener = null;
        return true;
    }

    static AdColonyRewardListener getRewardListener() {
        return rewardListener;
    }
}

// Stand-in for the NativeX SDK's MonetizationManager: a session, ads fetched per placement and shown;
// every result goes to the listener given, posted to the main looper. A shown ad redeems one reward.
package com.nativex.monetization;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nativex.monetization.business.reward.Reward;
import com.nativex.monetization.communication.RedeemRewardData;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.listeners.RewardListener;
import com.nativex.monetization.listeners.SessionListener;
import com.nativex.monetization.mraid.AdInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MonetizationManager {

    private static final double REWARD_PER_AD = 10;
    private static boolean sessionCreated;
    private static RewardListener rewardListener;
    private static final Set<String> ready = new HashSet<>();

    /**
     * Empty in this stub, unlike the real SDK, which switches its logging.
     */
    public static void enableLogging(boolean enabled) {
    }

    public static String getSDKVersion() {
        return "stand-in";
    }

    /**
     * No server session is made here: any non-empty app id succeeds.
     */
    public static void createSession(Context context, final String appId, final SessionListener listener) {
        post(() -> {
            sessionCreated = appId != null && !appId.isEmpty();
            listener.createSessionCompleted(sessionCreated, false, sessionCreated ? "Session created" : "Invalid app id");
        });
    }

    public static boolean isAdReady(String placement) {
        return ready.contains(placement);
    }

    /**
     * No network fetch is made here: any non-empty placement counts as fetched.
     */
    public static void fetchAd(Activity activity, final String placement, final OnAdEventV2 listener) {
        post(() -> {
            if (!sessionCreated) {
                listener.onEvent(AdEvent.ERROR, new AdInfo(), "No session");
            } else if (placement.isEmpty()) {
                listener.onEvent(AdEvent.NO_AD, new AdInfo(), "No ad");
            } else {
                listener.onEvent(ready.add(placement) ? AdEvent.FETCHED : AdEvent.ALREADY_FETCHED, new AdInfo(), "");
            }
        });
    }

    public static void setRewardListener(RewardListener listener) {
        rewardListener = listener;
    }

    /** Shows a fetched ad: displayed, the reward redeemed, converted (watched through), dismissed. */
    public static void showReadyAd(Activity activity, final String placement, final OnAdEventV2 listener) {
        // No ad is displayed here, unlike the real SDK; the events fire at once with a fixed
        // reward of 10.
        post(() -> {
            AdInfo adInfo = new AdInfo();
            if (!ready.remove(placement)) {
                listener.onEvent(AdEvent.ERROR, adInfo, "No ad ready");
                return;
            }
            listener.onEvent(AdEvent.DISPLAYED, adInfo, "");
            if (rewardListener != null) {
                rewardListener.onRedeem(new RedeemRewardData(Collections.singletonList(new Reward(REWARD_PER_AD))));
            }
            listener.onEvent(AdEvent.AD_CONVERTED, adInfo, "");
            listener.onEvent(AdEvent.DISMISSED, adInfo, "");
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

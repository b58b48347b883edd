// Stand-in for the InMobi SDK's InMobiInterstitial: loads an interstitial for a placement and shows it,
// each result posted to the main looper through the listener. A placement id that is not positive
// fails to load. A show reports display, the placement's reward, then dismissal.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class InMobiInterstitial {

    /** The reward the (absent) InMobi dashboard sets for a placement. */
    static final String REWARD_COINS = "10";

    private final long placementId;
    private final InterstitialAdListener2 listener;
    private boolean ready;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdListener2 listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void load() {
        post(new Runnable() {
            public void run() {
                if (placementId <= 0) {
                    listener.onAdLoadFailed(InMobiInterstitial.this,
                            new InMobiAdRequestStatus("REQUEST_INVALID", "Invalid placement id"));
                } else {
                    // Nothing is fetched, and onAdReceived is never called, which the SDK calls
                    // when an ad arrives.
                    ready = true;
                    listener.onAdLoadSucceeded(InMobiInterstitial.this);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        // Nothing appears on screen; the four callbacks come in one posted run.
        ready = false;
        post(new Runnable() {
            public void run() {
                Map<Object, Object> rewards = new HashMap<>();
                rewards.put("coins", REWARD_COINS);
                listener.onAdWillDisplay(InMobiInterstitial.this);
                listener.onAdDisplayed(InMobiInterstitial.this);
                listener.onAdRewardActionCompleted(InMobiInterstitial.this, rewards);
                listener.onAdDismissed(InMobiInterstitial.this);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public interface InterstitialAdListener2 {

        void onAdLoadSucceeded(InMobiInterstitial ad);

        void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status);

        void onAdReceived(InMobiInterstitial ad);

        void onAdWillDisplay(InMobiInterstitial ad);

        void onAdDisplayed(InMobiInterstitial ad);

        void onAdDisplayFailed(InMobiInterstitial ad);

        void onAdDismissed(InMobiInterstitial ad);

        void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> params);

        void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> rewards);

        void onUserLeftApplication(InMobiInterstitial ad);
    }
}

// Stand-in for the Supersonic mediation SDK's Supersonic object (the older SDK of IronSource's maker).
// Init with an app key reports success to the listener, posted to the main looper (failure for an empty
// key); from then on a rewarded video is always available, an interstitial is ready once loadInterstitial
// has reported onInterstitialReady and until it is shown, and a show reports to the listener in the SDK's
// order of callbacks.
package com.supersonic.mediationsdk.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.model.Placement;

public class Supersonic {

    /** The reward the app's (absent) dashboard sets on the default rewarded placement. */
    static final Placement PLACEMENT = new Placement("coins", 10);

    private RewardedVideoListener rewardedVideoListener;
    private InterstitialListener interstitialListener;
    private boolean rewardedVideoReady;
    private boolean interstitialInitialised;
    private boolean interstitialReady;

    Supersonic() {
    }

    public void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public void initRewardedVideo(Activity activity, final String appKey, String userId) {
        rewardedVideoReady = appKey != null && !appKey.isEmpty();
        post(new Runnable() {
            public void run() {
                if (rewardedVideoReady) {
                    rewardedVideoListener.onRewardedVideoInitSuccess();
                } else {
                    rewardedVideoListener.onRewardedVideoInitFail(new SupersonicError(1, "Invalid app key"));
                }
            }
        });
    }

    public void initInterstitial(Activity activity, final String appKey, String userId) {
        interstitialInitialised = appKey != null && !appKey.isEmpty();
        post(new Runnable() {
            public void run() {
                if (interstitialInitialised) {
                    interstitialListener.onInterstitialInitSuccess();
                } else {
                    interstitialListener.onInterstitialInitFailed(new SupersonicError(1, "Invalid app key"));
                }
            }
        });
    }

    public void loadInterstitial() {
        post(new Runnable() {
            public void run() {
                if (interstitialInitialised) {
                    interstitialReady = true;
                    interstitialListener.onInterstitialReady();
                } else {
                    interstitialListener.onInterstitialLoadFailed(new SupersonicError(2, "Interstitial not initialised"));
                }
            }
        });
    }

    public boolean isRewardedVideoAvailable() {
        return rewardedVideoReady;
    }

    public boolean isInterstitialReady() {
        return interstitialReady;
    }

    /**
     * Opened, started, rewarded, ended and closed all come in one posted run here, with no video
     * on screen; the Supersonic SDK plays a video and reports closed when the user leaves it.
     */
    public void showRewardedVideo() {
        post(new Runnable() {
            public void run() {
                rewardedVideoListener.onRewardedVideoAdOpened();
                rewardedVideoListener.onVideoStart();
                rewardedVideoListener.onRewardedVideoAdRewarded(PLACEMENT);
                rewardedVideoListener.onVideoEnd();
                rewardedVideoListener.onRewardedVideoAdClosed();
            }
        });
    }

    /**
     * The interstitial likewise opens, succeeds and closes at once here with nothing shown; the
     * Supersonic SDK reports close only when the user dismisses it.
     */
    public void showInterstitial() {
        interstitialReady = false;
        post(new Runnable() {
            public void run() {
                interstitialListener.onInterstitialOpen();
                interstitialListener.onInterstitialShowSuccess();
                interstitialListener.onInterstitialClose();
            }
        });
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

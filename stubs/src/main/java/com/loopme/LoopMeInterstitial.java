// Stand-in for the LoopMe SDK's LoopMeInterstitial: loads for an app key, answering on the main looper
// (failure for an empty key); shows as shown, video reached its end, hidden.
package com.loopme;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.loopme.common.LoopMeError;

public class LoopMeInterstitial {

    public interface Listener {
        void onLoopMeInterstitialLoadSuccess(LoopMeInterstitial interstitial);

        void onLoopMeInterstitialLoadFail(LoopMeInterstitial interstitial, LoopMeError error);

        void onLoopMeInterstitialShow(LoopMeInterstitial interstitial);

        void onLoopMeInterstitialHide(LoopMeInterstitial interstitial);

        void onLoopMeInterstitialClicked(LoopMeInterstitial interstitial);

        void onLoopMeInterstitialLeaveApp(LoopMeInterstitial interstitial);

        void onLoopMeInterstitialExpired(LoopMeInterstitial interstitial);

        void onLoopMeInterstitialVideoDidReachEnd(LoopMeInterstitial interstitial);
    }

    private final String appKey;
    private Listener listener;
    private boolean ready;

    private LoopMeInterstitial(String appKey) {
        this.appKey = appKey;
    }

    public static LoopMeInterstitial getInstance(String appKey, Activity activity) {
        return new LoopMeInterstitial(appKey);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Loads without any network request, unlike the real SDK: any non-empty key succeeds, and an
     * empty or null key fails.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appKey)) {
                    listener.onLoopMeInterstitialLoadFail(LoopMeInterstitial.this, new LoopMeError("Wrong app key"));
                } else {
                    ready = true;
                    listener.onLoopMeInterstitialLoadSuccess(LoopMeInterstitial.this);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Displays nothing in this stub, unlike the real SDK: show, video end and hide are all
     * reported at once.
     */
    public void show() {
        ready = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onLoopMeInterstitialShow(LoopMeInterstitial.this);
                listener.onLoopMeInterstitialVideoDidReachEnd(LoopMeInterstitial.this);
                listener.onLoopMeInterstitialHide(LoopMeInterstitial.this);
            }
        });
    }
}

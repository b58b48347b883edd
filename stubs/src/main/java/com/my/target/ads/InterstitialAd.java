// Stand-in for the myTarget SDK's InterstitialAd: load() reports onLoad (onNoAd for a slot id below
// 1) and show() reports onDisplay, onVideoCompleted and onDismiss, each posted to the main looper.
package com.my.target.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private final int slotId;
    private InterstitialAdListener listener;

    public InterstitialAd(int slotId, Context context) {
        this.slotId = slotId;
    }

    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        post(new Runnable() {
            @Override
            public void run() {
                if (slotId < 1) {
                    listener.onNoAd("No slot id", InterstitialAd.this);
                } else {
                    listener.onLoad(InterstitialAd.this);
                }
            }
        });
    }

    /**
     * Nothing appears on screen; the three callbacks come in one posted run.
     */
    public void show() {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDisplay(InterstitialAd.this);
                listener.onVideoCompleted(InterstitialAd.this);
                listener.onDismiss(InterstitialAd.this);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public interface InterstitialAdListener {
        void onLoad(InterstitialAd ad);

        void onNoAd(String reason, InterstitialAd ad);

        void onClick(InterstitialAd ad);

        void onDismiss(InterstitialAd ad);

        void onDisplay(InterstitialAd ad);

        void onVideoCompleted(InterstitialAd ad);
    }
}

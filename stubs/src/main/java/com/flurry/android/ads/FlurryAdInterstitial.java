// Stand-in for the Flurry ads SDK's FlurryAdInterstitial: fetches for an ad space, then displays once
// (display, then close). Results are posted to the main looper.
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class FlurryAdInterstitial {

    private final String adSpace;
    private FlurryAdInterstitialListener listener;
    private boolean ready;

    public FlurryAdInterstitial(Context context, String adSpace) {
        this.adSpace = adSpace;
    }

    public void setListener(FlurryAdInterstitialListener listener) {
        this.listener = listener;
    }

    public void fetchAd() {
        post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(adSpace)) {
                    listener.onError(FlurryAdInterstitial.this, FlurryAdErrorType.FETCH, 1);
                } else {
                    ready = true;
                    listener.onFetched(FlurryAdInterstitial.this);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void displayAd() {
        if (!ready) {
            return;
        }
        ready = false;
        post(new Runnable() {
            @Override
            public void run() {
                // onClose follows onDisplay at once; the library reports close only when the user
                // dismisses the ad.
                listener.onDisplay(FlurryAdInterstitial.this);
                listener.onClose(FlurryAdInterstitial.this);
            }
        });
    }

    public void destroy() {
        ready = false;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

// Stand-in for the Millennial Media SDK's InterstitialAd: load reports onLoaded (onLoadFailed for an
// empty placement id) and show reports onShown then onClosed, each posted to the main looper.
package com.millennialmedia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class InterstitialAd {

    private final String placementId;
    private InterstitialListener listener;
    private boolean ready;

    private InterstitialAd(String placementId) {
        this.placementId = placementId;
    }

    /**
     * Declares no MMException, which the SDK's createInstance throws.
     */
    public static InterstitialAd createInstance(String placementId) {
        return new InterstitialAd(placementId);
    }

    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }

    public void load(Context context, InterstitialAdMetadata metadata) {
        post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(placementId)) {
                    listener.onLoadFailed(InterstitialAd.this, new InterstitialErrorStatus("Empty placement id"));
                } else {
                    ready = true;
                    listener.onLoaded(InterstitialAd.this);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always false, where the SDK's ad expires some time after loading.
     */
    public boolean hasExpired() {
        return false;
    }

    /**
     * Declares no MMException, which the SDK's show throws, and nothing appears on screen.
     */
    public void show(Context context) {
        ready = false;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onShown(InterstitialAd.this);
                listener.onClosed(InterstitialAd.this);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static class InterstitialAdMetadata {
    }

    public static class InterstitialErrorStatus {
        private final String description;

        InterstitialErrorStatus(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    public interface InterstitialListener {
        void onLoaded(InterstitialAd ad);

        void onLoadFailed(InterstitialAd ad, InterstitialErrorStatus status);

        void onShown(InterstitialAd ad);

        void onShowFailed(InterstitialAd ad, InterstitialErrorStatus status);

        void onClosed(InterstitialAd ad);

        void onClicked(InterstitialAd ad);

        void onAdLeftApplication(InterstitialAd ad);

        void onExpired(InterstitialAd ad);
    }
}

// Stand-in for the HyprMX Mediate SDK's HyprMediate: initialises with an API token, answers inventory
// checks and plays an ad, each result posted to the main looper through the listener given at init.
// An empty API token never completes initialisation, and nothing is available until it has.
package com.hyprmx.mediate;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class HyprMediate {

    /** The virtual currency the app's (absent) dashboard gives for a watched ad. */
    static final double REWARD = 10;

    private static HyprMediate instance;
    private HyprMediateListenerWithInit listener;
    private boolean initialised;
    private boolean canShowAd;

    public static synchronized HyprMediate getInstance() {
        if (instance == null) {
            instance = new HyprMediate();
        }
        return instance;
    }

    public void initialize(Activity activity, final String apiToken, String userId,
                           HyprMediateListenerWithInit listener) {
        this.listener = listener;
        post(new Runnable() {
            public void run() {
                initialised = apiToken != null && !apiToken.isEmpty();
                if (initialised) {
                    listener.hyprMediateInitializationComplete();
                }
            }
        });
    }

    public void checkInventory() {
        post(new Runnable() {
            public void run() {
                canShowAd = initialised;
                listener.hyprMediateCanShowAd(canShowAd);
            }
        });
    }

    public void showAd() {
        final boolean available = canShowAd;
        canShowAd = false;
        post(new Runnable() {
            public void run() {
                if (!available) {
                    listener.hyprMediateErrorOccurred(new HyprMediateError());
                    return;
                }
                listener.hyprMediateStartedDisplaying();
                listener.hyprMediateRewardDelivered(new HyprMediateReward(REWARD));
                listener.hyprMediateFinishedDisplaying();
            }
        });
    }

    /** Runs the runnable on the main looper, if a listener is there to hear it. */
    private void post(final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) runnable.run();
            }
        });
    }
}

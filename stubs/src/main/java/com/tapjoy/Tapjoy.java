// Stand-in for the Tapjoy SDK's Tapjoy: connect, placements, the user's currency and the global video
// and earned-currency listeners; results are posted to the main looper.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;

import java.util.Hashtable;

public class Tapjoy {

    private static final String CURRENCY = "Coins";
    private static final int CURRENCY_PER_VIDEO = 10;
    private static boolean connected;
    private static TJVideoListener videoListener;
    private static TJEarnedCurrencyListener earnedCurrencyListener;
    private static int balance;
    private static int earnedSinceLastCheck;

    /**
     * Ignored here; the Tapjoy SDK turns its debug logging on or off.
     */
    public static void setDebugEnabled(boolean enabled) {
    }

    public static void setActivity(Activity activity) {
    }

    public static void connect(Context context, final String sdkKey, Hashtable<String, ?> flags, final TJConnectListener listener) {
        TJPlacement.post(() -> {
            connected = sdkKey != null && !sdkKey.isEmpty();
            if (connected) {
                listener.onConnectSuccess();
            } else {
                listener.onConnectFailure();
            }
        });
    }

    public static boolean isConnected() {
        return connected;
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    public static void setVideoListener(TJVideoListener listener) {
        videoListener = listener;
    }

    public static void setEarnedCurrencyListener(TJEarnedCurrencyListener listener) {
        earnedCurrencyListener = listener;
    }

    /** Reports the balance, and to the earned-currency listener what was earned since the last check. */
    public static void getCurrencyBalance(final TJGetCurrencyBalanceListener listener) {
        // The balance and earnings live only in this process's memory here and start at zero; the
        // Tapjoy SDK gets them from its server.
        TJPlacement.post(() -> {
            listener.onGetCurrencyBalanceResponse(CURRENCY, balance);
            if (earnedSinceLastCheck > 0 && earnedCurrencyListener != null) {
                earnedCurrencyListener.onEarnedCurrency(CURRENCY, earnedSinceLastCheck);
            }
            earnedSinceLastCheck = 0;
        });
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }

    static void playVideo() {
        if (videoListener != null) {
            videoListener.onVideoStart();
        }
        balance += CURRENCY_PER_VIDEO;
        earnedSinceLastCheck += CURRENCY_PER_VIDEO;
        if (videoListener != null) {
            videoListener.onVideoComplete();
        }
    }
}

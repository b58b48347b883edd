// Stand-in for the Unity Ads SDK's UnityAds: initialise with a game id, then every placement is ready;
// a show reports start and finish to the listener, posted to the main looper. A placement whose id
// contains "skip" is one the viewer skips (finish state SKIPPED), any other is watched to the end.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {

    public enum UnityAdsError { INVALID_ARGUMENT, SHOW_ERROR }

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    private static boolean initialized;
    private static IUnityAdsListener listener;

    public static String getVersion() {
        return "2.0.0-stand-in";
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setDebugMode(boolean debugMode) {
    }

    /**
     * testMode is ignored here; in the Unity Ads SDK it asks for test ads.
     */
    public static void initialize(Activity activity, final String gameId, IUnityAdsListener unityAdsListener, boolean testMode) {
        listener = unityAdsListener;
        post(() -> {
            // Success sends no onUnityAdsReady here; the Unity Ads SDK calls it for each placement
            // once that placement is ready.
            initialized = gameId != null && !gameId.isEmpty();
            if (!initialized) {
                listener.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "Invalid game id");
            }
        });
    }

    public static void setListener(IUnityAdsListener unityAdsListener) {
        listener = unityAdsListener;
    }

    public static boolean isReady(String placementId) {
        return initialized && placementId != null && !placementId.isEmpty();
    }

    public static void show(Activity activity, final String placementId) {
        post(() -> {
            if (!isReady(placementId)) {
                listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, "Placement not ready");
                return;
            }
            listener.onUnityAdsStart(placementId);
            listener.onUnityAdsFinish(placementId, placementId.contains("skip") ? FinishState.SKIPPED : FinishState.COMPLETED);
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

// Stand-in for the Chartboost SDK's Chartboost facade: caches ads per location and plays them through
// the delegate, every result posted to the main looper. No ad server and no CBImpressionActivity: a
// show reports display, completion and close to the delegate straight away.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {

    /** The reward the app's (absent) dashboard sets for a completed rewarded video. */
    static final int REWARD = 10;

    private static ChartboostDelegate delegate;
    private static final Set<String> rewardedVideos = new HashSet<>();
    private static final Set<String> interstitials = new HashSet<>();

    /**
     * Empty body: the library starts its SDK session with these ids, while this stub caches and
     * shows without it.
     */
    public static void startWithAppId(Activity activity, String appId, String appSignature) {
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static void setLoggingLevel(CBLogging.Level level) {
    }

    public static void setAutoCacheAds(boolean autoCache) {
    }

    public static void setActivityCallbacks(boolean activityCallbacks) {
    }

    /**
     * Empty, like the other lifecycle hooks below, where the library forwards the activity's
     * lifecycle to its ad screens.
     */
    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    /**
     * Always false, whereas the library returns true when the back press closed an ad it was
     * showing.
     */
    public static boolean onBackPressed() {
        return false;
    }

    public static boolean hasRewardedVideo(String location) {
        return rewardedVideos.contains(location);
    }

    public static boolean hasInterstitial(String location) {
        return interstitials.contains(location);
    }

    public static void cacheRewardedVideo(final String location) {
        post(new Runnable() {
            public void run() {
                if (location == null || location.isEmpty()) {
                    delegate.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.INVALID_LOCATION);
                } else {
                    rewardedVideos.add(location);
                    delegate.didCacheRewardedVideo(location);
                }
            }
        });
    }

    public static void cacheInterstitial(final String location) {
        post(new Runnable() {
            public void run() {
                if (location == null || location.isEmpty()) {
                    delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.INVALID_LOCATION);
                } else {
                    interstitials.add(location);
                    delegate.didCacheInterstitial(location);
                }
            }
        });
    }

    public static void showRewardedVideo(final String location) {
        rewardedVideos.remove(location);
        post(new Runnable() {
            public void run() {
                delegate.didDisplayRewardedVideo(location);
                delegate.didCompleteRewardedVideo(location, REWARD);
                delegate.didCloseRewardedVideo(location);
            }
        });
    }

    public static void showInterstitial(final String location) {
        interstitials.remove(location);
        post(new Runnable() {
            public void run() {
                delegate.didDisplayInterstitial(location);
                delegate.didCloseInterstitial(location);
                delegate.didDismissInterstitial(location);
            }
        });
    }

    /** Runs the runnable on the main looper, if a delegate is there to hear it by then. */
    private static void post(final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (delegate != null) runnable.run();
            }
        });
    }
}

// Stand-in for the RevMob SDK's entry point Rm: caching a placement reports onRmAdReceived
// (onRmAdNotReceived for an empty placement, or while init has no non-empty app id) and marks it
// loaded; showing reports onRmAdDisplayed, then onRmRewardedVideoCompleted for a rewarded video, then
// onRmAdDismissed. Every result is posted to the main looper.
package rm.com.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

import rm.com.android.sdk.ads.banner.RMBannerView;

public class Rm {

    private static final Set<String> interstitials = new HashSet<>();
    private static final Set<String> rewardedVideos = new HashSet<>();
    private static final Set<String> banners = new HashSet<>();
    private static String appId;

    public static void init(Context context, String id) {
        // Only stores the id, which later cache calls test; the RevMob SDK's init does real setup.
        appId = id;
    }

    public static void cacheInterstitial(String placement, RmListener.Cache listener) {
        cache(interstitials, placement, listener);
    }

    public static boolean isInterstitialLoaded(String placement) {
        return interstitials.contains(placement);
    }

    public static void showInterstitial(Activity activity, String placement, final RmListener.Show listener) {
        // No ad is shown here, unlike the SDK: display and dismissal are reported even for a
        // placement never cached.
        interstitials.remove(placement);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRmAdDisplayed();
                listener.onRmAdDismissed();
            }
        });
    }

    public static void cacheRewardedVideo(String placement, RmListener.Cache listener) {
        cache(rewardedVideos, placement, listener);
    }

    public static boolean isRewardedVideoLoaded(String placement) {
        return rewardedVideos.contains(placement);
    }

    public static void showRewardedVideo(Activity activity, String placement, final RmListener.ShowRewardedVideo listener) {
        rewardedVideos.remove(placement);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRmAdDisplayed();
                listener.onRmRewardedVideoCompleted();
                listener.onRmAdDismissed();
            }
        });
    }

    public static void cacheBanner(String placement, RmListener.Cache listener) {
        cache(banners, placement, listener);
    }

    public static boolean isBannerLoaded(String placement) {
        return banners.contains(placement);
    }

    public static View getBanner(Activity activity, String placement, RmListener.Get listener) {
        banners.remove(placement);
        // A fresh blank view, whether or not the placement was cached.
        return new RMBannerView(activity, listener);
    }

    private static void cache(final Set<String> loaded, final String placement, final RmListener.Cache listener) {
        final boolean noAppId = TextUtils.isEmpty(appId);
        post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(placement) || noAppId) {
                    listener.onRmAdNotReceived(noAppId ? "Empty app id" : "Empty placement");
                } else {
                    loaded.add(placement);
                    listener.onRmAdReceived();
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

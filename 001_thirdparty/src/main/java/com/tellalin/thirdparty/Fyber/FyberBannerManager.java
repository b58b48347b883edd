/*
 * Loads Fyber banner views into the first container of a banner unit and reports the outcome
 * through a success/failure callback. loadBanner attaches a new BannerAdView to the container and
 * starts loading it. A listener bound to that view reports the first outcome and, on success,
 * records the view in adMap. notifyCachingTimeout and the listener share isTimedOut, so whichever
 * comes first decides the result. destroyBanner removes and releases a recorded view.
 */
package com.tellalin.thirdparty.Fyber;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.fyber.ads.banners.BannerAd;
import com.fyber.ads.banners.BannerAdListener;
import com.fyber.ads.banners.BannerAdView;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one loaded Fyber banner view per AdConfig. callback and isTimedOut are shared, so only the
 * most recent load's outcome is tracked.
 */
public class FyberBannerManager {
    private static final String TAG = FyberBannerManager.class.getName();
    /**
     * Filled only by onAdLoaded before any timeout; views that fail or time out are never stored
     * here.
     */
    private Map<AdConfig, BannerAdView> adMap = new HashMap<>();
    private Callbacks.WithSuccessAndFailure<AdCampaign, String> callback;
    /**
     * Set by the first of onAdLoaded, onAdError, a thrown load or notifyCachingTimeout.
     */
    private boolean isTimedOut;

    public void loadBanner(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback, Context context) {
        Logger.d(TAG + " load banner called !");
        // Stored before the duplicate check, so even a repeat load replaces the callback the
        // listener will use.
        this.callback = callback;
        try {
            // A view already loaded for this config is reported as success without reloading.
            if (adMap.get(adConfig) != null) {
                callback.onSuccess(null);
                return;
            }
            // Only the first container is used; an empty list throws into the catch below.
            TellalinBannerView bannerContainer = bannerUnit.getContainerList().get(0);
            BannerAdView adView = new BannerAdView(context);
            adView.withListener(new FyberBannerListener(adConfig, adView));
            // Full width and content height, aligned to the container's bottom; the view is
            // attached before load is called.
            RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            adViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bannerContainer.addView(adView, adViewLayoutParams);
            // Reset before load so the listener's first outcome is reported.
            isTimedOut = false;
            adView.load();
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Load banner failed", e);
            // Closes this load so a later listener call cannot report a second outcome.
            isTimedOut = true;
            callback.onFailure(" Ad Caching Failed");
        }
    }

    public void destroyBanner(AdConfig adConfig) {
        // Removing the entry makes the next loadBanner for this config create a fresh view instead
        // of reporting success.
        BannerAdView adView = adMap.remove(adConfig);
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * Later load results are no longer reported.
     */
    public void notifyCachingTimeout() {
        isTimedOut = true;
        Logger.e(TAG + " Time Out In Fetching Banner");
    }

    /**
     * Holds the view it was made for, so onAdLoaded can store it and onAdError can destroy it.
     */
    private class FyberBannerListener implements BannerAdListener {
        private final AdConfig adConfig;
        private final BannerAdView adView;

        FyberBannerListener(AdConfig adConfig, BannerAdView adView) {
            this.adConfig = adConfig;
            this.adView = adView;
        }

        @Override
        public void onAdLoaded(BannerAd ad) {
            Logger.d(TAG + " onAdLoaded !");
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onSuccess(null);
                // Only views stored here can later be found and destroyed by destroyBanner.
                adMap.put(adConfig, adView);
            }
        }

        @Override
        public void onAdError(BannerAd ad, String error) {
            Logger.d(TAG + " banner onError !! " + error);
            // Only the first outcome is reported, and the failing view is destroyed only in that
            // case.
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onFailure("Ad Load Failed " + error);
                adView.destroy();
            }
        }

        @Override
        public void onAdClicked(BannerAd ad) {
            Logger.d(TAG + " onClicked !");
        }

        @Override
        public void onAdLeftApplication(BannerAd ad) {
        }
    }
}

/*
 * Connects the Tellalin AdNetwork interface to myTarget managers. INTERSTITIAL and VIDEO requests
 * both go to the interstitial manager and BANNER goes to the banner manager, while cache and show
 * requests in other formats fail through their callbacks. initNetwork runs under a class-level
 * lock and requires an Activity context and the SDK class. It builds both managers from the
 * network settings and an optional numeric amount. Later calls rely on those managers and the
 * stored context, which stay unset until init succeeds.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.thirdparty.MyTarget.MyTargetBannerManager;
import com.tellalin.thirdparty.MyTarget.MyTargetInterstitialManager;

/**
 * Adapter exposing myTarget interstitial, video and banner ads to the Tellalin ad layer. VIDEO is
 * served through the interstitial manager.
 */
@Keep
public class MyTargetNetwork implements AdNetwork {

    private MyTargetInterstitialManager interstitialManager;
    private MyTargetBannerManager bannerManager;
    private boolean isInitialized = false;
    private AdNetworkInfo adNetworkInfo;
    private Context context;
    /**
     * Passed by value when the interstitial manager is built, so the manager keeps the number read
     * at init.
     */
    private double amount = 0.0;
    private static final String TAG = MyTargetNetwork.class.getName();

    @Override
    public void initNetwork(Context context, AdNetworkInfo nwInfo) {

        // Assigned before the lock and the checks, so even a rejected call replaces the stored
        // settings.
        this.adNetworkInfo = nwInfo;
        synchronized (MyTargetNetwork.class) {

            // The checks are chained so exactly one branch runs. Only the last branch builds
            // anything; each earlier one just logs and leaves isInitialized false.
            if (isInitialized) {
                Logger.d(TAG + " Already initialized !");
            } else if (!(context instanceof Activity)) {
                Logger.d(TAG + " Init Configurations Error. Needs Activity context");
            } else if (!sdkEnabled()) {
                Logger.d(TAG + " Init Configurations Error !");
            } else {
                // Set before the managers are built, so a failure later in the try block leaves
                // the context stored while isInitialized stays false.
                this.context = context;
                try {
                    adNetworkInfo = nwInfo;
                    // "amount" is optional. A null or unparsable value is logged and
                    // leaves amount at its previous value, 0.0 at first.
                    if (nwInfo.getCustomData().containsKey("amount")) {
                        try {
                            // Parsed as a double, so "0.1" is stored as 0.1.
                            amount = Double.parseDouble(nwInfo.getCustomData().get("amount"));
                        } catch (Exception e) {
                            Logger.printStackTrace(TAG + " Could not parse amount", e);
                        }
                    }
                    interstitialManager = new MyTargetInterstitialManager(adNetworkInfo, amount);
                    bannerManager = new MyTargetBannerManager(adNetworkInfo);
                    isInitialized = true;
                } catch (Throwable t) {
                    Logger.printStackTrace(TAG + " Init Configurations Error or SDK Error !", t);
                }
            }
        }
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    @Override
    public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> onCachingComplete) {
        Logger.d(TAG + " Cache Ad called !");
        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            // VIDEO takes the same fetch path, so both formats share one interstitial manager.
            interstitialManager.fetchAd(adConfig, onCachingComplete, context);
        } else if (AdFormat.VIDEO == adConfig.adFormat) {
            interstitialManager.fetchAd(adConfig, onCachingComplete, context);
        } else {
            onCachingComplete.onFailure("Invalid Ad Format. Ad Not Available.");
        }
    }

    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> onAdPlayingFailed) {
        Logger.d(TAG + " Play Ad Called");
        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            interstitialManager.showAd(adConfig, onAdPlayingFailed, context);
        } else if (AdFormat.VIDEO == adConfig.adFormat) {
            interstitialManager.showAd(adConfig, onAdPlayingFailed, context);
        } else {
            onAdPlayingFailed.onFailure("Invalid Ad Format. Ad Not Available.");
        }
    }

    @Override
    public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {

    }

    @Override
    public void adClosed(AdConfig adConfig) {

    }

    @Override
    public boolean isAdCached(AdConfig adConfig) {
        try {
            if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
                // INTERSTITIAL and VIDEO ask the same manager; other formats return false, and any
                // Throwable from the lookup also gives false.
                return interstitialManager.isInterstitialAvailable(adConfig);
            } else if (AdFormat.VIDEO != adConfig.adFormat) {
                return false;
            } else {
                return interstitialManager.isInterstitialAvailable(adConfig);
            }
        } catch (Throwable t) {
            Logger.printStackTrace(TAG + " Failed to find availability", t);
            return false;
        }
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerView, Callbacks.WithSuccessAndFailure<AdCampaign, String> bannerLoadingCallbacks) {
        // No format check here; the banner goes straight to the banner manager with the Activity
        // stored at init.
        bannerManager.loadBanner(adConfig, bannerView, bannerLoadingCallbacks, context);
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
        bannerManager.destroyBanner(adConfig);
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        // Three independent checks: a format matches at most one of them, and unsupported formats
        // do nothing.
        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            interstitialManager.notifyCachingTimeout();
        }
        if (AdFormat.VIDEO == adConfig.adFormat) {
            interstitialManager.notifyCachingTimeout();
        }
        if (AdFormat.BANNER == adConfig.adFormat) {
            bannerManager.notifyCachingTimeout();
        }
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        return 0;
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        // Rewarded interstitials are refused, but VIDEO is accepted whether rewarded or not.
        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            return !adConfig.isRewarded;
        } else if (AdFormat.VIDEO == adConfig.adFormat) {
            return true;
        } else if (AdFormat.BANNER == adConfig.adFormat) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isInitialised() {
        return isInitialized;
    }

    @Override
    public boolean isTellalinNetwork() {
        return false;
    }

    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean forCachedAd) {
        return true;
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * Only the interstitial class is probed: if it loads, the SDK counts as present, and any
     * Throwable counts as absent.
     */
    private boolean sdkEnabled() {
        try {
            Class.forName("com.my.target.ads.InterstitialAd");
            return true;
        } catch (Throwable t) {
            Logger.e(TAG + " SDK not found");
            return false;
        }
    }
}

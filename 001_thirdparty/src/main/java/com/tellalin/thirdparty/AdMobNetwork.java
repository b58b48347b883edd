/*
 * Adapts Google Mobile Ads to the AdNetwork contract. initNetwork, under a class-wide lock, needs
 * an Activity context, the SDK classes and non-null custom data. It then reads an optional test
 * device id and reward amount and builds video, interstitial and banner managers. No SDK setup
 * call is made here; the stored context is handed to the managers when ads are fetched or banners
 * loaded. Video configs go to the video manager, other formats mostly to the interstitial manager,
 * and banners load on the Activity's UI thread.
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
import com.tellalin.thirdparty.AdMob.AdMobBannerManager;
import com.tellalin.thirdparty.AdMob.AdMobInterstitialManager;
import com.tellalin.thirdparty.AdMob.AdMobVideoAdManager;

@Keep
public class AdMobNetwork implements AdNetwork {

    private static final String TAG = AdMobNetwork.class.getName();
    /**
     * Set as soon as the Activity and SDK checks pass, even if the extras check that follows
     * fails.
     */
    private Context context = null;
    /**
     * Parsed with Double.parseDouble, so "0.1" stays 0.1.
     */
    private double amount = 0f;
    private AdNetworkInfo adNetworkInfo;
    private boolean isInitialized = false;
    private AdMobVideoAdManager adMobVideoAdManager;
    private AdMobInterstitialManager adMobInterstitialManager;
    private AdMobBannerManager adMobBannerManager;
    /**
     * Optional key; when absent, the managers receive a null test device id.
     */
    private static final String TEST_DEVICE_ID = "TestDeviceId";


    @Override
    public void initNetwork(Context context, AdNetworkInfo adNetworkInfo) {

        Logger.d(TAG + " Init network called !");
        synchronized (AdMobNetwork.class) {

            if (isInitialized) {
                Logger.d(TAG + " Network already initialized !");
                return;
            }

            if (!(context instanceof Activity)) {
                Logger.d(TAG + " Activity context needed !");
                return;
            }

            if (!sdkEnabled()) {
                Logger.d(TAG + " Init Configurations Error !");
                return;
            }

            // Stored before the extras check, so invalid extras leave context set while
            // isInitialized stays false and no managers exist.
            this.context = context;


            // Only non-null custom data is required; no particular key must be present.
            if (extrasAreValid(adNetworkInfo)) {

                this.adNetworkInfo = adNetworkInfo;
                String testDeviceId = null;
                testDeviceId = adNetworkInfo.getCustomData().get(TEST_DEVICE_ID);

                Logger.d(TAG + " init network initialized !");
                if (adNetworkInfo.getCustomData().containsKey("amount")) {
                    try {
                        // A bad value is logged and amount keeps its prior value, 0 on first init.
                        amount = Double.parseDouble(adNetworkInfo.getCustomData().get("amount"));
                    } catch (Exception e) {
                        Logger.printStackTrace(TAG + " Could not parse amount", e);
                    }
                }
                adMobVideoAdManager = new AdMobVideoAdManager(adNetworkInfo, testDeviceId);
                adMobInterstitialManager = new AdMobInterstitialManager(adNetworkInfo, testDeviceId);
                adMobBannerManager = new AdMobBannerManager(adNetworkInfo, testDeviceId);
                isInitialized = true;
            } else {

                Logger.d(TAG + " Init Configurations Error or SDK Error !");
            }
        }
    }

    @Override
    public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
        return;
    }

    @Override
    public void adClosed(AdConfig adConfig) {
        return;
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    @Override
    public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback) {

        // Unlike AdColony there is no readiness check; the stored context is passed straight to
        // the manager.
        if (AdFormat.VIDEO == adConfig.adFormat) {
            adMobVideoAdManager.fetchAd(adConfig, callback, context);
        } else {
            adMobInterstitialManager.fetchAd(adConfig, callback, context);
        }
    }

    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> adPlayCallback) {


        if (AdFormat.VIDEO == adConfig.adFormat) {
            adMobVideoAdManager.showAd(adConfig, adPlayCallback);
        } else {
            adMobInterstitialManager.showAd(adConfig, adPlayCallback);
        }
    }

    @Override
    public boolean isAdCached(AdConfig adConfig) {

        // Any Throwable, such as one from a manager that was never created, is logged and gives
        // false.
        try {
            if (AdFormat.VIDEO == adConfig.adFormat) {
                return adMobVideoAdManager.isVideoAvailable(adConfig);
            } else {
                return adMobInterstitialManager.isInterstitialAvailable(adConfig);
            }
        } catch (Throwable t) {
            Logger.printStackTrace(TAG + " Failed to find availability", t);
        }

        return false;
    }

    @Override
    public void loadBannerAd(final AdConfig adConfig, final BannerUnit bannerUnit, final Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
        try {

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adMobBannerManager.loadBanner(adConfig, bannerUnit, callback, context);
                }
            });
        } catch (Throwable t) {
            callback.onFailure(" load banner Failed");
        }
    }

    private boolean extrasAreValid(AdNetworkInfo adNetworkInfo) {
        return adNetworkInfo != null && adNetworkInfo.getCustomData() != null;
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
        adMobBannerManager.destroyBanner(adConfig);
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {

        // VIDEO, INTERSTITIAL and BANNER each reach their own manager; other formats are ignored.
        if (AdFormat.VIDEO == adConfig.adFormat) {
            adMobVideoAdManager.notifyCachingTimeout();
        } else if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            adMobInterstitialManager.notifyCachingTimeout();
        } else if (AdFormat.BANNER == adConfig.adFormat) {
            adMobBannerManager.notifyCachingTimeout();
        }
    }


    @Override
    public double getAdVC(AdConfig adConfig) {
        // Rewarded configs get the parsed amount, for example "0.5" gives 0.5; others get 0.
        if (adConfig.isRewarded) {
            return amount;
        }

        return 0;
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        // Unlike AdColony, BANNER passes; rewarded INTERSTITIAL and non-rewarded VIDEO are
        // refused.
        if (AdFormat.BRANDING == adConfig.adFormat) return false;
        if (AdFormat.INTERSTITIAL == adConfig.adFormat && adConfig.isRewarded)
            return false;
        if (AdFormat.VIDEO == adConfig.adFormat && !adConfig.isRewarded) return false;
        return true;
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
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean isAvailability) {
        return true;
    }

    @Override
    public void onBackPressed() {
        return;
    }

    /**
     * All three classes must load by name, or the check logs and returns false.
     */
    private boolean sdkEnabled() {
        try {
            Class.forName("com.google.android.gms.ads.AdRequest");
            Class.forName("com.google.android.gms.ads.AdListener");
            Class.forName("com.google.android.gms.ads.InterstitialAd");
            return true;
        } catch (Throwable t) {
            Logger.e(TAG + " SDK not found");
        }
        return false;
    }
}

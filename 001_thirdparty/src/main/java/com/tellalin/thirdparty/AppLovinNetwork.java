/*
 * Adapts the AppLovin SDK to the AdNetwork interface. initNetwork must succeed first: it needs an
 * Activity context and the AppLovin classes on the classpath, reads an optional reward "amount"
 * from the network's custom data, starts the SDK and builds one video manager and one interstitial
 * manager. After that, caching, showing and availability checks go by ad format: VIDEO requests go
 * to the video manager and every other format goes to the interstitial manager. The saved context
 * and amount are shared with those managers and with getAdVC.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.thirdparty.AppLovin.AppLovinInterstitialManager;
import com.tellalin.thirdparty.AppLovin.AppLovinVideoAdManager;

import java.util.Map;

@Keep
public class AppLovinNetwork implements AdNetwork {

    private static final String TAG = AppLovinNetwork.class.getName();
    private AppLovinVideoAdManager videoAdManager;
    private AppLovinInterstitialManager interstitialManager;
    private boolean isInitialized = false;
    private Context context = null;
    /**
     * Reward value for rewarded ads, parsed from custom data during initNetwork; stays 0.0 when
     * the key is absent or unparsable.
     */
    private double amount = 0.0;
    private AdNetworkInfo adNetworkInfo = null;

    @Override
    public void initNetwork(Context context, AdNetworkInfo adNetworkInfo) {
        Logger.d(TAG + " Init network called!!");
        // The lock is on the class object, so initialisation is serialised across all instances,
        // while the isInitialized flag it guards belongs to each instance.
        synchronized (AppLovinNetwork.class) {
            if (isInitialized) {
                Logger.d(TAG + " Network already initialized!!");
                return;
            }

            // Returning here leaves isInitialized false, so a later call with an Activity can
            // still initialise the network.
            if (!(context instanceof Activity)) {
                Logger.d(TAG + " Init Configurations Error ! Needs Activity context");
                return;
            }

            if (!sdkEnabled()) {
                return;
            }

            AppLovinSdkSettings applovinSettings = new AppLovinSdkSettings();

            applovinSettings.setVerboseLogging(TellalinAds.Debugging.isEnabled());
            this.context = context;
            this.adNetworkInfo = adNetworkInfo;

            // Example: custom data {"amount": "2.5"} sets amount to 2.5. A non-String value throws
            // ClassCastException and "abc" throws NumberFormatException; the catch logs both and
            // amount keeps its previous value.
            if (adNetworkInfo != null && adNetworkInfo.getCustomData() != null) {
                Map customData = adNetworkInfo.getCustomData();
                if (customData.containsKey("amount")) {
                    try {
                        amount = Double.parseDouble((String) customData.get("amount"));
                    } catch (Exception exc) {
                        Logger.printStackTrace(TAG + " Could not parse amount", exc);
                    }
                }
            } else {
                Logger.d(TAG + " Configurations Error !");
            }
            // Catching Throwable also covers linkage errors from the AppLovin SDK; any failure
            // here returns before isInitialized is set.
            try {
                AppLovinSdk.getInstance(applovinSettings, context);
                AppLovinSdk.initializeSdk(context);
                videoAdManager = new AppLovinVideoAdManager(adNetworkInfo, amount);
                interstitialManager = new AppLovinInterstitialManager(adNetworkInfo);
            } catch (Throwable e) {
                Logger.printStackTrace(TAG + " Init Configurations Error !", e);
                return;
            }
            Logger.d(TAG + " Network Initialized." + "7.8.0");
            // Set last, so the flag is true only after the SDK and both managers were created
            // without error.
            isInitialized = true;
        }
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    @Override
    public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> withSuccessAndFailure) {
        Logger.d(TAG + " Cache Ad called !");
        // Only VIDEO uses the video manager; INTERSTITIAL and any other format fall through to the
        // interstitial manager.
        if (AdFormat.VIDEO == adConfig.adFormat) {
            videoAdManager.fetchAd(adConfig, withSuccessAndFailure, context);
        } else {
            interstitialManager.fetchAd(adConfig, withSuccessAndFailure, context);
        }
    }

    /**
     * Probes three AppLovin classes by name; any Throwable, such as ClassNotFoundException, makes
     * initNetwork stop before touching the SDK.
     */
    private boolean sdkEnabled() {
        try {
            Class.forName("com.applovin.sdk.AppLovinSdk");
            Class.forName("com.applovin.adview.AppLovinIncentivizedInterstitial");
            Class.forName("com.applovin.sdk.AppLovinAd");
            return true;
        } catch (Throwable ignore) {
            Logger.e(TAG + " SDK not found");
        }
        return false;
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> withSuccessAndFailure) {

    }

    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> withOnlyFailure) {
        Logger.d(TAG + " Play Ad called !");
        if (AdFormat.VIDEO == adConfig.adFormat) {
            videoAdManager.showAd(adConfig, withOnlyFailure, context);
        } else {
            interstitialManager.showAd(adConfig, withOnlyFailure, context);
        }
    }

    @Override
    public void adClosed(AdConfig adConfig) {

    }

    @Override
    public boolean isAdCached(AdConfig adConfig) {
        // Any Throwable from the availability check is logged, and the ad is reported as not
        // cached.
        try {
            if (AdFormat.VIDEO == adConfig.adFormat) {
                return videoAdManager.checkAdAvailable(adConfig);
            } else {
                return interstitialManager.checkAdAvailable(adConfig, context);
            }
        } catch (Throwable t) {
            Logger.printStackTrace(TAG + " Failed to find availability", t);
        }
        return false;
    }

    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean isAvailability) {
        return true;
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> withSuccessAndFailure) {
        // Banners always fail, matching supportsAdConfig, which rejects BANNER.
        withSuccessAndFailure.onFailure("Invalid Network !");
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {

    }

    /**
     * Accepted: rewarded VIDEO, non-rewarded INTERSTITIAL and any format not tested below. For
     * example, a rewarded INTERSTITIAL returns false and a non-rewarded VIDEO returns false.
     */
    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        if (AdFormat.BRANDING == adConfig.adFormat) {
            return false;
        }
        if (AdFormat.INTERSTITIAL == adConfig.adFormat && adConfig.isRewarded) {
            return false;
        }
        if (AdFormat.VIDEO == adConfig.adFormat && !adConfig.isRewarded) {
            return false;
        }
        if (AdFormat.BANNER == adConfig.adFormat) {
            return false;
        }
        return true;
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        // Only the video manager is told about caching timeouts; for other formats this does
        // nothing.
        if (AdFormat.VIDEO == adConfig.adFormat) {
            videoAdManager.notifyCachingTimeout();
        }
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
    public double getAdVC(AdConfig adConfig) {
        // Example: with amount 2.5, a rewarded config returns 2.5 and a non-rewarded config
        // returns 0.0, whatever the format.
        if (adConfig.isRewarded) {
            return amount;
        }
        return 0.0;
    }
}

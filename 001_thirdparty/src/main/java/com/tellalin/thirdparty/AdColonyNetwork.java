/*
 * Adapts the AdColony SDK to the AdNetwork contract. initNetwork runs under a class-wide lock and
 * gives up early unless it has not already succeeded, the context is an Activity, the AdColony
 * classes load and the custom data holds both an app id and a zone id list. Only then does it
 * configure AdColony and build one interstitial manager and one video manager. cacheAd, showAd,
 * isAdCached and notifyCachingTimeout pick one of these two managers by ad format, so a successful
 * initNetwork must come first. Banner loading reports failure, and the container, close, back and
 * banner-destroy calls do nothing.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.thirdparty.AdColony.AdColonyInterstitialManager;
import com.tellalin.thirdparty.AdColony.AdColonyVideoAdManager;

import java.util.Map;

@Keep
public class AdColonyNetwork implements AdNetwork {

    private static final String TAG = AdColonyNetwork.class.getName();
    /**
     * Null means initNetwork has not yet passed its checks; cacheAd and showAd test for an
     * Activity here before touching the managers.
     */
    private Context context = null;
    private AdNetworkInfo adNetworkInfo = null;

    // Registration IDs
    private static final String APP_ID_KEY = "appId";
    /**
     * The value under this key is a comma-separated list that extractAllZoneIds splits into the
     * zone array given to configure.
     */
    private static final String ALL_ZONE_IDS_KEY = "allZoneIds";

    /**
     * Becomes true only as the last step of a fully successful init, so the guard below makes any
     * later init call return at once.
     */
    private boolean isInitialized = false;
    /**
     * Stays 0 when the custom data has no "amount" key or its value fails to parse; getAdVC
     * returns it for rewarded configs.
     */
    private float amount = 0f;
    private AdColonyInterstitialManager adColonyInterstitialManager;
    private AdColonyVideoAdManager adColonyVideoAdManager;

    @Override
    public void initNetwork(Context context, AdNetworkInfo adNetworkInfo) {

        Logger.i(TAG + " Init network called!!");
        // The lock is the class object, so init calls on any instance run one at a time.
        synchronized (AdColonyNetwork.class) {

            if (isInitialized) {
                Logger.i(TAG + " Network Already Initialized!!");
                return;
            }

            // AdColony.configure takes an Activity, which is why any other Context is refused
            // here.
            if (!(context instanceof Activity)) {
                Logger.i(TAG + " Init Configurations Error!. Needs Activity context");
                return;
            }

            // The SDK is only touched below when its classes can be loaded.
            if (!sdkEnabled()) {
                return;
            }

            if (!extrasAreValid(adNetworkInfo)) {
                Logger.i(TAG + " Network extras are not valid !");
                return;
            }

            Logger.i(TAG + " Network Extras Are Valid.");
            // These are stored before configure runs; context is cleared again if configure
            // throws, so cacheAd and showAd report failure instead of reaching null managers.
            this.context = context;
            this.adNetworkInfo = adNetworkInfo;

            String adColonyAppId = adNetworkInfo.getCustomData().get(APP_ID_KEY);
            // For example "zoneA,zoneB" becomes {"zoneA", "zoneB"}.
            String[] adColonyAllZoneIds = extractAllZoneIds(adNetworkInfo.getCustomData());

            Logger.i(TAG + " Calling Configure !");
            try {

                // The host's third-party user id is handed to AdColony through the app options.
                final AdColonyAppOptions app_options = new AdColonyAppOptions()
                        .setUserID(AdManager.getInstance().getThirdPartyUserId());

                AdColony.configure((Activity) context, app_options, adColonyAppId, adColonyAllZoneIds);

                Logger.i(TAG + " SDK Version: " + AdColony.getSDKVersion());
                if (adNetworkInfo.getCustomData().containsKey("amount")) {
                    try {
                        // A value such as "2.5" gives 2.5; a bad value is logged and amount keeps
                        // its prior value.
                        amount = Float.parseFloat(adNetworkInfo.getCustomData().get("amount"));
                    } catch (Exception e) {
                        Logger.printStackTrace(TAG + " Could not parse amount", e);
                    }
                }

                // The managers exist only once configure has returned without throwing.
                adColonyInterstitialManager = new AdColonyInterstitialManager(adNetworkInfo);
                adColonyVideoAdManager = new AdColonyVideoAdManager(adNetworkInfo);
            } catch (Throwable e) {
                Logger.printStackTrace(TAG + " Init Configurations Error !", e);
                this.context = null;
                return;
            }

            Logger.i(TAG + " Network Initialized.");
            isInitialized = true;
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

    private boolean extrasAreValid(AdNetworkInfo adNetworkInfo) {
        return adNetworkInfo != null && adNetworkInfo.getCustomData() != null && adNetworkInfo.getCustomData().containsKey(APP_ID_KEY) && adNetworkInfo.getCustomData().containsKey(ALL_ZONE_IDS_KEY);

    }

    /**
     * Splits on commas with no trimming, so "a, b" gives "a" and " b", and an empty value gives
     * one empty string.
     */
    private String[] extractAllZoneIds(Map<String, String> serverExtras) {
        String zoneIds = serverExtras.get(ALL_ZONE_IDS_KEY);
        return zoneIds.split(",");
    }


    @Override
    public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback) {

        Logger.i(TAG + " Cache ad called.");

        // context is null until init reaches its assignment (or again if configure threw), so this
        // reports failure through the callback.
        if (!(context instanceof Activity)) {
            callback.onFailure("Activity Not Available. Ad Caching Failed");
            return;
        }

        // Every format other than VIDEO goes to the interstitial manager; supportsAdConfig limits
        // what reaches here.
        if (AdFormat.VIDEO == adConfig.adFormat) {
            adColonyVideoAdManager.fetchAd(adConfig, callback);
        } else {
            adColonyInterstitialManager.fetchAd(adConfig, callback);
        }
    }

    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> adPlayCallback) {

        Logger.i(TAG + " Play Ad called.");

        // Same readiness test as cacheAd, reported through the failure callback.
        if (!(context instanceof Activity)) {
            Logger.i(TAG + " Activity Not Available ! Play ad Failed");
            adPlayCallback.onFailure("Activity Not Available ! Play ad Failed");
            return;
        }

        if (AdFormat.VIDEO == adConfig.adFormat) {
            adColonyVideoAdManager.showAd(adConfig, adPlayCallback);
        } else {
            adColonyInterstitialManager.showAd(adConfig, adPlayCallback);
        }
    }

    @Override
    public boolean isAdCached(AdConfig adConfig) {

        Logger.i(TAG + " CheckAdAvailability called.");

        // If the managers were never created, the resulting exception is logged and false is
        // returned.
        try {
            if (AdFormat.VIDEO == adConfig.adFormat) {
                return adColonyVideoAdManager.checkAdAvailable(adConfig);
            } else {
                return adColonyInterstitialManager.checkAdAvailable(adConfig);
            }
        } catch (Throwable t) {
            Logger.printStackTrace(TAG + " Failed to find availability.", t);
        }
        return false;
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {

        callbacks.onFailure("Invalid Network !");
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
        return;
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        // Only VIDEO and INTERSTITIAL are forwarded; other formats are ignored.
        if (AdFormat.VIDEO == adConfig.adFormat) {
            adColonyVideoAdManager.notifyTimeOut(adConfig);
        } else if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            adColonyInterstitialManager.notifyTimeOut(adConfig);
        }
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        // A rewarded config gets the parsed amount, for example 2.5; any other config gets 0.
        if (adConfig.isRewarded) {
            return amount;
        }
        return 0;
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        // Accepted: rewarded VIDEO and non-rewarded INTERSTITIAL, plus any format not named in
        // these checks; BRANDING and BANNER are refused.
        if (AdFormat.BRANDING == adConfig.adFormat) return false;

        if (AdFormat.INTERSTITIAL == adConfig.adFormat && adConfig.isRewarded)
            return false;
        if (AdFormat.VIDEO == adConfig.adFormat && !adConfig.isRewarded) return false;
        if (AdFormat.BANNER == adConfig.adFormat) return false;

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
     * Loads two AdColony classes by name; any failure, including a missing class, yields false.
     */
    private boolean sdkEnabled() {
        try {
            Class.forName("com.adcolony.sdk.AdColony");
            Class.forName("com.adcolony.sdk.AdColonyInterstitial");
            return true;
        } catch (Throwable t) {
            Logger.e(TAG + " SDK not found");
        }
        return false;
    }
}

/*
 * Adapts the AerServ SDK to the AdNetwork contract, supporting interstitials and banners.
 * initNetwork, under a class-wide lock, requires an Activity, the AerServ SDK class and an appId
 * in the custom data. It then parses an optional reward amount, sets test mode from the host's
 * debugging flag, initialises the SDK with the app id and builds an interstitial manager and a
 * banner manager. Only INTERSTITIAL configs are cached, shown or checked; other formats fail
 * through their callbacks or report not cached. Banner load, destroy and timeout calls go straight
 * to the banner manager.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;

import com.aerserv.sdk.AerServConfig;
import com.aerserv.sdk.AerServSdk;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.thirdparty.AerServ.AerServBannerManager;
import com.tellalin.thirdparty.AerServ.AerServInterstitialManager;

@Keep
public class AerServNetwork implements AdNetwork {

    private static final String TAG = AerServNetwork.class.getName();
    private Context context = null;
    private AdNetworkInfo adNetworkInfo;
    private boolean isInitialized = false;
    private AerServInterstitialManager aerServInterstitialManager;
    private AerServBannerManager aerServBannerManager;
    /**
     * Custom-data key whose value is both required by extrasAreValid and passed to
     * AerServSdk.init.
     */
    private final static String APP_ID = "appId";
    /**
     * Parsed from the "amount" key; it is handed to the interstitial manager and returned by
     * getAdVC.
     */
    private double amount = 0f;


    @Override
    public void initNetwork(Context context, AdNetworkInfo adNetworkInfo) {

        Logger.d(TAG + " init network called !");
        synchronized (AerServNetwork.class) {

            if (isInitialized) {
                Logger.d(TAG + " Network already initialized !");
                return;
            }

            if (!(context instanceof Activity)) {
                Logger.d(TAG + " Activity context needed !");
                return;
            }
            // Stored before the SDK check, so context stays set even when the SDK classes are
            // absent.
            this.context = context;

            if (!sdkEnabled()) {
                Logger.d(TAG + " Init Configurations Error !");
                return;
            }

            if (extrasAreValid(adNetworkInfo)) {

                this.adNetworkInfo = adNetworkInfo;

                Logger.d(TAG + " init network initialized !");
                if (adNetworkInfo.getCustomData().containsKey("amount")) {
                    try {
                        // For example "1.5" gives 1.5; a bad value is logged and amount keeps its
                        // prior value.
                        amount = Double.parseDouble(adNetworkInfo.getCustomData().get("amount"));
                    } catch (Exception e) {
                        Logger.printStackTrace(TAG + " Could not parse amount", e);
                    }
                }
                // Test mode follows the host's debugging switch and is set before the SDK is
                // initialised.
                AerServConfig.setTestMode(TellalinAds.Debugging.isEnabled());
                AerServSdk.init((Activity) context, adNetworkInfo.getCustomData().get(APP_ID));
                // The amount is handed to the manager at construction, which is why it is parsed
                // first.
                aerServInterstitialManager = new AerServInterstitialManager(adNetworkInfo, amount);
                aerServBannerManager = new AerServBannerManager(adNetworkInfo);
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


    private boolean extrasAreValid(AdNetworkInfo adNetworkInfo) {
        return adNetworkInfo != null && adNetworkInfo.getCustomData() != null && adNetworkInfo.getCustomData().containsKey(APP_ID);
    }


    @Override
    public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback) {

        // Only INTERSTITIAL is fetched; every other format fails at once with "Invalid Ad Format".
        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            aerServInterstitialManager.fetchAd(adConfig, callback, context);
        } else {
            callback.onFailure("Invalid Ad Format");
        }
    }

    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> adPlayCallback) {

        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            aerServInterstitialManager.showAd(adConfig, adPlayCallback, context);
        } else {
            adPlayCallback.onFailure("Invalid Ad Format");
        }
    }

    @Override
    public boolean isAdCached(AdConfig adConfig) {

        try {
            // Formats other than INTERSTITIAL fall through to false, as do any caught errors.
            if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
                return aerServInterstitialManager.isInterstitialAvailable(adConfig);
            }
        } catch (Throwable t) {
            Logger.printStackTrace(TAG + " Failed to find availability", t);
        }

        return false;
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {

        // No format or readiness check; the call and the stored context go straight to the banner
        // manager.
        aerServBannerManager.loadBanner(adConfig, bannerUnit, callback, context);
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
        aerServBannerManager.destroyBanner(adConfig);
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {

        // INTERSTITIAL and BANNER timeouts are forwarded; the banner manager also gets the config.
        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            aerServInterstitialManager.notifyCachingTimeout();
        } else if (AdFormat.BANNER == adConfig.adFormat) {
            aerServBannerManager.notifyCachingTimeout(adConfig);
        }
    }


    @Override
    public double getAdVC(AdConfig adConfig) {
        if (adConfig.isRewarded) {
            return amount;
        }

        return 0;
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        // Only BRANDING and VIDEO are refused, so rewarded interstitials and banners pass, unlike
        // the AdColony rules.
        if (AdFormat.BRANDING == adConfig.adFormat) return false;
        if (AdFormat.VIDEO == adConfig.adFormat) return false;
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
     * Loading the main SDK class by name is the only check; any failure yields false.
     */
    private boolean sdkEnabled() {
        try {
            Class.forName("com.aerserv.sdk.AerServSdk");
            return true;
        } catch (Throwable t) {
            Logger.e(TAG + " SDK not found");
        }
        return false;
    }
}

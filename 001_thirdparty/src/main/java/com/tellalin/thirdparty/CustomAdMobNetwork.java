/*
 * Adapts the ad SDK whose classes live under com.google.android.gms.ads to the AdNetwork
 * interface. initNetwork must succeed first, because it builds the video, interstitial and banner
 * managers that every later call delegates to. Full-screen calls route on adConfig.adFormat: VIDEO
 * goes to the video manager and every other format to the interstitial manager, while banners go
 * only to the banner manager. initNetwork also reads an optional JSON "extra_param" holding a test
 * device id, which is passed to all three managers, and a reward amount, which getAdVC reports for
 * rewarded configs.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.thirdparty.CustomAdMob.CustomAdMobBannerManager;
import com.tellalin.thirdparty.CustomAdMob.CustomAdMobInterstitialManager;
import com.tellalin.thirdparty.CustomAdMob.CustomAdMobVideoAdManager;

import org.json.JSONObject;

/**
 * Implement adnetwork interface for AdMob
 */

@Keep
public class CustomAdMobNetwork implements AdNetwork {

    /**
     * Prefixed to every log line from this class.
     */
    private static final String TAG = CustomAdMobNetwork.class.getName();
    /**
     * Key read from the parsed extra_param JSON, not directly from the custom data map.
     */
    private static final String TEST_DEVICE_ID = "TestDeviceId";

    /**
     * Set only once custom data is present; stays null while the network is uninitialised.
     */
    private AdNetworkInfo adNetworkInfo;

    /**
     * Read and written under the class-wide lock in initNetwork; once true, later initNetwork
     * calls return at once.
     */
    private boolean isInitialized = false;
    /**
     * The Activity given to initNetwork, handed to the managers on each fetch and banner load.
     */
    private Context context = null;

    /**
     * All three managers are created together in initNetwork and are null until then, so the
     * delegating methods need a successful init first.
     */
    private CustomAdMobVideoAdManager adMobVideoAdManager;
    private CustomAdMobInterstitialManager adMobInterstitialManager;
    private CustomAdMobBannerManager adMobBannerManager;

    /**
     * Reward from extra_param's "amount"; stays 0 when it is missing or cannot be parsed.
     */
    private double amount = 0;

    public CustomAdMobNetwork() {

    }

    /**
     * Locks on the class object, so init calls on any instance run one at a time. Checks run in
     * this order: already initialised, Activity context, SDK classes present, custom data present.
     * Any failed check only logs and returns, leaving isInitialized false so a later call can
     * retry.
     */
    public void initNetwork(Context context, AdNetworkInfo adNetworkInfo) {
        Logger.d(TAG + " Init network called !");
        synchronized (CustomAdMobNetwork.class) {
            if (isInitialized) {
                Logger.d(TAG + " Network already initialized !");
                return;
            }
            // A null context also fails instanceof and stops here.
            if (!(context instanceof Activity)) {
                Logger.d(TAG + " Activity context needed !");
                return;
            }

            // Stops before any manager is built when the SDK classes are not on the classpath.
            if (!sdkEnabled()) {
                Logger.d(TAG + " Init Configurations Error !");
                return;
            }
            this.context = context;

            if (extrasAreValid(adNetworkInfo)) {

                this.adNetworkInfo = adNetworkInfo;

                // Stays empty when extra_param is absent, empty or has no TestDeviceId key.
                String testDeviceId = "";
                if (adNetworkInfo.getCustomData().containsKey("extra_param")) {
                    String extraParamString = adNetworkInfo.getCustomData().get("extra_param");
                    if (!TextUtils.isEmpty(extraParamString)) {
                        try {
                            // For example, {"TestDeviceId":"abc","amount":2.5} gives testDeviceId
                            // "abc" and amount 2.5; optString gives "" and optDouble gives 0 for
                            // missing keys.
                            JSONObject extraParam = new JSONObject(extraParamString);
                            testDeviceId = extraParam.optString(TEST_DEVICE_ID);
                            amount = extraParam.optDouble("amount", 0);
                        } catch (Throwable e) {
                            Logger.printStackTrace(TAG + " Could not parse extra param", e);
                        }
                    }
                    Logger.d(TAG + " init network initialized !");
                }

                // All three managers get the same network info and test device id.
                adMobVideoAdManager = new CustomAdMobVideoAdManager(adNetworkInfo, testDeviceId);
                adMobInterstitialManager = new CustomAdMobInterstitialManager(adNetworkInfo, testDeviceId);
                adMobBannerManager = new CustomAdMobBannerManager(adNetworkInfo, testDeviceId);

                // Set last, so a throw from a manager constructor leaves the network
                // uninitialised.
                isInitialized = true;
            } else {
                Logger.d(TAG + " Init Configurations Error or SDK Error!");
            }
        }
    }

    @Override
    public boolean isTellalinNetwork() {
        return false;
    }

    @Override
    public boolean isInitialised() {
        return isInitialized;
    }

    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    @Override
    public void cacheAd(final AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        if (AdFormat.VIDEO == adConfig.adFormat) {
            adMobVideoAdManager.fetchAd(adConfig, callbacks, context);
        } else {
            adMobInterstitialManager.fetchAd(adConfig, callbacks, context);
        }
    }

    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean isCampaignCached) {
        // Every campaign is accepted; no check is made here.
        return true;
    }

    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback) {
        if (AdFormat.VIDEO == adConfig.adFormat) {
            adMobVideoAdManager.showAd(adConfig, failureCallback);
        } else {
            adMobInterstitialManager.showAd(adConfig, failureCallback);
        }
    }

    /**
     * Does nothing and never calls either callback.
     */
    @Override
    public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> withSuccessAndFailure) {
        //supports only full screen
        return;
    }


    @Override
    public void adClosed(AdConfig adConfig) {
        //nothing to do here
    }

    @Override
    public boolean isAdCached(AdConfig adConfig) {
        // Any throw from a manager, including the NullPointerException raised before init, is
        // logged and reported as not cached.
        try {
            if (AdFormat.VIDEO == adConfig.adFormat) {
                return adMobVideoAdManager.isVideoAvailable(adConfig);
            } else {
                return adMobInterstitialManager.isInterstitialAvailable(adConfig);
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Failed to find availability", e);
            return false;
        }
    }

    /**
     * Loads a banner ad into the given banner unit through the banner manager.
     */
    @Override
    public void loadBannerAd(AdConfig bannerAd, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> withSuccessAndFailure) {
        adMobBannerManager.loadBanner(bannerAd, bannerUnit, withSuccessAndFailure, context);
    }

    private boolean extrasAreValid(AdNetworkInfo adNetworkInfo) {
        return adNetworkInfo != null && adNetworkInfo.getCustomData() != null;
    }

    public void onBackPressed() {
        //nothing needs to be done here
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
        adMobBannerManager.destroyBanner(adConfig);
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        // Formats other than VIDEO, INTERSTITIAL and BANNER are ignored.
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
        // With amount 2.5, a rewarded config gets 2.5 and any other config gets 0.
        if (adConfig.isRewarded) {
            return amount;
        }
        return 0;
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        // Accepted combinations are rewarded VIDEO, non-rewarded INTERSTITIAL, and any other
        // format except BRANDING, such as BANNER.
        if (AdFormat.BRANDING == adConfig.adFormat) {
            return false;
        }
        if (AdFormat.INTERSTITIAL == adConfig.adFormat && adConfig.isRewarded) {
            return false;
        }
        if (AdFormat.VIDEO == adConfig.adFormat && !adConfig.isRewarded) {
            return false;
        }
        return true;
    }

    /**
     * Returns true only when all three classes load; a ClassNotFoundException or linkage error
     * from any of them is logged and gives false.
     */
    private boolean sdkEnabled() {
        try {
            Class.forName("com.google.android.gms.ads.AdRequest");
            Class.forName("com.google.android.gms.ads.AdListener");
            Class.forName("com.google.android.gms.ads.InterstitialAd");

            return true;
        } catch (Throwable ignore) {
            Logger.e(TAG + " SDK not found");
        }
        return false;
    }
}

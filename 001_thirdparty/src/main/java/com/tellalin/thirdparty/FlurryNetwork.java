/*
 * Adapts the Flurry SDK to the AdNetwork interface for interstitials and banners. initNetwork
 * needs custom data holding an ApiKey entry and parses an optional reward amount. It then builds
 * the FlurryAgent with that key and a listener that starts a session, and creates the interstitial
 * manager, which gets the amount, and the banner manager. Only INTERSTITIAL configs are fetched,
 * shown or reported as cached; other formats fail or report false. Banners go through loadBannerAd
 * to the banner manager. getAdVC returns the amount for rewarded configs and 0 for all others.
 */
package com.tellalin.thirdparty;

import android.content.Context;
import android.support.annotation.Keep;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.thirdparty.Flurry.FlurryBannerManager;
import com.tellalin.thirdparty.Flurry.FlurryInterstitialManager;

/**
 * Implement ad network interface for Flurry
 */

@Keep
public class FlurryNetwork implements AdNetwork {

    private static final String TAG = FlurryNetwork.class.getName();

    /**
     * extrasAreValid rejects network info whose custom data lacks this key.
     */
    private static final String API_KEY = "ApiKey";

    /**
     * Both managers are null until initNetwork succeeds.
     */
    private FlurryInterstitialManager flurryInterstitialManager;
    private FlurryBannerManager flurryBannerManager;

    /**
     * Assigned before the SDK and custom data checks, so it holds the last context passed in even
     * when init fails.
     */
    private Context context = null;
    private boolean isInitialized = false;
    private AdNetworkInfo adNetworkInfo;
    /**
     * Passed by value to the interstitial manager at init, so the manager keeps the value parsed
     * then.
     */
    private double amount = 0;
    private FlurryAgentListener flurryAgentListener;

    public FlurryNetwork() {

    }

    /**
     * Locks on the class object, so init calls on any instance run one at a time. Unlike the other
     * adapters, it does not require an Activity context. Each failed check returns without setting
     * isInitialized, so a later call can retry.
     */
    public void initNetwork(Context context, final AdNetworkInfo adNetworkInfo) {
        Logger.d(TAG + " init network called !");
        synchronized (FlurryNetwork.class) {
            if (isInitialized) {
                Logger.d(TAG + " Network already initialized !");
                return;
            }

            this.context = context;

            if (!sdkEnabled()) {
                Logger.d(TAG + " Init Configurations Error !");
                return;
            }

            if (extrasAreValid(adNetworkInfo)) {
                this.adNetworkInfo = adNetworkInfo;

                String apiKey = adNetworkInfo.getCustomData().get(API_KEY);
                Logger.d(TAG + " init network initialized !!");

                // if no amount is sent, it stays 0
                if (adNetworkInfo.getCustomData().containsKey("amount")) {
                    try {
                        // Parsed as a double, e.g. "10" gives 10.0 and "0.1" stays 0.1.
                        // Unparsable text is logged and leaves amount at 0.
                        amount = Double.parseDouble(adNetworkInfo.getCustomData().get("amount"));
                    } catch (Exception e) {
                        Logger.printStackTrace(TAG + " Could not parse amount", e);
                    }
                }

                // Logging follows the SDK's debugging switch, and the agent is built with the
                // stored context and the ApiKey value.
                new FlurryAgent.Builder().withLogEnabled(TellalinAds.Debugging.isEnabled())
                        .withListener(new FlurryAgentListener() {
                            // On session start, a session is started with the context stored
                            // above.
                            @Override
                            public void onSessionStarted() {
                                FlurryAgent.onStartSession(context);
                            }
                        })
                        .build(context, apiKey);

                // Built after the amount is parsed, so the manager gets the parsed value or 0.
                flurryInterstitialManager = new FlurryInterstitialManager(adNetworkInfo, amount);
                flurryBannerManager = new FlurryBannerManager(adNetworkInfo);
                // Set last, after the agent and both managers are built.
                isInitialized = true;
            } else {
                Logger.d(TAG + " Init Configurations Error or SDK Error !");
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

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    private boolean extrasAreValid(AdNetworkInfo adNetworkInfo) {
        // Only checks that the key exists; a present key with an empty value still passes.
        return adNetworkInfo != null && adNetworkInfo.getCustomData() != null && adNetworkInfo.getCustomData().containsKey(API_KEY);
    }

    @Override
    public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        // Any format other than INTERSTITIAL fails at once with "Invalid Ad Format".
        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            flurryInterstitialManager.fetchAd(adConfig, callbacks, context);
        }else{
            callbacks.onFailure("Invalid Ad Format");
        }
    }

    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean isCampaignCached) {
        return true;
    }

    @Override
    public void adClosed(AdConfig adConfig) {
        //nothing to do here
    }

    @Override
    public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> withSuccessAndFailure) {
        //supports only full screen
        return;
    }

    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback) {
        // As in cacheAd, only INTERSTITIAL reaches the manager; any other format reports failure.
        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            flurryInterstitialManager.showAd(adConfig, failureCallback, context);
        }else{
            failureCallback.onFailure("Invalid Ad Format");
        }

    }

    @Override
    public boolean isAdCached(AdConfig adConfig) {
        // Any throw, such as one from calling before init, is logged and read as not cached.
        try{
            if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
                return flurryInterstitialManager.isInterstitialAvailable(adConfig);
            } else {
                return false;
            }
        } catch(Throwable e){
            Logger.printStackTrace(TAG + " Failed to find availability", e);
            return false;
        }
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> withSuccessAndFailure) {
        flurryBannerManager.loadBanner(adConfig, bannerUnit,withSuccessAndFailure, context);
    }

    public void onBackPressed() {
        //nothing needs to be done here
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
        flurryBannerManager.destroyBanner(adConfig);
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        // VIDEO and other formats are ignored.
        if(AdFormat.INTERSTITIAL == adConfig.adFormat) {
            flurryInterstitialManager.notifyCachingTimeout();
        } else if (AdFormat.BANNER == adConfig.adFormat) {
            flurryBannerManager.notifyCachingTimeout();
        }
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        // With "amount" set to "10", a rewarded config gets 10.0 and any other config gets 0.
        if(adConfig.isRewarded) {
            return amount;
        }

        return 0;
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        // Accepts non-rewarded INTERSTITIAL and any other format except BRANDING and VIDEO, such
        // as BANNER.
        if(AdFormat.BRANDING == adConfig.adFormat) {
            return false;
        }
        if(AdFormat.INTERSTITIAL == adConfig.adFormat && adConfig.isRewarded) {
            return false;
        }
        if(AdFormat.VIDEO == adConfig.adFormat) {
            return false;
        }
        return true;
    }

    /**
     * True only when FlurryAgent loads; any load failure is logged and gives false.
     */
    private boolean sdkEnabled() {
        try {
            Class.forName("com.flurry.android.FlurryAgent");

            return true;
        } catch (Throwable ignore) {
            Logger.e(TAG + " SDK not found");
        }
        return false;
    }
}

/*
 * Adapts the RevMob SDK to the host AdNetwork contract by handing each request to one of four
 * per-format managers. initNetwork needs an Activity context, the RevMob classes and an appId; it
 * calls Rm.init and then builds the managers from the same campaign info. cacheAd, showAd,
 * isAdCached and notifyCachingTimeout choose a manager by adFormat and then by isRewarded, while
 * banners go through loadBannerAd and destroyBannerAd. Calls that reach a manager depend on a
 * successful initNetwork, since the managers are built only there.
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
import com.tellalin.thirdparty.RevMob.RevMobBannerManager;
import com.tellalin.thirdparty.RevMob.RevMobInterstitialManager;
import com.tellalin.thirdparty.RevMob.RevMobNonRewardedVideoManager;
import com.tellalin.thirdparty.RevMob.RevMobRewardedVideoManager;

import rm.com.android.sdk.Rm;

@Keep
public class RevMobNetwork implements AdNetwork {

    private static final String TAG = RevMobNetwork.class.getName();
	private static final String APP_ID="appId";
    private Context context = null;
    /**
     * Set only after Rm.init returns without throwing; nothing here resets it.
     */
    private boolean isInitialized = false;
    private AdNetworkInfo adNetworkInfo;

    /**
     * Built once in initNetwork; each handles one format: interstitial, non-rewarded video,
     * rewarded video or banner.
     */
    private RevMobInterstitialManager interstitialManager;
    private RevMobNonRewardedVideoManager nonRewardedVideoManager;
    private RevMobRewardedVideoManager rewardedVideoManager;
    private RevMobBannerManager bannerManager;

    @Override
    public void initNetwork(Context context, AdNetworkInfo campaignInfo) {
        Logger.d(TAG + " init network called !");
        // Locks on the class object, so concurrent calls on any instance see a consistent
        // isInitialized.
        synchronized (RevMobNetwork.class) {
            if (isInitialized) {
                Logger.d(TAG + " Network already initialized !");
                return;
            }
            // Only an Activity is stored as context, which the cast in loadBannerAd depends on.
            if (!(context instanceof Activity)) {
                Logger.d(TAG + " Activity context needed !");
                return;
            }
            this.context = context;

            if(!sdkEnabled()) {
                Logger.d(TAG + " Init Configurations Error !");
                return;
            }

            try {
                if (extrasAreValid(campaignInfo)) {
                    adNetworkInfo = campaignInfo;
                    String appId = campaignInfo.getCustomData().get(APP_ID);
                    // Init failure only logs; a Throwable here leaves isInitialized false, so a
                    // later call can retry.
                    Rm.init(context, appId);
                    isInitialized = true;
                    interstitialManager = new RevMobInterstitialManager(campaignInfo);
                    nonRewardedVideoManager = new RevMobNonRewardedVideoManager(campaignInfo);
                    rewardedVideoManager = new RevMobRewardedVideoManager(campaignInfo);
                    bannerManager = new RevMobBannerManager(campaignInfo);
                } else {
                    Logger.d(TAG + " Init Configurations Error or SDK Error!");
                }
            } catch (Throwable e) {
                Logger.d(TAG + " Init Configurations Error or SDK Error !");
            }
        }
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean preCachedFetch) {
        return true;
    }

    @Override
    public boolean isTellalinNetwork() {
        return false;
    }

    private boolean extrasAreValid(AdNetworkInfo campaignInfo) {
        return campaignInfo != null && campaignInfo.getCustomData() != null
                && campaignInfo.getCustomData().containsKey(APP_ID);
    }

    private boolean sdkEnabled() {
        try {
            Class.forName("rm.com.android.sdk.Rm");
			Class.forName("rm.com.android.sdk.RmListener");
            return true;
        } catch (Throwable ignore) {
            Logger.e(TAG + " SDK not found");
        }
        return false;
    }

    @Override
    public void cacheAd(AdConfig config, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        // Rewarded VIDEO goes to rewardedVideoManager and plain VIDEO to nonRewardedVideoManager.
        // BANNER fails here because banners load through loadBannerAd.
        if(AdFormat.VIDEO == config.adFormat ) {
            if(config.isRewarded) {
                rewardedVideoManager.fetchAd(config, callbacks);
            } else {
                nonRewardedVideoManager.fetchAd(config, callbacks);
            }
        } else if(AdFormat.INTERSTITIAL == config.adFormat) {
            interstitialManager.fetchAd(config,callbacks);
        } else {
            callbacks.onFailure("Invalid Ad Format");
        }
    }

    @Override
    public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {

    }

    @Override
    public void showAd(AdConfig config, Callbacks.WithOnlyFailure<String> failureCallback) {
        // Routed the same way as cacheAd, so the manager that cached an ad is the one asked to
        // show it.
        if(AdFormat.VIDEO == config.adFormat) {
            if(config.isRewarded) {
                rewardedVideoManager.showAd(config,failureCallback,context);
            } else {
                nonRewardedVideoManager.showAd(config,failureCallback,context);
            }
        } else if(AdFormat.INTERSTITIAL == config.adFormat) {
            interstitialManager.showAd(config,failureCallback,context);
        } else {
            failureCallback.onFailure("Invalid Ad Format");
        }
    }

    @Override
    public boolean isAdCached(AdConfig config) {
        // Any Throwable, and any format other than VIDEO or INTERSTITIAL, gives false.
        try{
            if(AdFormat.VIDEO == config.adFormat ) {
                if(config.isRewarded) {
                    return rewardedVideoManager.isVideoAvailable(config);
                } else {
                    return nonRewardedVideoManager.isVideoAvailable(config);
                }
            } else if(AdFormat.INTERSTITIAL == config.adFormat) {
                return interstitialManager.isInterstitialAvailable(config);
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Failed to find availability",e);
        }
        return false;
    }

    @Override
    public void adClosed(AdConfig adConfig) {

    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit,
                             Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks){
        // The cast holds because initNetwork stores only an Activity context.
        bannerManager.loadBanner(adConfig,bannerUnit,callbacks,(Activity) context);
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
        // The banner manager is told to destroy its banner without the config.
        bannerManager.destroyBanner();
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        // Unlike cacheAd, BANNER is routed here too, so the banner manager's pending load can be
        // timed out.
        if(AdFormat.VIDEO == adConfig.adFormat ) {
            if(adConfig.isRewarded) {
                rewardedVideoManager.notifyCachingTimeout();
            } else {
                nonRewardedVideoManager.notifyCachingTimeout();
            }
        } else if(AdFormat.INTERSTITIAL == adConfig.adFormat) {
            interstitialManager.notifyCachingTimeout();
        } else if(AdFormat.BANNER == adConfig.adFormat) {
            bannerManager.notifyCachingTimeout();
        }
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        // No virtual currency is reported for any config.
        return 0;
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        if(AdFormat.BRANDING == adConfig.adFormat) {
            return false;
        }
        // BRANDING and rewarded interstitials are refused; a rewarded BANNER is accepted here.
        if(AdFormat.INTERSTITIAL == adConfig.adFormat && adConfig.isRewarded) {
			return false;
		}
        return true;
    }

    @Override
    public boolean isInitialised() {
        return isInitialized;
    }

    @Override
    public void onBackPressed() {

    }
}

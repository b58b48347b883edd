/*
 * Routes Tellalin ad requests to Millennial managers. Non-rewarded interstitials are fetched,
 * shown and checked through the interstitial manager, and banners go through the banner manager;
 * each request is keyed by a placement id derived from the screen name. initNetwork checks for an
 * Activity and the SDK classes, then posts SDK setup and manager creation to the UI thread, so
 * isInitialized turns true only after that runnable has run. getPlacementId reads an optional JSON
 * mapping from the network's custom data and falls back to the screen name.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.millennialmedia.MMSDK;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.thirdparty.Millennial.MillennialBannerManager;
import com.tellalin.thirdparty.Millennial.MillennialInterstitialManager;

import org.json.JSONObject;

/**
 * Adapter exposing Millennial interstitials and banners to the Tellalin ad layer. SDK setup runs on
 * the UI thread.
 */
@Keep
public class MillennialNetwork implements AdNetwork {

    /**
     * Created on the UI thread inside initNetwork's runnable; null until that runnable completes
     * without throwing.
     */
    private MillennialInterstitialManager interstitialManager;
    private MillennialBannerManager bannerManager;
    private Context context = null;
    private boolean isInitialized = false;
    private AdNetworkInfo adNetworkInfo;
    private static final String TAG = MillennialNetwork.class.getName();

    @Override
    public void initNetwork(Context context, AdNetworkInfo nwInfo) {

        // The settings are stored before the lock and the already-initialized check, so every call
        // replaces them, even one that returns early.
        this.adNetworkInfo = nwInfo;
        synchronized (MillennialNetwork.class) {
            if (isInitialized) {
                Logger.d(TAG + " Network already initialized !");
                return;
            }

            // The Activity is needed twice: for runOnUiThread and for the Application passed to
            // MMSDK.initialize.
            if (!(context instanceof Activity)) {
                Logger.d(TAG + " Init Configurations Error. Needs Activity context");
                return;
            }

            this.context = context;

            if (!sdkEnabled()) {
                Logger.d(TAG + " Init Configurations Error!");
                return;
            }
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MMSDK.initialize(((Activity) context).getApplication());
                        interstitialManager = new MillennialInterstitialManager(adNetworkInfo);
                        bannerManager = new MillennialBannerManager();
                        isInitialized = true;
                    } catch (Throwable t) {
                        Logger.d(TAG + " Init Configurations Error or SDK Error!");
                    }
                }
            });

        }
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    @Override
    public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> onCachingComplete) {

        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            // The placement id is recomputed from the custom data on every request, so fetch, show
            // and availability checks for one screen resolve to the same id while the mapping is
            // unchanged.
            interstitialManager.fetchAd(adConfig, onCachingComplete, context, getPlacementId(adConfig));
        } else {
            onCachingComplete.onFailure("Invalid Ad Format. Ad Not Available.");
        }
    }

    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> onAdPlayingFailed) {
        Logger.d(TAG + " Play Ad Called");
        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            interstitialManager.showAd(adConfig, onAdPlayingFailed, context, getPlacementId(adConfig));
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
                // Non-interstitial formats fall through to false, as does any Throwable from the
                // lookup.
                return interstitialManager.isInterstitialAvailable(adConfig, getPlacementId(adConfig));
            }

        } catch (Throwable t) {
            Logger.printStackTrace(TAG + " Failed to find availability", t);
        }
        return false;
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerView, Callbacks.WithSuccessAndFailure<AdCampaign, String> bannerLoadingCallbacks) {
        // No format check here; the banner goes straight to the manager with the screen's
        // placement id.
        bannerManager.loadBanner(adConfig, bannerView, bannerLoadingCallbacks, getPlacementId(adConfig));
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
        bannerManager.destroyBanner(adConfig);
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            interstitialManager.notifyCachingTimeout();
        } else if (AdFormat.BANNER == adConfig.adFormat) {
            bannerManager.notifyCachingTimeout(adConfig);
        }
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        return 0;
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        // Rewarded interstitials are refused, banners are always accepted, and every other format
        // is refused.
        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            return !adConfig.isRewarded;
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
     * Resolves the placement id for a screen from a JSON object keyed by screen name. For screen
     * "home" with entry {"non_incent":1,"network_screen":" p1 "}, the result is "p1". A missing
     * mapping, a missing or empty entry, an empty network_screen or unparsable JSON all fall back
     * to the screen name.
     */
    private String getPlacementId(AdConfig adConfig) {
        String placementId = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject screenMappingJSON = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                // optString returns the entry as text whether it is stored as a nested object or
                // as a JSON string, so both forms reach the second parse.
                String mapData = screenMappingJSON.optString(adConfig.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject jsonObject = new JSONObject(mapData);
                    // A missing or non-numeric non_incent reads as 0.
                    int incentValue = jsonObject.optInt("non_incent");
                    if (incentValue == 1) {
                        placementId = jsonObject.optString("network_screen", "").trim();
                    } else {
                        // Any value other than 1 returns the empty string at once, skipping the
                        // screen-name fallback below.
                        Logger.d(TAG + " Failed.Requesting rewarded interstitial from facebook.");
                        return placementId;
                    }
                }
            } catch (Exception e) {
                Logger.printStackTrace( TAG + " Invalid Mapping Json", e);
            }
        }
        if (placementId.length() == 0) {
            placementId = adConfig.screenName;
        }

        return placementId;
    }

    /**
     * True only when both Millennial classes load; any Throwable counts as absent.
     */
    private boolean sdkEnabled() {
        try {
            Class.forName("com.millennialmedia.MMSDK");
            Class.forName("com.millennialmedia.InterstitialAd");
            return true;
        } catch (Throwable t) {
            Logger.e(TAG + " SDK not found");
            return false;
        }
    }
}

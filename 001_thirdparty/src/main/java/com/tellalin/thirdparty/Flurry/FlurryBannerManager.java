/*
 * Loads Flurry banners into the first container of a banner unit and reports the outcome through a
 * success/failure callback. loadBanner resolves the ad space from the network's screen mapping. It
 * then either reports an already displayed banner as a success, or creates a FlurryAdBanner whose
 * listener displays it and records it in adMap. The timeout notice and the listener share the
 * isTimedOut flag, so whichever of timeout, fetch or error comes first decides the outcome.
 * destroyBanner is the only path that removes and releases a recorded banner.
 */
package com.tellalin.thirdparty.Flurry;

import android.content.Context;
import android.text.TextUtils;

import com.flurry.android.ads.FlurryAdBanner;
import com.flurry.android.ads.FlurryAdBannerListener;
import com.flurry.android.ads.FlurryAdErrorType;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps one displayed Flurry banner per AdConfig. callback and isTimedOut are shared, so only the
 * most recent load's outcome is tracked.
 */
public class FlurryBannerManager {
    private static final String TAG = FlurryBannerManager.class.getName();
    /**
     * Banners are stored only after a successful onFetched, so a key here means a banner for that
     * config is already displayed.
     */
    private Map<AdConfig, FlurryAdBanner> adMap = new HashMap<>();
    private Callbacks.WithSuccessAndFailure<AdCampaign, String> callback;
    private AdNetworkInfo adNetworkInfo;
    /**
     * False while a fetch is pending. The first of onFetched, onError, a thrown load or
     * notifyCachingTimeout sets it, so one load is reported at most once.
     */
    private boolean isTimedOut;

    public FlurryBannerManager(AdNetworkInfo adNetworkInfo) {
        this.adNetworkInfo = adNetworkInfo;
    }

    public void loadBanner(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback, Context context) {
        String adSpace = getAdSpace(adConfig);
        Logger.d(TAG + " load banner called for ad space :" + adSpace);
        // An empty ad space comes back only when the screen's mapping entry lacks non_incent 1;
        // the callback is not stored in that case.
        if (TextUtils.isEmpty(adSpace)) {
            callback.onFailure("Invalid Ad Space :" + adSpace);
            return;
        }
        // Stored before the fetch because the listener reports through this field rather than the
        // argument.
        this.callback = callback;
        try {
            // A repeat load for a config that already has a displayed banner does not fetch again
            // and succeeds at once.
            if (adMap.get(adConfig) != null) {
                callback.onSuccess(null);
            } else {
                // Only the first container of the unit receives the banner; an empty list throws
                // and lands in the catch below.
                TellalinBannerView bannerContainer = bannerUnit.getContainerList().get(0);
                FlurryAdBanner adBanner = new FlurryAdBanner(context, bannerContainer, adSpace);
                adBanner.setListener(new FlurryBannerListener(adConfig));
                // Reset before fetchAd so the listener's first outcome for this load is reported.
                isTimedOut = false;
                adBanner.fetchAd();
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Load banner failed", e);
            // Marks the load finished so a stray listener call cannot report a second outcome
            // after this failure.
            isTimedOut = true;
            callback.onFailure(" Ad Caching Failed");
        }
    }

    /**
     * Reads screens_mapping_data as JSON keyed by screen name, whose value is itself JSON.
     * Example: screen "home" mapped to {"non_incent":1,"network_screen":" top "} gives "top".
     * Non_incent 0 or missing gives an empty string. No entry, a blank network_screen or
     * unparsable JSON gives "home" itself.
     */
    private String getAdSpace(AdConfig config) {
        String adSpace = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject jsonObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = jsonObject.optString(config.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObj = new JSONObject(mapData);
                    // optInt yields 0 for a missing key, so the entry must carry non_incent 1
                    // explicitly.
                    if (mapObj.optInt("non_incent") != 1) {
                        Logger.d(TAG + " Failed.Requesting rewarded banner.");
                        return adSpace;
                    }
                    adSpace = mapObj.optString("network_screen", "").trim();
                }
            } catch (Exception e) {
                Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
            }
        }
        if (adSpace.length() == 0)
            adSpace = config.screenName;
        return adSpace;
    }

    public void destroyBanner(AdConfig adConfig) {
        // Removing first keeps a later loadBanner for this config from treating the destroyed
        // banner as displayed.
        FlurryAdBanner adBanner = adMap.remove(adConfig);
        if (adBanner != null) {
            adBanner.destroy();
        }
    }

    /**
     * Later onFetched or onError results are ignored, so a late banner is never displayed.
     */
    public void notifyCachingTimeout() {
        isTimedOut = true;
        String logMessage = " Time Out In Fetching Ad";
        Logger.e(TAG + logMessage);
    }

    /**
     * Bound to one AdConfig so a fetched banner is filed under the config that requested it, while
     * the callback and flag come from the enclosing manager.
     */
    private class FlurryBannerListener implements FlurryAdBannerListener {
        private final AdConfig adConfig;

        FlurryBannerListener(AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        @Override
        public void onFetched(FlurryAdBanner adBanner) {
            Logger.d(TAG + " onFetched ! ");
            // The first outcome flips isTimedOut; a banner arriving after a timeout or an earlier
            // error is destroyed instead of shown.
            if (!isTimedOut) {
                isTimedOut = true;
                adBanner.displayAd();
                adMap.put(adConfig, adBanner);
                callback.onSuccess(null);
            } else {
                adBanner.destroy();
            }
        }

        @Override
        public void onError(FlurryAdBanner adBanner, FlurryAdErrorType errorType, int errorCode) {
            Logger.d(TAG + " banner onError !! " + errorType + " " + errorCode);
            // Only the first outcome reaches the callback, but the failed banner is released in
            // either case.
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onFailure("Ad Load Failed " + errorCode);
            }
            adBanner.destroy();
        }
    }
}

/*
 * Loads Facebook banner AdViews, places a loaded one into the first container of a BannerUnit, and
 * keeps it in a map keyed by AdConfig until destroyed. loadBanner resolves the placement id and
 * banner size, then starts a load whose result reaches FacebookBannerListener. The listener
 * reports to the shared callback unless notifyCachingTimeout or an earlier result already set
 * isTimedOut. destroy and destroyBanner remove views by activity or by config.
 */
package com.tellalin.thirdparty.Facebook;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Loads Facebook banners and keeps one AdView per AdConfig. The callback and isTimedOut are single
 * fields, so the most recent loadBanner call decides who is notified.
 */
public class FacebookBannerManager {

    private static final String TAG = FacebookBannerManager.class.getName();
    private AdNetworkInfo adNetworkInfo;
    private String testDeviceId = "";
    private Callbacks.WithSuccessAndFailure<AdCampaign, String> callback;
    private boolean isTimedOut;
    /**
     * Keyed by AdConfig, so lookups depend on its equals and hashCode; entries are added only
     * after a view is placed in a container.
     */
    private Map<AdConfig, AdView> adMap = new HashMap<>();

    public FacebookBannerManager(AdNetworkInfo adNetworkInfo, String testDeviceId) {
        this.adNetworkInfo = adNetworkInfo;
        this.testDeviceId = testDeviceId;
    }

    public void loadBanner(AdConfig adConfig, Context context, BannerUnit bannerUnit,
            Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
        Logger.d(TAG + " load Banner called !");
        try {
            String placementId = getPlacementId(adConfig);
            if (TextUtils.isEmpty(placementId)) {
                callback.onFailure("Invalid Ad Unit");
                return;
            }

            // Stored before the cache check, so even a cached hit replaces the receiver of any
            // pending load.
            this.callback = callback;
            // A banner already held for this config counts as success with no campaign, and no new
            // load starts.
            if (adMap.get(adConfig) != null) {
                callback.onSuccess(null);
                return;
            }

            // Comma separated test ids are registered in the static AdSettings before each load.
            if (testDeviceId != null && testDeviceId.length() > 0) {
                for (String deviceId : testDeviceId.split(",")) {
                    Logger.d(TAG + " Test Device Id for Facebook: " + deviceId);
                    AdSettings.addTestDevice(deviceId);
                }
            }

            AdView adView = new AdView(context, placementId, getBannerSize(adConfig));
            adView.setAdListener(new FacebookBannerListener(adConfig, bannerUnit));
            adView.loadAd();
            // Re-arms reporting for this load.
            isTimedOut = false;
        } catch (Throwable e) {
            isTimedOut = true;
            Logger.printStackTrace(TAG + " Load Banner failed", e);
            callback.onFailure(" Ad Caching Failed");
        }
    }

    /**
     * The largest height that fits sHeight; below 90 the 50 high banner.
     */
    private AdSize getBannerSize(AdConfig adConfig) {
        // Example: sHeight 120 is below 250 but at least 90, giving the 90 high banner; sHeight 60
        // gives the 50 high one.
        if (adConfig.sHeight >= AdSize.RECTANGLE_HEIGHT_250.getHeight()) {
            return AdSize.RECTANGLE_HEIGHT_250;
        } else if (adConfig.sHeight >= AdSize.BANNER_HEIGHT_90.getHeight()) {
            return AdSize.BANNER_HEIGHT_90;
        }
        return AdSize.BANNER_HEIGHT_50;
    }

    private String getPlacementId(AdConfig adConfig) {
        String placementId = "";
        // The mapping is read straight from custom data. Example: {"top": {"non_incent": 1,
        // "network_screen": "plcA"}} with screenName top gives plcA. non_incent 0 gives an empty
        // id, which loadBanner rejects, and a missing entry falls back to "top".
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject jsonObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = jsonObject.optString(adConfig.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObj = new JSONObject(mapData);
                    if (mapObj.optInt("non_incent") != 1) {
                        Logger.d(TAG + " Failed.Requesting rewarded banner from facebook.");
                        return placementId;
                    }
                    placementId = mapObj.optString("network_screen", "").trim();
                }
            } catch (Exception e) {
                Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
            }
        }
        if (placementId.length() == 0) {
            placementId = adConfig.screenName;
        }
        return placementId;
    }

    /**
     * Destroys the banners shown in the given activity.
     */
    public void destroy(Activity activity) {
        Iterator<AdView> iterator = adMap.values().iterator();
        while (iterator.hasNext()) {
            AdView adView = iterator.next();
            // Views are matched by identity of their context; iterator.remove lets the map change
            // while it is being walked.
            if (adView.getContext() == activity) {
                adView.destroy();
                iterator.remove();
            }
        }
    }

    public void destroyBanner(AdConfig adConfig) {
        // Removing the entry means a later loadBanner for this config loads again instead of
        // reporting the cached view.
        AdView adView = adMap.remove(adConfig);
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * A late load result neither reaches the callback nor gets cached.
     */
    public void notifyCachingTimeout() {
        // Does not cancel the AdView; a late onAdLoaded finds the flag set and destroys the view.
        isTimedOut = true;
        String reason = " Time Out In Fetching Ad";
        Logger.e(TAG + reason);
    }

    private class FacebookBannerListener implements AdListener {

        private final AdConfig adConfig;
        private final BannerUnit bannerUnit;

        FacebookBannerListener(AdConfig adConfig, BannerUnit bannerUnit) {
            this.adConfig = adConfig;
            this.bannerUnit = bannerUnit;
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            Logger.d(TAG + " banner load failed " + adError.getErrorMessage());
            // Reported only if nothing was reported yet; the failed ad is destroyed either way.
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onFailure("Ad Load Failed " + adError.getErrorMessage());
            }
            ad.destroy();
        }

        @Override
        public void onAdLoaded(Ad ad) {
            Logger.d(TAG + " onAdLoaded !");
            AdView adView = (AdView) ad;
            // A result after a timeout or an earlier report is discarded and its view destroyed.
            if (isTimedOut) {
                adView.destroy();
                return;
            }
            isTimedOut = true;
            List<TellalinBannerView> containerList = bannerUnit.getContainerList();
            if (containerList.size() > 0) {
                TellalinBannerView container = containerList.get(0);
                // Replaces the view the container held first, so the container shows one banner.
                if (container.getChildAt(0) != null) {
                    container.removeView(container.getChildAt(0));
                }
                container.addView(adView);
                // Cached and reported only when a container exists; with none the view is
                // destroyed and the callback is not called.
                adMap.put(adConfig, adView);
                callback.onSuccess(null);
            } else {
                adView.destroy();
            }
        }
    }
}

/*
 * Loads AdMob banner views for the SDK's AdConfig slots, caches each loaded view per AdConfig and
 * places it into the first container of the caller's BannerUnit. loadBanner resolves the ad unit
 * id through getAdUnitId, picks a size with getBannerSize and attaches a per-call AdMobAdListener.
 * That listener reports through the shared callback field, which each load that passes the id
 * check overwrites. A single isTimedOut flag marks the current load as settled: loadBanner clears
 * it, and the first of load success, load failure, notifyCachingTimeout or an exception sets it,
 * so later events are not reported. destroyBanner and onAdLeftApplication release cached views.
 */
package com.tellalin.thirdparty.AdMob;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AdMobBannerManager {

    private static final String TAG = AdMobBannerManager.class.getName();
    /**
     * Source of custom data; only its screens_mapping_data entry is read, when resolving ad unit
     * ids.
     */
    private AdNetworkInfo adNetworkInfo;
    /**
     * Comma-separated list, and each piece is registered with AdMob as a test device, so "a,b"
     * adds two.
     */
    private String testDeviceId = "";
    /**
     * Holds the callback of the latest loadBanner that got past the id check; listeners of earlier
     * loads report to it too.
     */
    private Callbacks.WithSuccessAndFailure<AdCampaign, String> callback;
    /**
     * True once the current load is settled by success, failure, timeout or an exception; every
     * listener checks it so only the first outcome is reported.
     */
    private boolean isTimedOut;
    /**
     * Loaded views keyed by AdConfig, so lookups and removals rely on AdConfig's equals and
     * hashCode.
     */
    private Map<AdConfig, AdView> adMap = new HashMap<>();

    public AdMobBannerManager(AdNetworkInfo adNetworkInfo, String testDeviceId) {
        this.adNetworkInfo = adNetworkInfo;
        this.testDeviceId = testDeviceId;
    }

    /**
     * Starts a banner load for adConfig. A view already cached for an equal AdConfig gives an
     * immediate onSuccess(null) with no new request and no change to the container.
     */
    public void loadBanner(AdConfig adConfig, BannerUnit adMobBannerAd,
            Callbacks.WithSuccessAndFailure<AdCampaign, String> callback, Context
            context) {

        Logger.d(TAG + " cache Ad called !");
        // Each load gets its own listener, bound to this adConfig, which keeps the new view and
        // the BannerUnit for use in onAdLoaded.
        final AdMobAdListener listener = new AdMobAdListener(adConfig);
        try {

            final String adUnitId = getAdUnitId(adConfig);

            // An empty id, for example from a mapping entry whose non_incent is not 1, fails
            // before the callback field is replaced.
            if (TextUtils.isEmpty(adUnitId)) {
                callback.onFailure("Invalid Ad Unit");
                return;
            }

            this.callback = callback;
            AdView adUnit = adMap.get(adConfig);
            if (adUnit != null) {
                callback.onSuccess(null);
                return;
            }

            final AdView adMobBannerAdUnit = new AdView(context);
            adMobBannerAdUnit.setAdUnitId(adUnitId);
            AdSize adSize = getBannerSize(adConfig);
            adMobBannerAdUnit.setAdSize(adSize);
            listener.setBannerAd(adMobBannerAdUnit);
            listener.setBannerAdView(adMobBannerAd);

            AdRequest adRequest = null;

            AdRequest.Builder requestBuilder = new AdRequest.Builder();
            // Ids are split on commas without trimming, so "a, b" registers "a" and " b".
            if (testDeviceId != null && testDeviceId.length() > 0) {
                List<String> testDeviceIdList = Arrays.asList(testDeviceId.split(","));
                for (String deviceId : testDeviceIdList) {
                    Logger.d(TAG + " Test Device Id for AdMob: " + deviceId);
                    requestBuilder.addTestDevice(deviceId);
                }
                adRequest = requestBuilder.build();
                adMobBannerAdUnit.loadAd(adRequest);
            } else {
                adMobBannerAdUnit.loadAd(new AdRequest.Builder().build());
            }
            // Reset after loadAd and before the listener is attached; the listener's results count
            // only while this stays false.
            isTimedOut = false;

            adMobBannerAdUnit.setAdListener(listener);

        } catch (Throwable e) {
            // Marking the load settled keeps any listener from this call from reporting after the
            // failure below.
            isTimedOut = true;
            Logger.printStackTrace(TAG + " Load Banner failed", e);
            callback.onFailure(" Ad Caching Failed");
        }
    }

    /**
     * Returns the first size in this order whose width and height both fit sWidth x sHeight.
     * LEADERBOARD (728x90) is tried first and BANNER (320x50) fourth, so a 728x90 slot gets
     * LEADERBOARD and a 480x60 slot FULL_BANNER. A 300x250 slot fails the first four checks on
     * width or height and gets MEDIUM_RECTANGLE. Anything that fits none of them gets SMART_BANNER.
     */
    private AdSize getBannerSize(AdConfig adConfig) {
        int height = adConfig.sHeight;
        int width = adConfig.sWidth;

        if (height >= AdSize.LEADERBOARD.getHeight() && width >= AdSize.LEADERBOARD.getWidth()) {
            return AdSize.LEADERBOARD;
        } else if (height >= AdSize.FULL_BANNER.getHeight() && width >= AdSize.FULL_BANNER
                .getWidth()) {
            return AdSize.FULL_BANNER;
        } else if (height >= AdSize.LARGE_BANNER.getHeight() && width >= AdSize.LARGE_BANNER
                .getWidth()) {
            return AdSize.LARGE_BANNER;
        } else if (height >= AdSize.BANNER.getHeight() && width >= AdSize.BANNER.getWidth()) {
            return AdSize.BANNER;
        } else if (height >= AdSize.MEDIUM_RECTANGLE.getHeight() && width >= AdSize
                .MEDIUM_RECTANGLE
                .getWidth()) {
            return AdSize.MEDIUM_RECTANGLE;
        } else if (height >= AdSize.WIDE_SKYSCRAPER.getHeight() && width >= AdSize.WIDE_SKYSCRAPER
                .getWidth()) {
            return AdSize.WIDE_SKYSCRAPER;
        } else {
            return AdSize.SMART_BANNER;
        }
    }

    /**
     * Resolves the AdMob unit id. screens_mapping_data holds a JSON object keyed by screen name
     * whose values are JSON strings. An entry {"non_incent":1,"network_screen":" x "} gives "x".
     * An entry {"network_screen":"x"} gives "" at once, since optInt defaults to 0, and skips the
     * screen-name fallback. No entry, an empty network_screen or unparsable JSON falls back to
     * adConfig.screenName.
     */
    private String getAdUnitId(AdConfig adConfig) {
        String adUnitId = "";
        if (adNetworkInfo.getCustomData()
                        .containsKey("screens_mapping_data")) {
            try {
                JSONObject jsonObject;
                jsonObject = new JSONObject(adNetworkInfo.getCustomData()
                        .get
                                ("screens_mapping_data"));
                String mapData = jsonObject.optString(adConfig.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    jsonObject = new JSONObject(mapData);
                    int isBanner = jsonObject.optInt("non_incent");
                    if (isBanner == 1) {
                        adUnitId = jsonObject.optString("network_screen", "").trim();
                    } else {
                        Logger.d(TAG + " Failed.Requesting rewarded banner from admob.");
                        return adUnitId;
                    }
                }
            } catch (Exception e) {
                Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
            }
        }

        if (adUnitId.length() == 0) {
            adUnitId = adConfig.screenName;
        }

        return adUnitId;
    }

    /**
     * After this, a late load result neither reaches the callback nor gets cached, because
     * onAdLoaded checks the flag before putting the view in adMap; the late view is destroyed.
     */
    public void notifyCachingTimeout() {
        isTimedOut = true;
        String reason = " Time Out In Fetching Ad";
        Logger.e(TAG + reason);
    }

    /**
     * The resolved id is only checked for emptiness; the cached view is found by AdConfig, so a
     * config whose id resolves empty keeps its view.
     */
    public void destroyBanner(AdConfig adConfig) {
        String zoneId;
        zoneId = getAdUnitId(adConfig);

        if (!TextUtils.isEmpty(zoneId)) {

            AdView adUnit = adMap.get(adConfig);
            if (adUnit != null) {
                adUnit.destroy();
                adMap.remove(adConfig);
            }
        }
    }

    /**
     * Receives AdMob events for one load, but reads and writes the manager's isTimedOut, adMap and
     * callback, so its events act on whatever load is current.
     */
    private class AdMobAdListener extends AdListener {

        private final AdConfig adConfig;
        private AdView adView = null;
        private BannerUnit bannerUnit;

        AdMobAdListener(AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        void setBannerAd(AdView bannerAd) {
            this.adView = bannerAd;
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // Only the first outcome after loadBanner is reported; errorCode 3 gives "Ad Load
            // Failed 3", and the failing view, never cached, is destroyed.
            if (!isTimedOut) {
                Logger.d(TAG + " banner load failed " + errorCode);
                isTimedOut = true;
                String code = "" + errorCode;
                callback.onFailure("Ad Load Failed " + code);
                if (adView != null) {
                    adView.destroy();
                }
            } else if (adView != null && adMap.get(adConfig) != adView) {
                // A failure after the load was settled (e.g. timed out) releases the uncached view.
                adView.destroy();
            }
        }

        @Override
        public void onAdLoaded() {
            Logger.d(TAG + " onAdLoadSucceeded !");
            if (!isTimedOut) {
                // An existing entry for this AdConfig is kept, though this new view is still
                // placed in the container below.
                if (!adMap.containsKey(adConfig)) {
                    adMap.put(adConfig, adView);
                }
                // Settling here makes later events from any listener of this manager fall into the
                // branch below.
                isTimedOut = true;

                List<TellalinBannerView> tellalinBannerView = bannerUnit.getContainerList();
                TellalinBannerView container;
                // Only the first container is used, and any existing first child is replaced. With
                // no container, the view just cached is destroyed again and a failure is reported.
                if (tellalinBannerView.size() > 0) {
                    container = tellalinBannerView.get(0);

                    if (container.getChildAt(0) == null) {
                        container.addView(adView);
                    } else {
                        container.removeView(container.getChildAt(0));
                        container.addView(adView);
                    }
                    callback.onSuccess(null);
                } else {
                    destroyBanner(adConfig);
                    callback.onFailure("No Banner Container");
                }
            } else if (adMap.get(adConfig) != adView) {
                // A view loaded after its load was settled (e.g. timed out) is not kept, so it is
                // released. The cached view's refreshes keep it.
                adView.destroy();
            }
        }

        @Override
        public void onAdOpened() {
            Logger.d(TAG + " onAdOpened !");
        }

        @Override
        public void onAdClosed() {
            Logger.d(TAG + " onAdClosed !");
        }

        void setBannerAdView(BannerUnit bannerUnit) {
            this.bannerUnit = bannerUnit;
        }

        /**
         * The view is destroyed whether or not it is the cached one, and the remove below drops
         * whatever view is cached for this AdConfig.
         */
        @Override
        public void onAdLeftApplication() {
            if (adView != null) {
                Logger.d(TAG + " banner leave app ");
                adView.destroy();
                // The destroyed view is uncached so the next load requests a new ad.
                adMap.remove(adConfig);
            }
        }

    }
}

/*
 * Loads AdMob banner views for ad configs, caches a loaded view in adMap under its config, and
 * places it in the first container of the caller's banner unit. loadBanner resolves an ad unit ID
 * from the network's custom data, falling back to the config's screen name. It then reuses a
 * cached view, or creates a view, starts its request and binds a new listener to it. One callback
 * and one isTimedOut flag are shared by every load, so listener events always report to the latest
 * callback. Only the first outcome after a request is reported; later events just release views
 * that are not cached.
 */
package com.tellalin.thirdparty.CustomAdMob;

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

public class CustomAdMobBannerManager {

    private final static String TAG = CustomAdMobBannerManager.class.getName();
    /**
     * Callback of the latest loadBanner call that resolved a unit ID; every listener reports
     * through it.
     */
    private Callbacks.WithSuccessAndFailure<AdCampaign, String> callback;
    /**
     * True once the current load is settled. loadBanner clears it after starting a request; a
     * reported outcome, a thrown error or notifyCachingTimeout sets it.
     */
    private boolean isTimedOut;
    /**
     * At most one cached view per config, since onAdLoaded only adds a view when the key is
     * absent; lookups rely on AdConfig's equals and hashCode.
     */
    private Map<AdConfig, AdView> adMap = new HashMap<>();
    private AdNetworkInfo adNetworkInfo;
    /**
     * Comma-separated test device IDs; null or empty sends a plain request.
     */
    private String testDeviceId = "";

    public CustomAdMobBannerManager(AdNetworkInfo adNetworkInfo, String testDeviceId) {
        this.adNetworkInfo = adNetworkInfo;
        this.testDeviceId = testDeviceId;
    }

    /**
     * Each loadBanner call that builds a view creates one of these for its config, and sets the
     * view and banner unit before attaching it; the handlers read the manager's shared callback
     * and flag.
     */
    private class AdMobAdListener extends AdListener {
        private AdConfig adConfig;
        private AdView adView = null;
        private BannerUnit bannerUnit;

        AdMobAdListener(AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        void setBannerAd(AdView adView) {
            this.adView = adView;
        }

        public void onAdFailedToLoad(int errorCode) {
            // Only the first outcome after a request is reported. Setting the flag stops a later
            // event, from this listener or another, from reporting again.
            if (!isTimedOut) {
                Logger.d(TAG + " banner load failed " + errorCode);
                isTimedOut = true;
                callback.onFailure("Ad Load Failed " + errorCode);
                if (adView != null)
                    adView.destroy();
            } else if (adView != null && adMap.get(adConfig) != adView) {
                // A failure after the load was settled (e.g. timed out) releases the uncached view.
                adView.destroy();
            }

        }

        public void onAdLoaded() {

            Logger.d(TAG + " onAdLoadSucceeded !");
            // Only the first outcome is reported, as with failures.
            if (!isTimedOut) {
                if (!adMap.containsKey(adConfig))
                    adMap.put(adConfig, adView);
                isTimedOut = true;
                List<TellalinBannerView> containerList = bannerUnit.getContainerList();
                if (containerList.size() > 0) {
                    TellalinBannerView container = containerList.get(0);
                    // Any child at index 0 is removed before the new view is added, so the banner
                    // replaces whatever was shown first.
                    if (container.getChildAt(0) == null) {
                        container.addView(adView);
                    } else {
                        container.removeView(container.getChildAt(0));
                        container.addView(adView);
                    }
                    // Success carries no campaign data.
                    callback.onSuccess(null);
                } else {
                    // With no container to show it in, the view cached for this config is
                    // released and the load reported as failed.
                    destroyBanner(adConfig);
                    callback.onFailure("No Banner Container");
                }
            } else if (adMap.get(adConfig) != adView) {
                // A view loaded after its load was settled (e.g. timed out) is not kept, so it is
                // released. The cached view's refreshes keep it.
                adView.destroy();
            }
        }

        public void onAdLeftApplication() {
            // Leaving the app through the banner destroys its view.
            if (adView != null) {
                Logger.d(TAG + " banner leave app ");
                adView.destroy();
                // The destroyed view is uncached so the next load requests a new ad.
                adMap.remove(adConfig);
            }
        }

        public void onAdOpened() {
            Logger.d(TAG + " onAdOpened !");
        }

        public void onAdClosed() {
            Logger.d(TAG + " onAdClosed !");
        }

        void setBannerAdView(BannerUnit bannerUnit) {
            this.bannerUnit = bannerUnit;
        }

    }

    /**
     * An empty unit ID fails before the shared callback is replaced, so a pending load still
     * reports to its own callback. A cached view for the config reports success at once, with no
     * new request and no re-placing of the view. Otherwise the new view gets its size from
     * getBannerSize, and the flag is cleared only after loadAd has been called.
     */
    public void loadBanner(final AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback, Context context) {
        Logger.d(TAG + " cache Ad called !");
        final AdMobAdListener adMobAdListener = new AdMobAdListener(adConfig);
        try {
            String zoneId = getAdUnitId(adConfig);
            if (TextUtils.isEmpty(zoneId)) {
                callback.onFailure("Invalid Ad Unit");
                return;
            }
            // assigning variable
            this.callback = callback;
            AdView banner = adMap.get(adConfig);
            if (banner != null) {
                callback.onSuccess(null);
            } else {
                final AdView adView = new AdView(context);
                adView.setAdUnitId(zoneId);
                AdSize adSize = getBannerSize(adConfig);
                adView.setAdSize(adSize);
                adMobAdListener.setBannerAd(adView);
                adMobAdListener.setBannerAdView(bannerUnit);
                AdRequest adRequest = null;
                // IDs are not trimmed: "a, b" adds "a" and " b".
                if (testDeviceId != null && testDeviceId.length() > 0) {
                    AdRequest.Builder builder = new AdRequest.Builder();
                    List<String> strings = Arrays.asList(testDeviceId.split(","));
                    for (String id : strings) {
                        Logger.d(TAG + " Test Device Id for AdMob: " + id);
                        builder.addTestDevice(id);
                    }
                    adRequest = builder.build();
                    adView.loadAd(adRequest);
                } else {
                    adView.loadAd(new AdRequest.Builder().build());
                }

                isTimedOut = false;
                adView.setAdListener(adMobAdListener);

            }
        } catch (Throwable t) {
            // Settling the load here keeps any later listener event from reporting it; the error
            // goes to the callback passed in.
            isTimedOut = true;
            Logger.printStackTrace(TAG + " Cache Ad failed", t);
            callback.onFailure(" Ad Caching Failed");
        }
    }

    /**
     * The first size whose height and width both fit within sHeight by sWidth wins, so the order
     * decides: the widest banner first, BANNER last of the four. A slot that fits none gets
     * SMART_BANNER.
     */
    private AdSize getBannerSize(AdConfig adConfig) {
        // For example, a 300 by 600 slot fails LEADERBOARD, FULL_BANNER, LARGE_BANNER and BANNER
        // on width, then fits MEDIUM_RECTANGLE (300 by 250), so WIDE_SKYSCRAPER is never reached.
        // A 320 by 100 slot takes LARGE_BANNER.
        int height = adConfig.sHeight;
        int width = adConfig.sWidth;
        if (height >= AdSize.LEADERBOARD.getHeight() && width >= AdSize.LEADERBOARD.getWidth())
            return AdSize.LEADERBOARD;
        else if (height >= AdSize.FULL_BANNER.getHeight() && width >= AdSize.FULL_BANNER.getWidth())
            return AdSize.FULL_BANNER;
        else if (height >= AdSize.LARGE_BANNER.getHeight() && width >= AdSize.LARGE_BANNER.getWidth())
            return AdSize.LARGE_BANNER;
        else if (height >= AdSize.BANNER.getHeight() && width >= AdSize.BANNER.getWidth())
            return AdSize.BANNER;
        else if (height >= AdSize.MEDIUM_RECTANGLE.getHeight() && width >= AdSize.MEDIUM_RECTANGLE.getWidth())
            return AdSize.MEDIUM_RECTANGLE;
        else if (height >= AdSize.WIDE_SKYSCRAPER.getHeight() && width >= AdSize.WIDE_SKYSCRAPER.getWidth())
            return AdSize.WIDE_SKYSCRAPER;
        else
            return AdSize.SMART_BANNER;
    }

    /**
     * Reads the JSON under extra_param, then its screens_mapping_data object, then the entry named
     * by the screen name. If that entry's non_incent is 1, its trimmed network_screen is used. Any
     * other value, including a missing one because optInt gives 0, returns an empty ID at once. A
     * missing entry, an empty network_screen or unparsable JSON falls back to the screen name. For
     * example, extra_param without screens_mapping_data yields an empty string, which the
     * JSONObject constructor rejects.
     */
    private String getAdUnitId(AdConfig adConfig) {
        String adUnitId = "";
        if (adNetworkInfo.getCustomData().containsKey("extra_param")) {
            String extraParam = adNetworkInfo.getCustomData().get("extra_param");
            if (!TextUtils.isEmpty(extraParam)) {
                try {
                    JSONObject jsonObject = new JSONObject(extraParam);
                    String mappingJsonString = jsonObject.optString("screens_mapping_data");
                    JSONObject mappingObjects = new JSONObject(mappingJsonString);
                    String mappingData = mappingObjects.optString(adConfig.screenName);
                    if (!TextUtils.isEmpty(mappingData)) {
                        JSONObject objects = new JSONObject(mappingData);
                        int non_incent = objects.optInt("non_incent");
                        if (non_incent == 1) {
                            adUnitId = objects.optString("network_screen", "").trim();
                        } else {
                            Logger.d(TAG + " Failed.Requesting rewarded banner from admob.");
                            return adUnitId;
                        }
                    }
                } catch (Exception e) {
                    Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
                }
            }
        }
        if (adUnitId.length() == 0) {
            adUnitId = adConfig.screenName;
        }
        return adUnitId;
    }

    /**
     * The view is destroyed and uncached only when the config resolves to a non-empty unit ID;
     * without a cached view nothing happens.
     */
    public void destroyBanner(AdConfig adConfig) {
        String adUnitId = getAdUnitId(adConfig);
        if (!TextUtils.isEmpty(adUnitId)) {
            AdView adView = adMap.get(adConfig);
            if (adView != null) {
                adView.destroy();
                adMap.remove(adConfig);
            }
        }
    }

    /**
     * Settles the pending load without calling the callback, so a later load or failure is
     * not reported and its view is destroyed.
     */
    public void notifyCachingTimeout() {
        isTimedOut = true;
        String message = " Time Out In Fetching Ad";
        Logger.e(TAG + message);
    }

}

/*
 * Fetches, caches and shows Flurry interstitials for one ad network entry. Fetch results go to a
 * callback, and show events go to AdManager. fetchAd resolves the ad space and claims
 * flurryAdConfig. It then either reports a ready cached ad or starts a new FlurryAdInterstitial,
 * whose listener stores it in adMap under that ad space. showAd displays a ready cached ad; the
 * listener then reports display, completion, reward and close to AdManager and frees both the ad
 * and the claim. isTimedOut is shared by fetchAd, notifyCachingTimeout and the listener, so each
 * fetch produces at most one callback.
 */
package com.tellalin.thirdparty.Flurry;

import android.content.Context;
import android.text.TextUtils;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Wraps Flurry interstitials for one network entry. Only one AdConfig is served at a time:
 * flurryAdConfig holds it until a failure, timeout or close clears it.
 */
public class FlurryInterstitialManager {
    private static final String TAG = FlurryInterstitialManager.class.getName();
    /**
     * Reward value passed to the fetch callback and to adGratified for rewarded configs;
     * non-rewarded fetches report 0.0.
     */
    private double amount = 0.0D;
    private AdNetworkInfo adNetworkInfo;
    /**
     * Keyed by ad space rather than AdConfig, so configs that resolve to the same ad space share
     * one cached ad.
     */
    private Map<String, FlurryAdInterstitial> adMap = new HashMap<>();
    /**
     * Clone of the config being served. While set, fetchAd and showAd refuse any config that is
     * not equal to it, and isInterstitialAvailable returns false for such a config.
     */
    private AdConfig flurryAdConfig = null;
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    /**
     * True when no fetch result is awaited; the first of onFetched, onError, a thrown fetch or
     * notifyCachingTimeout sets it.
     */
    private boolean isTimedOut = false;

    public FlurryInterstitialManager(AdNetworkInfo adNetworkInfo, double amount) {
        this.adNetworkInfo = adNetworkInfo;
        this.amount = amount;
    }

    public void fetchAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback, Context context) {
        Logger.i(TAG + " cache Ad called !");
        // Built before the try so each fetch gets its own listener carrying this config.
        FlurryAdListener adListener = new FlurryAdListener(adConfig);
        try {
            String adSpace = getAdSpace(adConfig);
            // An empty ad space comes only from a mapping entry without non_incent 1, and it fails
            // before any claim is taken.
            if (TextUtils.isEmpty(adSpace)) {
                callback.onFailure("Ad Caching Failed");
                return;
            }

            // Checked against the stored clone with AdConfig.equals, so a distinct but equal
            // config still passes.
            if (flurryAdConfig != null && !adConfig.equals(flurryAdConfig)) {
                callback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }

            if (flurryAdConfig == null) {
                // The first accepted config claims the manager until requestFailed, onError,
                // onClose or notifyCachingTimeout clears it.
                flurryAdConfig = adConfig.clone();
            }

            FlurryAdInterstitial interstitialAd = adMap.get(adSpace);
            // A ready cached ad is reported with 0.0 even for rewarded configs, and the callback
            // field is left unchanged.
            if (interstitialAd != null && interstitialAd.isReady()) {
                callback.onSuccess(0.0);
                return;
            }
            this.callback = callback;
            // Any unready ad for this space stays in adMap until onFetched replaces it with this
            // one.
            interstitialAd = new FlurryAdInterstitial(context, adSpace);
            adListener.setAdSpace(adSpace);
            interstitialAd.setListener(adListener);
            interstitialAd.fetchAd();
            // Reset so the listener's first result for this fetch reaches the callback.
            isTimedOut = false;

        } catch (Throwable e) {
            // Releases the claim so another config can be fetched after this failure.
            flurryAdConfig = null;
            Logger.printStackTrace(TAG + " Cache Ad failed ", e);
            isTimedOut = true;
            callback.onFailure("Ad Caching Failed");
        }
    }

    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> callback, Context context) {
        Logger.i(TAG + " show Interstitial called !");
        String adSpace = "";
        try {
            adSpace = getAdSpace(adConfig);
            if (TextUtils.isEmpty(adSpace)) {
                adMap.remove(adSpace);
                requestFailed("Ad Not Available !", callback);
                return;
            }
            if (flurryAdConfig != null && !adConfig.equals(flurryAdConfig)) {
                callback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }
            if (flurryAdConfig == null) {
                flurryAdConfig = adConfig.clone();
            }
            FlurryAdInterstitial interstitialAd = adMap.get(adSpace);
            // Only a ready ad is displayed. Otherwise the stale entry is dropped and the claim is
            // released through requestFailed.
            if (interstitialAd != null && interstitialAd.isReady()) {
                // Success is not reported here; onDisplay and onClose on the listener carry the
                // show events to AdManager.
                interstitialAd.displayAd();
            } else {
                Logger.i(TAG + " No Ad is currently available!!");
                adMap.remove(adSpace);
                requestFailed("Ad Not Available !", callback);
            }
        } catch (Throwable e) {
            adMap.remove(adSpace);
            requestFailed("Ad Not Available !", callback);
        }
    }

    /**
     * Every show failure except the wrong-config refusal passes through here and also releases the
     * claim.
     */
    private void requestFailed(String msg, Callbacks.WithOnlyFailure<String> callback) {
        flurryAdConfig = null;
        callback.onFailure(msg);
    }

    public boolean isInterstitialAvailable(AdConfig adConfig) {
        try {
            String adSpace = getAdSpace(adConfig);
            // A config other than the claimed one is refused; an empty ad space skips this check
            // but finds no ad below unless one is stored under the empty key.
            if (!TextUtils.isEmpty(adSpace) && flurryAdConfig != null && !adConfig.equals(flurryAdConfig)) {
                Logger.i(TAG + " Fetch Ad Failed. Wrong AdConfig.");
                return false;
            }
            FlurryAdInterstitial interstitialAd = adMap.get(adSpace);
            if (interstitialAd != null && interstitialAd.isReady()) {
                Logger.i(TAG + " ad is available and ready !!");
                return true;
            }
            return false;
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Failed to find availability", e);
            return false;
        }
    }

    /**
     * Resolves the ad space from "screens_mapping_data" ("non_incent" must be 1, then the trimmed
     * "network_screen"); without a usable entry the screen name is the ad space.
     */
    private String getAdSpace(AdConfig adConfig) {
        String adSpace = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject jsonObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = jsonObject.optString(adConfig.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObj = new JSONObject(mapData);
                    // Missing non_incent reads as 0, so the entry must set it to 1. A mismatch
                    // returns empty, which fetchAd and showAd treat as failure, whereas having no
                    // entry at all falls back to the screen name.
                    if (mapObj.optInt("non_incent") != 1) {
                        Logger.i(TAG + " Failed.Requesting rewarded interstitial from flurry.");
                        return adSpace;
                    }
                    adSpace = mapObj.optString("network_screen", "").trim();
                }
            } catch (Exception e) {
                Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
            }
        }
        if (adSpace.length() == 0) {
            adSpace = adConfig.screenName;
        }
        return adSpace;
    }

    /**
     * Later fetch results no longer reach the callback, and the config is released.
     */
    public void notifyCachingTimeout() {
        isTimedOut = true;
        String reason = " Time Out In Fetching Ad";
        flurryAdConfig = null;
        Logger.e(TAG + reason);
    }

    /**
     * Its ad space is set just before fetchAd so onFetched files the ad under the key that showAd
     * and isInterstitialAvailable look up.
     */
    private class FlurryAdListener implements FlurryAdInterstitialListener {
        private final AdConfig adConfig;
        private String adSpace = "";

        FlurryAdListener(AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        void setAdSpace(String adSpace) {
            this.adSpace = adSpace;
        }

        @Override
        public void onFetched(FlurryAdInterstitial interstitialAd) {
            Logger.i(TAG + " onFetched !");
            // Stored before the timeout check, so an ad that arrives late still becomes available
            // to showAd and isInterstitialAvailable.
            adMap.put(adSpace, interstitialAd);
            if (!isTimedOut) {
                isTimedOut = true;
                // Example: with amount 5.0, a rewarded config receives 5.0 and a non-rewarded one
                // receives 0.0.
                callback.onSuccess(adConfig.isRewarded ? amount : 0.0);
            }
        }

        @Override
        public void onError(FlurryAdInterstitial interstitialAd, FlurryAdErrorType errorType, int errorCode) {
            Logger.i(TAG + " onError ! " + errorType + " " + errorCode);
            // An error after a timeout is only logged, because notifyCachingTimeout has already
            // cleared the claim.
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onFailure("Ad Load Failed ! " + errorCode);
                flurryAdConfig = null;
            }
        }

        @Override
        public void onDisplay(FlurryAdInterstitial interstitialAd) {
            Logger.i(TAG + " onDisplay !");
            // AdManager receives the config this listener was built with, not flurryAdConfig.
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void onClose(FlurryAdInterstitial interstitialAd) {
            Logger.i(TAG + " onClose !");
            // The closed ad is removed and destroyed, so showing again requires a new fetch.
            adMap.remove(adSpace);
            interstitialAd.destroy();
            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
            // The reward is granted on close and only for rewarded configs, after adCompleted and
            // before adClosed.
            if (adConfig.isRewarded) {
                AdManager.getInstance().adGratified(adConfig, amount, adNetworkInfo);
            }
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            flurryAdConfig = null;
        }
    }
}

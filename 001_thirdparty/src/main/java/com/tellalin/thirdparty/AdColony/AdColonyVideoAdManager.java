/*
 * Fetches, caches and shows rewarded AdColony video ads and passes their rewards to the app's
 * AdManager. A screen name is mapped to a zone, which must be flagged incent, and fetchAd requests
 * an ad for it with the confirmation and results dialogs turned off. Filled ads are kept in adMap
 * by zone. showAd plays a cached ad after registering a reward listener with the SDK, and onReward
 * then reports the amount through adGratified. One AdConfig is active at a time in
 * adColonyAdConfig; failures, timeouts and close reset it to null.
 */
package com.tellalin.thirdparty.AdColony;

import android.text.TextUtils;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdColonyVideoAdManager {
    /****************
     * LOCAL FIELDS *
     ****************/
    private static final String TAG = AdColonyVideoAdManager.class.getName();
    private AdNetworkInfo adNetworkInfo = null;
    /**
     * Set only in showAd and never cleared here; onReward pays out only once it has been set.
     */
    private AdConfig lastCompletedAdConfig = null;
    /**
     * Active config; calls with any other config fail until it is reset to null.
     */
    private AdConfig adColonyAdConfig = null;
    /**
     * Last filled ad per zone id, replaced by later fills for the same zone.
     */
    private Map<String, AdColonyInterstitial> adMap = new HashMap<String, AdColonyInterstitial>();
    private Map<AdConfig, AdListener> listenerMap = new HashMap<>();
    /**
     * Callbacks of the most recent fetch sent to the SDK, shared by all listeners.
     */
    private Callbacks.WithSuccessAndFailure<Double, String> callback;

    public AdColonyVideoAdManager(AdNetworkInfo network) {
        adNetworkInfo = network;

    }

    /**
     * Same lookup as the interstitial mapping, but the entry must have incent 1. An entry without
     * it returns empty at once, so callers fail instead of falling back to the screen name.
     */
    private String getZoneId(AdConfig info) {
        String zoneId = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject mappingObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = mappingObject.optString(info.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObj = new JSONObject(mapData);
                    int isRewardedVideo = mapObj.optInt("incent");
                    if (isRewardedVideo != 1) {
                        Logger.i(TAG + " Failed.Requesting Non rewarded video from adcolony.");
                        return zoneId;
                    }
                    zoneId = mapObj.optString("network_screen", "").trim();
                }
            } catch (Exception e) {
                Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
            }
        }
        if (zoneId.length() == 0) {
            zoneId = info.screenName;
        }
        return zoneId;
    }

    /**
     * Unlike the interstitial manager, rewarded flags are not checked here; a zone mapping without
     * incent 1 gives an empty zone, and the fetch fails.
     */
    public void fetchAd(AdConfig config, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        Logger.i(TAG + " Cache ad called !");
        try {
            final String zoneId = getZoneId(config);
            if (TextUtils.isEmpty(zoneId)) {
                callbacks.onFailure("Fetch Ad Failed. Invalid AdConfig");
                return;
            }
            if (adColonyAdConfig != null && !config.equals(adColonyAdConfig)) {
                callbacks.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }
            if (adColonyAdConfig == null) {
                adColonyAdConfig = config.clone();
            }
            AdColonyInterstitial ad = adMap.get(zoneId);
            if (ad != null && !ad.isExpired()) {
                callbacks.onSuccess(0d);
                return;
            }
            callback = callbacks;
            AdListener listener = new AdListener(config);
            // Both dialogs are turned off, so playback goes straight to the video and back.
            AdColonyAdOptions ad_options = new AdColonyAdOptions()
                    .enableConfirmationDialog(false)
                    .enableResultsDialog(false);
            // The listener is registered only after the request call, keyed by the config passed
            // in.
            AdColony.requestInterstitial(zoneId, listener, ad_options);
            listenerMap.put(config, listener);
        } catch (Throwable e) {
            adColonyAdConfig = null;
            Logger.printStackTrace(TAG + " Fetch Ad Failed", e);
            callbacks.onFailure("Fetch Ad Failed");
            listenerMap.remove(config);
        }
    }

    /**
     * Plays the cached ad for the zone. Failures go through requestFailed, which frees the active
     * config.
     */
    public void showAd(AdConfig config, Callbacks.WithOnlyFailure<String> failureCallback) {
        Logger.i(TAG + " play Ad called !");
        try {
            final String zoneId = getZoneId(config);
            if (TextUtils.isEmpty(zoneId)) {
                Logger.i(TAG + " Play Ad Failed. Invalid Zone.");
                requestFailed("Play Ad Failed. Invalid Zone.", failureCallback);
                return;
            }
            if (adColonyAdConfig != null && !config.equals(adColonyAdConfig)) {
                Logger.i(TAG + " Play Ad Failed. Wrong AdConfig");
                requestFailed("Play Ad Failed. Wrong AdConfig", failureCallback);
                return;
            }
            if (adColonyAdConfig == null) {
                adColonyAdConfig = config.clone();
            }
            AdColonyInterstitial ad = adMap.get(zoneId);
            if (ad != null && !ad.isExpired()) {
                Logger.i(TAG + " play ad called as v4vc ad is available and ready !");
                // Makes onReward able to gratify; it is set before show so that a reward arriving
                // during playback sees it.
                lastCompletedAdConfig = config;
                // A fresh listener bound to this config receives the reward. Interstitial events
                // still go to the listener made by fetchAd.
                AdColony.setRewardListener(new AdListener(config));
                ad.show();
            } else {
                Logger.i(TAG + " No Ad is currently available!");
                requestFailed("No Ad is currently available!", failureCallback);
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Show Ad Failed", e);
            requestFailed("Show Ad Failed", failureCallback);
        }
    }

    /**
     * Reports the message and releases the active config.
     */
    private void requestFailed(String message, Callbacks.WithOnlyFailure<String> failureCallback) {
        failureCallback.onFailure(message);
        adColonyAdConfig = null;
    }

    /**
     * Never claims the active config. True only for an unexpired cached ad in a valid zone with no
     * conflicting config.
     */
    public boolean checkAdAvailable(AdConfig config) {
        try {
            final String zoneId = getZoneId(config);
            if (TextUtils.isEmpty(zoneId)) {
                Logger.i(TAG + " Invalid zoneid");
                return false;
            }
            if (adColonyAdConfig != null && !config.equals(adColonyAdConfig)) {
                Logger.i(TAG + " Fetch Ad Failed. Wrong AdConfig.");
                return false;
            }
            AdColonyInterstitial ad = adMap.get(zoneId);
            if (ad != null && !ad.isExpired()) {
                Logger.i(TAG + " ad is available and ready !");
                return true;
            }
            return false;
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Failed to find availability", e);
            return false;
        }
    }

    /**
     * Stops a pending listener from answering the callback later; it does nothing once the request
     * has finished.
     */
    public void notifyTimeOut(AdConfig adConfig) {
        if (listenerMap.get(adConfig) != null) {
            listenerMap.get(adConfig).notifyTimeout();
        }
    }

    /**
     * Serves both as the fetch listener and, when made in showAd, as the SDK reward listener.
     */
    private class AdListener extends AdColonyInterstitialListener implements AdColonyRewardListener {
        private boolean isTimedOut = false;
        private AdConfig adConfig;

        AdListener(AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        /**
         * After this, a late fill still caches the ad but no longer calls the callback.
         */
        void notifyTimeout() {
            isTimedOut = true;
            String reason = " Time Out In Fetching Ad";
            Logger.e(TAG + reason);
            listenerMap.remove(adConfig);
            adColonyAdConfig = null;
        }

        /**
         * The active config is released before AdManager hears of completion and then of closing.
         */
        @Override
        public void onClosed(AdColonyInterstitial ad) {
            Logger.i(TAG + " onClosed");
            adColonyAdConfig = null;
            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
        }

        /**
         * Settles the fetch as failed only if nothing else settled it first.
         */
        @Override
        public void onRequestNotFilled(AdColonyZone zone) {
            Logger.i(TAG + " onRequestNotFilled called!!");
            if (!isTimedOut) {
                isTimedOut = true;
                listenerMap.remove(adConfig);
                adColonyAdConfig = null;
                callback.onFailure("Ad Not Available !");
            }
        }

        @Override
        public void onOpened(AdColonyInterstitial ad) {
            Logger.i(TAG + " onAdColonyAdStarted called!!");
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        /**
         * Reports success once and stops the timeout path; caching happens in every case.
         */
        @Override
        public void onRequestFilled(AdColonyInterstitial adColonyInterstitial) {
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onSuccess(0d);
                listenerMap.remove(adConfig);
            }
            // The zone comes from getZoneId, so it follows the same mapping rules as fetchAd.
            String zoneId = getZoneId(adConfig);
            adMap.put(zoneId, adColonyInterstitial);
        }

        @Override
        public void onExpiring(AdColonyInterstitial ad) {
            Logger.i(TAG + " onExpiring");
        }

        /**
         * The reward amount is passed on as a double only when the SDK reports success.
         */
        @Override
        public void onReward(AdColonyReward reward) {
            try {
                if (reward.success()) {
                    Logger.i(TAG + " onAdColonyV4VCReward is success. Reward amount: "
                            + reward.getRewardAmount());

                    // Both are needed: a show must have happened and the config must be marked
                    // rewarded, otherwise no gratification is sent.
                    if (lastCompletedAdConfig != null && adConfig.isRewarded) {
                        double value = reward.getRewardAmount();
                        AdManager.getInstance().adGratified(adConfig, value, adNetworkInfo);
                    }

                }
                // Removed after each reward, successful or not, so the next reward needs showAd to
                // register again.
                AdColony.removeRewardListener();
            } catch (Throwable e) {
                Logger.printStackTrace(TAG + " Gratify failed", e);
            }
        }
    }
}

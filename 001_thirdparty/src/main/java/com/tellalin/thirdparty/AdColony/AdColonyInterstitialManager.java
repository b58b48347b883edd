/*
 * Fetches, caches and shows non-rewarded AdColony interstitials for the app's AdManager. A screen
 * name in AdConfig is turned into an AdColony zone id, with optional JSON mapping data. fetchAd
 * requests an ad for that zone, and an inner listener stores the filled ad in adMap by zone, where
 * showAd and checkAdAvailable look it up. Only one AdConfig is served at a time: adColonyAdConfig
 * holds it until a failure, timeout or close sets it back to null. Fetch results go to the single
 * shared callback field, and display and close events are forwarded to AdManager.
 */
package com.tellalin.thirdparty.AdColony;

import android.text.TextUtils;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdColonyInterstitialManager {
    /****************
     * LOCAL FIELDS *
     ****************/
    private static final String TAG = AdColonyInterstitialManager.class.getName();
    private AdNetworkInfo adNetworkInfo = null;
    /**
     * Config currently in use; any call with a config not equal to it is rejected until this is
     * reset to null.
     */
    private AdConfig adColonyAdConfig = null;
    /**
     * Listeners of pending requests keyed by config, so notifyTimeOut can reach them; entries are
     * removed on fill, no-fill, timeout or a failed fetch.
     */
    private Map<AdConfig, AdListener> listenerMap = new HashMap<>();
    /**
     * Callbacks of the latest fetch that reached the SDK; every listener reports through this
     * field, so a newer fetch replaces where an older request reports.
     */
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    /**
     * Last filled ad per zone id; an entry is only replaced by a later fill for the same zone.
     */
    private Map<String, AdColonyInterstitial> adMap = new HashMap<String, AdColonyInterstitial>();

    public AdColonyInterstitialManager(AdNetworkInfo network) {
        adNetworkInfo = network;
    }

    /**
     * If a screens_mapping_data entry exists for the screen name, it is parsed as JSON, and its
     * trimmed network_screen becomes the zone, provided non_incent is 1. For example,
     * {"home":"{\"non_incent\":1,\"network_screen\":\" z1 \"}"} gives "z1" for screen "home". A
     * missing mapping, blank network_screen or bad JSON falls back to the screen name itself.
     */
    private String getZoneId(AdConfig info) {
        String zoneId = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject mappingObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = mappingObject.optString(info.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObj = new JSONObject(mapData);
                    int isNonRewardedInterstitial = mapObj.optInt("non_incent");
                    // This early return skips the screen-name fallback below, so the empty result
                    // makes every caller fail the request.
                    if (isNonRewardedInterstitial != 1) {
                        Logger.e(TAG + " Failed!.Requesting rewarded interstitial from adcolony.");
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
     * Guards run in order: rewarded config, empty zone, then a conflicting active config. None of
     * them changes state before failing.
     */
    public void fetchAd(AdConfig config, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        Logger.i(TAG + " cache ad called !");
        try {
            if (config.isRewarded) {
                Logger.i(TAG + " Rewarded interstitial is requested !");
                callbacks.onFailure("Invalid Ad Config.");
                return;
            }
            final String zoneId = getZoneId(config);
            if (TextUtils.isEmpty(zoneId)) {
                callbacks.onFailure("Fetch Ad Failed. Invalid AdConfig");
                return;
            }
            // A second config is refused while another is active, so one listener and one callback
            // cannot be overwritten by an unrelated screen.
            if (adColonyAdConfig != null && !config.equals(adColonyAdConfig)) {
                callbacks.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }
            if (adColonyAdConfig == null) {
                adColonyAdConfig = config.clone();
            }
            // An unexpired cached ad answers success at once with 0, without a new SDK request.
            AdColonyInterstitial ad = adMap.get(zoneId);
            if (ad != null && !ad.isExpired()) {
                callbacks.onSuccess(0d);
                return;
            }
            // Must be set before the request so that the listener reports to this caller.
            callback = callbacks;
            AdListener listener = new AdListener(config);
            AdColony.requestInterstitial(zoneId, listener);
            listenerMap.put(config, listener);
        } catch (Throwable e) {
            adColonyAdConfig = null;
            listenerMap.remove(config);
            Logger.printStackTrace(TAG + " Fetch Ad Failed", e);
            callbacks.onFailure("Fetch Ad Failed");
        }
    }

    /**
     * Shows the cached ad for the config's zone. Every failure path goes through requestFailed,
     * which also releases the active config.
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
                ad.show();
            } else {
                Logger.i(TAG + " No Ad is currently available!");
                requestFailed("No Ad is currently available!!", failureCallback);
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Show Ad Failed", e);
            requestFailed("Show Ad Failed", failureCallback);
        }
    }

    /**
     * Read-only check: unlike fetch and show, it never claims adColonyAdConfig. It returns true
     * only for an unexpired cached ad in the zone.
     */
    public boolean checkAdAvailable(AdConfig config) {
        try {
            final String zoneId = getZoneId(config);
            if (TextUtils.isEmpty(zoneId)) {
                return false;
            }
            if (adColonyAdConfig != null && !config.equals(adColonyAdConfig)) {
                Logger.i(TAG + " Fetch Ad Failed. Wrong AdConfig.");
                return false;
            }
            AdColonyInterstitial ad = adMap.get(zoneId);
            if (ad != null && !ad.isExpired()) {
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
     * Reports the failure and then frees the active config, so a different config can be used
     * next.
     */
    public void requestFailed(String message, Callbacks.WithOnlyFailure<String> failureCallback) {
        failureCallback.onFailure(message);
        adColonyAdConfig = null;
    }

    /**
     * Marks the pending listener timed out, so a late fill or no-fill does not call the callback
     * again. Does nothing if the request already finished.
     */
    public void notifyTimeOut(AdConfig adConfig) {
        if (listenerMap.get(adConfig) != null) {
            listenerMap.get(adConfig).notifyTimeout();
        }
    }

    /**
     * One listener per fetch, bound to its config. isTimedOut lets only the first of timeout, fill
     * or no-fill settle the fetch.
     */
    private class AdListener extends AdColonyInterstitialListener {
        private boolean isTimedOut = false;
        private AdConfig adConfig;

        AdListener(AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        void notifyTimeout() {
            isTimedOut = true;
            String reason = " Time Out In Fetching Ad";
            Logger.e(TAG + reason);
            listenerMap.remove(adConfig);
            adColonyAdConfig = null;
        }

        /**
         * Releases the active config and reports completion before close to AdManager.
         */
        @Override
        public void onClosed(AdColonyInterstitial ad) {
            Logger.i(TAG + " onClosed");
            adColonyAdConfig = null;
            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
        }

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
         * The ad is cached even after a timeout, so a late fill can still be shown later.
         */
        @Override
        public void onRequestFilled(AdColonyInterstitial adColonyInterstitial) {
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onSuccess(0d);
                listenerMap.remove(adConfig);
            }
            // The zone is worked out again from the config rather than taken from the SDK object.
            String zoneId = getZoneId(adConfig);
            adMap.put(zoneId, adColonyInterstitial);
        }

        @Override
        public void onExpiring(AdColonyInterstitial ad) {
            Logger.i(TAG + " onExpiring");
        }
    }
}

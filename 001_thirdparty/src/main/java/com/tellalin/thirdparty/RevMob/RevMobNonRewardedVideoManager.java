/*
 * Wraps RevMob interstitial calls for one ad network entry. fetchAd resolves a placement from the
 * screen mapping and caches an interstitial, showAd displays it from an Activity, and
 * isVideoAvailable checks whether it is ready. The first fetch or show stores a clone of its
 * AdConfig, and later calls with an unequal config are refused until that slot is cleared by a
 * dismissal, a failed show or load, or notifyCachingTimeout. One inner listener receives both
 * cache and show events; it answers the callback saved by the latest fetch, guarded by isTimedOut,
 * and forwards display and close events to AdManager.
 */
package com.tellalin.thirdparty.RevMob;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;

import org.json.JSONObject;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.RmListener;

public class RevMobNonRewardedVideoManager {

    private static final String TAG = RevMobNonRewardedVideoManager.class.getName();
    /**
     * Shared by every cache and show request, so its AdConfig is whatever the latest setAdConfig
     * call gave it.
     */
    private final AdListener listener;
    private AdNetworkInfo adNetworkInfo;
    /**
     * Becomes true once a fetch has delivered its result, thrown or timed out; the listener
     * forwards a load result only while it is false.
     */
    private boolean isTimedOut;
    /**
     * Clone of the AdConfig holding this manager, or null when free.
     */
    private AdConfig config;
    /**
     * Saved only when a cache request is actually issued; load events answer this callback.
     */
    private Callbacks.WithSuccessAndFailure<Double, String> callback;


    public RevMobNonRewardedVideoManager(AdNetworkInfo network) {
        this.adNetworkInfo = network;
        listener = new AdListener();
    }


    // Resolves the network placement from the screen mapping data, falling back to the screen name
    private String getPlacement(AdConfig config){
        String placement = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject mappingObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = mappingObject.optString(config.screenName);
                if (!TextUtils.isEmpty(mapData)) {

                    JSONObject mapObj = new JSONObject(mapData);
                    // optInt gives 0 when non_incent is missing, so a mapping entry without it
                    // counts as not an interstitial.
                    int isInterstitial = mapObj.optInt("non_incent");

                    if (isInterstitial != 1) {
                        Logger.d(TAG + " Failed." + "Requesting rewarded interstitial from RevMob.");
                        // Returns the empty string here, skipping the screen name fallback below,
                        // so fetchAd and showAd fail for this screen.
                        return placement;
                    }

                    // Example: an entry {"non_incent":1,"network_screen":" home_int "} yields
                    // "home_int".
                    placement = mapObj.optString("network_screen", "").trim();
                }
            } catch (Exception ex) {
                // Bad JSON is only logged; placement is still empty, so the screen name fallback
                // applies.
                Logger.printStackTrace(TAG + " Invalid Mapping Json", ex);
            }
        }

        if(placement.length() ==0){
            placement = config.screenName;
        }

        return placement;
    }

    public void fetchAd(AdConfig config, final Callbacks.WithSuccessAndFailure<Double, String> callback) {
        Logger.d(TAG + " cache Video called !");

        try {

            String placement = getPlacement(config);

            if(TextUtils.isEmpty(placement)){
                callback.onFailure("Fetch Ad Failed. Invalid AdConfig");
                return;
            }

            // A different config is refused while the slot is held; the first caller's clone is
            // kept, so later equal configs pass.
            if (this.config != null && !config.equals(this.config)) {
                callback.onFailure("Fetch Video Failed. Wrong AdConfig.");
                return;
            } else if (this.config == null) {
                this.config = config.clone();
            }

            // An ad already cached succeeds at once, leaving the saved callback and isTimedOut
            // untouched.
            if (Rm.isInterstitialLoaded(placement)) {
                callback.onSuccess(0.0);
                return;
            }

            this.callback = callback;
            // The listener reports display and close events against this instance, not the stored
            // clone, until a show sets the config shown.
            this.listener.setAdConfig(config);

            // Cleared before the cache request is issued, so the listener forwards the first load
            // result, even one reported during the call.
            isTimedOut = false;
            Rm.cacheInterstitial(placement, listener);

        } catch (Throwable e) {
            // Any throw frees the slot and marks the fetch finished, so a late listener event is
            // ignored.
            this.config = null;
            isTimedOut = true;
            Logger.printStackTrace(TAG + " Cache Ad Failed", e);
            callback.onFailure("Cache Video Failed");
        }
    }

    public void showAd(AdConfig config, Callbacks.WithOnlyFailure<String> failureCallback, final Context context) {
        Logger.d(TAG + " Show Video called !");

        try {
            String placement = getPlacement(config);

            if (TextUtils.isEmpty(placement)) {
                Logger.d(TAG + " Play Ad Failed. Invalid placement.");
                requestFailed("Play Ad Failed. Invalid placement.", failureCallback);
                return;
            }

            // A mismatch fails without requestFailed, so the other config keeps its slot.
            if (this.config != null && !config.equals(this.config)) {
                failureCallback.onFailure("Fetch Video Failed. Wrong AdConfig.");
                return;
            } else if (this.config == null) {
                this.config = config.clone();
            }

            // Needs both a cached ad and an Activity context; otherwise the slot is freed and the
            // failure reported.
            if (Rm.isInterstitialLoaded(placement) && context instanceof Activity) {
                this.listener.setAdConfig(config);
                Rm.showInterstitial((Activity) context, placement, listener);

            } else {
                Logger.d(TAG + " No Video is currently available !");
                requestFailed("Show Video failed", failureCallback);
            }
        } catch (Throwable e) {
            requestFailed("Show Video failed", failureCallback);
        }
    }

    /**
     * Frees the slot before reporting, so the next fetch or show may claim it with any config.
     */
    private void requestFailed(String msg, Callbacks.WithOnlyFailure<String> failureCallback) {
        config = null;
        failureCallback.onFailure(msg);
    }

    /**
     * Only reads state and never claims the slot.
     */
    public boolean isVideoAvailable(AdConfig config) {
        try {
            if (this.config != null && !config.equals(this.config)) {
                return false;
            }

            String placement = getPlacement(config);
            if (!Rm.isInterstitialLoaded(placement)) {
                return false;
            }
            Logger.d(TAG + " Video is available and ready !");
            return true;
        } catch (Throwable ex) {
            Logger.printStackTrace(TAG + " Failed to find availability", ex);
            return false;
        }
    }


    /**
     * Setting isTimedOut makes the listener drop a load result that arrives later, and the slot is
     * freed for a new fetch.
     */
    public void notifyCachingTimeout() {
        isTimedOut = true;
        String reason = " Time Out In Fetching Video";
        Logger.e(TAG + reason);

        config = null;
    }

    private class AdListener implements RmListener.Cache, RmListener.Show {

        private AdConfig config;

        public void setAdConfig(AdConfig c) {
            config = c;
        }

        @Override
        public void onRmAdDismissed() {
            Logger.d(TAG + " Video Closed");
            AdManager.getInstance().adCompleted(config, adNetworkInfo);
            AdManager.getInstance().adClosed(config, adNetworkInfo);

            RevMobNonRewardedVideoManager.this.config = null;
        }

        @Override
        public void onRmAdDisplayed() {
            Logger.d(TAG + " Video Displayed");
            AdManager.getInstance().adDisplayed(config, adNetworkInfo);
        }

        @Override
        public void onRmAdClicked() {
        }

        @Override
        public void onRmAdFailed(String s) {
            // A show failure is reported to AdManager as a close.
            Logger.d(TAG + " Video has not been completely loaded. " + s);
            AdManager.getInstance().adClosed(config, adNetworkInfo);

            RevMobNonRewardedVideoManager.this.config = null;
        }

        @Override
        public void onRmAdReceived() {
            Logger.d(TAG + " Video Loaded");

            // Test and set: only the first of a load result or a timeout reaches the callback.
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onSuccess(0.0);
            }
        }

        @Override
        public void onRmAdNotReceived(String s) {
            Logger.d(TAG + " Video Load Failed ");

            // After a timeout the slot was already freed by notifyCachingTimeout, so it is only
            // cleared here when the failure is delivered.
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onFailure("Video load failed");
                RevMobNonRewardedVideoManager.this.config = null;
            }
        }
    }

}

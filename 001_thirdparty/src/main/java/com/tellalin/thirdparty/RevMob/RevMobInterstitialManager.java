/*
 * Caches and shows RevMob interstitials for one network entry, with a single listener handling
 * both cache and show events. fetchAd resolves the placement, ties the manager to the first config
 * it accepts, and reports success at once if RevMob already holds the interstitial. Otherwise it
 * starts a cache whose result is reported once. showAd shows the ad only when it is loaded and an
 * Activity is given. The listener forwards display, close and failure to AdManager and frees the
 * config on close or failure. Success always carries 0.0, so no reward amount is reported.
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

public class RevMobInterstitialManager {
    private static final String TAG = RevMobInterstitialManager.class.getName();
    private AdNetworkInfo adNetworkInfo;
    /**
     * While non-null, fetch and show requests with a config that is not equal to it are refused;
     * the listener clears it on load failure, dismissal or show failure.
     */
    private AdConfig adConfig = null;
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    /**
     * Set once a cache result has been delivered or the fetch has timed out, so that only the
     * first outcome reaches the callback.
     */
    private boolean isTimedOut = false;
    /**
     * Created once and shared by all calls; setAdConfig switches which config its show events are
     * reported for.
     */
    private final AdListener listener;

    public RevMobInterstitialManager(AdNetworkInfo adNetworkInfo) {
        this.adNetworkInfo = adNetworkInfo;
        listener = new AdListener();
    }

    /**
     * A placement is returned only for mapping entries with "non_incent" equal to 1. For example,
     * {"network_screen":"inter","non_incent":1} gives "inter", while a non_incent of 0 or a
     * missing one gives "" and fetchAd fails. With no entry for the screen, the screen name itself
     * is used.
     */
    private String getPlacement(AdConfig adConfig) {
        String placement = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject jsonObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = jsonObject.optString(adConfig.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObj = new JSONObject(mapData);
                    int isInterstitial = mapObj.optInt("non_incent");
                    if (isInterstitial != 1) {
                        Logger.d(TAG + " Failed.Requesting rewarded interstitial from RevMob.");
                        return placement;
                    }
                    placement = mapObj.optString("network_screen", "").trim();
                }
            } catch (Exception e) {
                Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
            }
        }
        if (placement.length() == 0) {
            placement = adConfig.screenName;
        }
        return placement;
    }
    
    public void fetchAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback) {
        Logger.d(TAG + " cache Interstitial called !");
        try {
            String placement = getPlacement(adConfig);
            if (TextUtils.isEmpty(placement)) {
                callback.onFailure("Fetch Ad Failed. Invalid AdConfig");
                return;
            }

            if (this.adConfig != null) {
                if (!adConfig.equals(this.adConfig)) {
                    callback.onFailure("Fetch Interstitial Failed. Wrong AdConfig.");
                    return;
                }
            }

            if (this.adConfig == null) {
                this.adConfig = adConfig.clone();
            }
            // RevMob already holds the ad, so no new cache request is made and success is reported
            // with 0.0.
            if (Rm.isInterstitialLoaded(placement)) {
                callback.onSuccess(0.0);
                return;
            }
            this.callback = callback;
            // The shared listener reports display and close events against the config most recently
            // fetched or shown.
            listener.setAdConfig(adConfig);
            // Cleared before the cache request, so a result reported during the call is forwarded.
            isTimedOut = false;
            Rm.cacheInterstitial(placement, listener);
        } catch (Throwable e) {
            // The config is freed and the flag is set, so a stray listener result from this call
            // is not forwarded.
            this.adConfig = null;
            Logger.printStackTrace(TAG + " Cache Ad failed", e);
            isTimedOut = true;
            callback.onFailure("Interstitial Caching Failed");

        }
    }

    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> callback, Context activity) {
        Logger.d(TAG + " show Interstitial called !");
        try {
            String placement = getPlacement(adConfig);
            if (TextUtils.isEmpty(placement)) {
                Logger.d(TAG + " Play Ad Failed. Invalid placement.");
                requestFailed("Play Ad Failed. Invalid placement.", callback);
                return;
            }
            if (this.adConfig != null) {
                if (!adConfig.equals(this.adConfig)) {
                    callback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                    return;
                }
            }

            if (this.adConfig == null) {
                this.adConfig = adConfig.clone();
            }

            // The context must be an Activity; any other Context goes to the not-available path,
            // which frees the config.
            if (Rm.isInterstitialLoaded(placement) && activity instanceof Activity) {
                listener.setAdConfig(adConfig);
                Rm.showInterstitial((Activity) activity, placement, listener);
            } else {
                Logger.d(TAG + " No Interstitial is currently available !");
                requestFailed("Interstitial Not Available !", callback);
            }

        } catch (Throwable e) {
            requestFailed("Interstitial Not Available !", callback);
        }
    }

    /**
     * Frees the held config before reporting, so another config can be used next.
     */
    private void requestFailed(String msg, Callbacks.WithOnlyFailure<String> callback) {
        this.adConfig = null;
        callback.onFailure(msg);
    }

    /**
     * Returns true only when the config matches any held config and RevMob reports the placement
     * loaded. No state is changed.
     */
    public boolean isInterstitialAvailable(AdConfig adConfig) {

        try {
            if (this.adConfig != null) {
                if (!adConfig.equals(this.adConfig)) {
                    return false;
                }
            }
            String placement = getPlacement(adConfig);
            if (!Rm.isInterstitialLoaded(placement)) {
                return false;
            }

            Logger.d(TAG + " Interstitial is available and ready !");
            return true;

        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Failed to find availability", e);
            return false;
        }
    }

    private class AdListener implements RmListener.Cache, RmListener.Show {
        /**
         * The config that display and close events are reported against; it is replaced on each
         * fetch and each show.
         */
        private AdConfig config;

        public void setAdConfig(AdConfig c) {
            this.config = c;
        }

        @Override
        public void onRmAdReceived() {
            Logger.d(TAG + " Fullscreen loaded");
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onSuccess(0.0);
            }
        }

        @Override
        public void onRmAdNotReceived(String message) {
            Logger.d(TAG + " Fullscreen not received." + message);
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onFailure("Ad Load Failed ! " + message);
                // This clears the manager's held config, not this listener's config field.
                adConfig = null;
            }
        }

        @Override
        public void onRmAdDismissed() {
            Logger.d(TAG + " Fullscreen dismissed.");
            // A dismissal is reported as completed and then as closed, in that order, for the
            // config set most recently.
            AdManager.getInstance().adCompleted(config, adNetworkInfo);
            AdManager.getInstance().adClosed(config, adNetworkInfo);
            adConfig = null;
        }

        @Override
        public void onRmAdClicked() {
            Logger.d(TAG + " Fullscreen clicked.");
        }

        @Override
        public void onRmAdDisplayed() {
            Logger.d(TAG + " Fullscreen displayed.");
            AdManager.getInstance().adDisplayed(config, adNetworkInfo);
        }

        @Override
        public void onRmAdFailed(String s) {
            Logger.d(TAG + " Fullscreen failed.");
            // A show failure is reported as a close with no display, and the config is freed so a
            // new fetch can run.
            AdManager.getInstance().adClosed(config, adNetworkInfo);
            adConfig = null;
        }
    }

    /**
     * A later cache result is ignored because the flag is set, and the config is freed for the
     * next fetch.
     */
    public void notifyCachingTimeout() {
        isTimedOut = true;
        String reason = " Time Out In Fetching Interstitial";
        adConfig = null;
        Logger.e(TAG + reason);
    }
}

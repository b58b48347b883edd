/*
 * Fetches, caches and shows AdMob interstitials for one AdConfig at a time. fetchAd resolves the
 * unit id and loads on the UI thread of the given Activity. A listener caches each loaded ad by
 * unit id, and showAd and isInterstitialAvailable read that cache. adMobAdConfig locks the manager
 * to the first AdConfig passed to fetchAd or showAd; calls with another config fail until a load
 * failure, timeout, failed show, exception or ad close clears it. isTimedOut lets only the first
 * load outcome after a fetch, unless a timeout comes first, reach the fetch callback.
 */
package com.tellalin.thirdparty.AdMob;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AdMobInterstitialManager {

    private static final String TAG = AdMobInterstitialManager.class.getName();
    private AdNetworkInfo adNetworkInfo;
    /**
     * Loaded interstitials keyed by resolved unit id; entries leave on close or when showAd finds
     * them unusable.
     */
    private Map<String, InterstitialAd> adMap = new HashMap<>();
    private String testDeviceId = "";
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    /**
     * Clone of the AdConfig this manager is locked to; null accepts any config, and the next fetch
     * or show claims it.
     */
    private AdConfig adMobAdConfig = null;
    /**
     * True once the current fetch is settled; shared by all listeners, so a late result of an
     * older fetch is not reported.
     */
    private boolean isTimedOut;

    public AdMobInterstitialManager(AdNetworkInfo adNetworkInfo, String testDeviceId) {
        this.adNetworkInfo = adNetworkInfo;
        this.testDeviceId = testDeviceId;
    }

    /**
     * Reports 0.0 on success. The callback field is replaced only when a new request is made, so
     * early failures and cache hits answer the given callback directly.
     */
    public void fetchAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String>
            callback, Context context) {

        Logger.d(TAG + " cache Ad called !");
        final AdMobAdListener listener = new AdMobAdListener(adConfig);
        try {

            final String adUnitId = getAdUnitId(adConfig);
            if (TextUtils.isEmpty(adUnitId)) {
                callback.onFailure("Ad Caching Failed");
                return;
            }

            // A different config is refused while locked, and unlike a load failure this does not
            // release the lock.
            if (adMobAdConfig != null && !adConfig.equals(adMobAdConfig)) {
                callback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }

            if (adMobAdConfig == null) {
                adMobAdConfig = adConfig.clone();
            }

            // A cached ad that reports not loaded does not count; a new request is made, and its
            // result overwrites the entry.
            InterstitialAd ad = adMap.get(getAdUnitId(adConfig));
            if (ad != null && ad.isLoaded()) {
                callback.onSuccess(0.0);
                return;
            }

            this.callback = callback;

            final InterstitialAd interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(adUnitId);
            listener.setAdUnitID(adUnitId);
            listener.setInterstitialAd(interstitialAd);

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AdRequest.Builder requestBuilder = new AdRequest.Builder();
                    if (testDeviceId != null && testDeviceId.length() > 0) {
                        List<String> testDeviceIdList = Arrays.asList(testDeviceId.split(","));
                        for (String deviceId : testDeviceIdList) {
                            Logger.d(TAG + " Test Device Id for AdMob: " + deviceId);
                            requestBuilder.addTestDevice(deviceId);
                        }
                        AdRequest adRequest = requestBuilder.build();
                        interstitialAd.loadAd(adRequest);
                    } else {
                        interstitialAd.loadAd(new AdRequest.Builder().build());
                    }

                    interstitialAd.setAdListener(listener);
                }
            });
            // Cleared on the calling thread right after posting, which can come before or after
            // the UI task runs.
            isTimedOut = false;

        } catch (Throwable e) {
            adMobAdConfig = null;
            isTimedOut = true;
            Logger.printStackTrace(TAG + " Cache Ad failed", e);
            callback.onFailure("Ad Caching Failed");
        }
    }

    /**
     * Shows the cached ad for adConfig's unit id. Failures go to failureCallback; opening and
     * closing are reported later through the listener to AdManager.
     */
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback) {

        Logger.d(TAG + " show Interstitial called !");

        String adUnitId = "";
        try {

            adUnitId = getAdUnitId(adConfig);
            if (TextUtils.isEmpty(adUnitId)) {
                adMap.remove(adUnitId);
                requestFailed("Ad Not Available !", failureCallback);
                return;
            }

            // A mismatched config fails without clearing the lock, since requestFailed is not used
            // here.
            if (adMobAdConfig != null && !adConfig.equals(adMobAdConfig)) {
                failureCallback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }

            if (adMobAdConfig == null) {
                adMobAdConfig = adConfig.clone();
            }

            InterstitialAd adMobInterstitialAd = adMap.get(adUnitId);
            if (adMobInterstitialAd != null && adMobInterstitialAd.isLoaded()) {
                adMobInterstitialAd.show();
            } else {
                Logger.d(TAG + " No Ad is currently available !");
                // An unusable entry is dropped and the lock is released, so another config may
                // fetch next.
                adMap.remove(adUnitId);
                requestFailed("Ad Not Available !", failureCallback);
            }
        } catch (Throwable e) {
            adMap.remove(adUnitId);
            requestFailed("Ad Not Available !", failureCallback);
        }
    }

    /**
     * Every show failure except the config mismatch comes here, releasing the lock before
     * reporting.
     */
    private void requestFailed(String reason, Callbacks.WithOnlyFailure<String> failureCallback) {
        adMobAdConfig = null;
        failureCallback.onFailure(reason);
    }

    /**
     * True only for a cached ad that reports loaded. The config check is skipped when the unit id
     * is empty, and nothing here changes state.
     */
    public boolean isInterstitialAvailable(AdConfig adConfig) {
        try {
            String zoneId = getAdUnitId(adConfig);

            if (!TextUtils.isEmpty(zoneId) && adMobAdConfig != null && !adConfig.equals
                    (adMobAdConfig)) {
                Logger.d(TAG + " Fetch Ad Failed. Wrong AdConfig.");
                return false;
            }

            InterstitialAd interstitialAd = adMap.get(getAdUnitId(adConfig));

            if (interstitialAd != null && interstitialAd.isLoaded()) {
                Logger.d(TAG + " ad is available and ready !");
                return true;
            } else {
                return false;
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Failed to find availability", e);
            return false;
        }
    }

    /**
     * Same resolution as for banners. A mapping entry with non_incent 1 supplies its trimmed
     * network_screen, and one with any other non_incent yields an empty id. Everything else falls
     * back to the screen name.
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
                    int isInterstitial = jsonObject.optInt("non_incent");
                    if (isInterstitial == 1) {
                        adUnitId = jsonObject.optString("network_screen", "").trim();
                    } else {
                        Logger.d(TAG + " Failed.Requesting rewarded interstitial from admob.");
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
     * Settles the fetch so a later load result does not call back, and releases the config lock; a
     * late loaded ad is still cached by onAdLoaded.
     */
    public void notifyCachingTimeout() {
        isTimedOut = true;
        String reason = " Time Out In Fetching Ad";
        adMobAdConfig = null;
        Logger.e(TAG + reason);
    }

    /**
     * Handles events for one interstitial: adUnitID is the cache key it writes and removes, and
     * adConfig is what it reports to AdManager.
     */
    private class AdMobAdListener extends AdListener {

        private String adUnitID = "";
        private AdConfig adConfig;
        private InterstitialAd interstitialAd = null;

        void setAdUnitID(String adUnitID) {
            this.adUnitID = adUnitID;
        }

        void setInterstitialAd(InterstitialAd interstitialAd) {
            this.interstitialAd = interstitialAd;
        }

        AdMobAdListener(AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // Once the fetch is settled a failure is ignored entirely, leaving the lock as it is.
            if (!isTimedOut) {
                isTimedOut = true;
                String code = "" + errorCode;
                callback.onFailure("Ad Load Failed ! " + code);
                adMobAdConfig = null;
            }
        }

        @Override
        public void onAdLoaded() {
            Logger.d(TAG + " onAdLoadSucceeded !");
            // Cached before the flag check, so even an ad that loads after a timeout becomes
            // available to showAd.
            adMap.put(adUnitID, interstitialAd);
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onSuccess(0.0);
            }
        }

        @Override
        public void onAdOpened() {
            Logger.d(TAG + " onAdOpened !");
            // showAd itself reports no success; AdManager learns of the display from this event.
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void onAdLeftApplication() {

        }

        @Override
        public void onAdClosed() {
            Logger.d(TAG + " onAdClosed !");
            // A closed ad leaves the cache and the lock is released, so the next fetchAd requests
            // a fresh one instead of reusing it.
            adMap.remove(adUnitID);
            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            adMobAdConfig = null;
        }
    }
}

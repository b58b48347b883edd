/*
 * Drives AppLovin incentivized interstitials. fetchAd binds the first config, creates an
 * interstitial for the resolved zone, stores it in adMap at once and preloads it, reporting the
 * first load outcome through the callback field. showAd shows a stored interstitial that reports
 * itself ready, with one listener object serving reward, playback and display events to AdManager.
 * Readiness is asked of the interstitial on every check, so an entry in adMap is not by itself an
 * available ad.
 */
package com.tellalin.thirdparty.AppLovin;

import android.content.Context;
import android.text.TextUtils;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Loads and shows AppLovin rewarded videos (incentivized interstitials) for one AdConfig at a
 * time, one per zone id.
 */
public class AppLovinVideoAdManager {

    private static final String TAG = AppLovinVideoAdManager.class.getName();
    private AdNetworkInfo adNetworkInfo;
    /**
     * Reported as the success value of every fetch and as the gratified amount of every verified
     * reward.
     */
    private double amount = 0.0;
    /**
     * Entries go in before their preload finishes; a reported load failure, a close, or a show
     * that finds the ad unready removes them.
     */
    private Map<String, AppLovinIncentivizedInterstitial> adMap = new HashMap<>();
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    private AdConfig appLovinAdConfig = null;
    private boolean isTimedOut;

    public AppLovinVideoAdManager(AdNetworkInfo adNetworkInfo, double amount) {
        this.adNetworkInfo = adNetworkInfo;
        this.amount = amount;
    }

    /**
     * A ready interstitial for the zone succeeds at once with amount. Otherwise a new interstitial
     * replaces any unready one for the zone and starts preloading; success and failure come back
     * through the anonymous listener.
     */
    public void fetchAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback, Context context) {
        Logger.d(TAG + " cache Rewarded Video called !");
        try {
            final String zoneId = getZoneId(adConfig);
            if (TextUtils.isEmpty(zoneId)) {
                callback.onFailure("Ad Caching Failed");
                return;
            }

            if (appLovinAdConfig != null && !adConfig.equals(appLovinAdConfig)) {
                callback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }

            if (appLovinAdConfig == null) {
                appLovinAdConfig = adConfig.clone();
            }

            AppLovinIncentivizedInterstitial incentivizedInterstitial = adMap.get(zoneId);
            if (incentivizedInterstitial != null && incentivizedInterstitial.isAdReadyToDisplay()) {
                callback.onSuccess(amount);
                return;
            }

            this.callback = callback;
            incentivizedInterstitial = AppLovinIncentivizedInterstitial.create(zoneId, AppLovinSdk.getInstance(context));
            // Stored before preloading, so showAd and checkAdAvailable depend on
            // isAdReadyToDisplay to tell a loading ad from a ready one.
            adMap.put(zoneId, incentivizedInterstitial);
            incentivizedInterstitial.preload(new AppLovinAdLoadListener() {
                @Override
                public void adReceived(AppLovinAd appLovinAd) {
                    Logger.d(TAG + " onAdLoadSucceeded !");
                    // A success after the fetch was settled is not reported, but the interstitial
                    // stays in adMap and can become available.
                    if (!isTimedOut) {
                        isTimedOut = true;
                        AppLovinVideoAdManager.this.callback.onSuccess(amount);
                    }
                }

                @Override
                public void failedToReceiveAd(int errorCode) {
                    Logger.d(TAG + " onAdLoadFailed ! " + errorCode);
                    if (!isTimedOut) {
                        isTimedOut = true;
                        AppLovinVideoAdManager.this.callback.onFailure("Ad Load Failed ! " + errorCode);
                        // Only an unsettled failure removes the entry and releases the binding.
                        adMap.remove(zoneId);
                        appLovinAdConfig = null;
                    }
                }
            });
            // Opens the fetch for one report once preloading started without throwing.
            isTimedOut = false;
        } catch (Throwable e) {
            appLovinAdConfig = null;
            isTimedOut = true;
            Logger.printStackTrace(TAG + " Cache Ad failed", e);
            callback.onFailure("Ad Caching Failed");
        }
    }

    /**
     * Passes the same listener as reward, playback and display listener, and the show's outcome
     * arrives there. An unready entry is removed before failing, so the next fetch creates a fresh
     * interstitial.
     */
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback, Context context) {
        Logger.d(TAG + " show Rewarded Video called !");
        try {
            String zoneId = getZoneId(adConfig);
            if (TextUtils.isEmpty(zoneId)) {
                requestFailed("Ad Not Available !", failureCallback);
                return;
            }

            if (appLovinAdConfig != null && !adConfig.equals(appLovinAdConfig)) {
                failureCallback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }

            if (appLovinAdConfig == null) {
                appLovinAdConfig = adConfig.clone();
            }

            AppLovinIncentivizedInterstitial incentivizedInterstitial = adMap.get(zoneId);
            if (incentivizedInterstitial != null && incentivizedInterstitial.isAdReadyToDisplay()) {
                AppLovinVideoListener listener = new AppLovinVideoListener(adConfig, zoneId);
                incentivizedInterstitial.show(context, listener, listener, listener);
            } else {
                Logger.d(TAG + " No Rewarded Video is currently available !");
                adMap.remove(zoneId);
                requestFailed("Ad Not Available !", failureCallback);
            }
        } catch (Throwable e) {
            requestFailed("Ad Not Available !", failureCallback);
        }
    }

    private void requestFailed(String reason, Callbacks.WithOnlyFailure<String> failureCallback) {
        appLovinAdConfig = null;
        failureCallback.onFailure(reason);
    }

    /**
     * Only inspects: true when the stored interstitial says it is ready and the config matches or
     * none is bound.
     */
    public boolean checkAdAvailable(AdConfig adConfig) {
        try {
            String zoneId = getZoneId(adConfig);
            if (!TextUtils.isEmpty(zoneId) && appLovinAdConfig != null && !adConfig.equals(appLovinAdConfig)) {
                Logger.d(TAG + " Fetch Ad Failed. Wrong AdConfig.");
                return false;
            }
            AppLovinIncentivizedInterstitial incentivizedInterstitial = adMap.get(zoneId);
            if (incentivizedInterstitial != null && incentivizedInterstitial.isAdReadyToDisplay()) {
                Logger.d(TAG + " Rewarded Video is available and ready !");
                return true;
            }
            return false;
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Failed to find availability", e);
            return false;
        }
    }

    /**
     * The zone comes from the "screens_mapping_data" entry of the screen, which must have
     * "incent" 1, or else it is "". With no entry the zone is the screen name.
     */
    private String getZoneId(AdConfig adConfig) {
        String zoneId = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject jsonObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = jsonObject.optString(adConfig.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObj = new JSONObject(mapData);
                    // Example: entry {"incent":1,"network_screen":"rv"} gives "rv"; an entry
                    // without "incent" gives "", and every call for that screen fails.
                    if (mapObj.optInt("incent") != 1) {
                        Logger.d(TAG + " Failed.Requesting non rewarded video from AppLovin.");
                        return zoneId;
                    }
                    zoneId = mapObj.optString("network_screen", "").trim();
                }
            } catch (Exception e) {
                Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
            }
        }
        if (zoneId.length() == 0) {
            zoneId = adConfig.screenName;
        }
        return zoneId;
    }

    /**
     * Later load results no longer reach the callback, and the config is released.
     */
    public void notifyCachingTimeout() {
        isTimedOut = true;
        appLovinAdConfig = null;
        Logger.e(TAG + " Time Out In Fetching Ad");
    }

    /**
     * One per show; reward and playback events become gratified, completed and skipped events on
     * AdManager, while over-quota, rejection, validation failure and decline are only logged.
     */
    private class AppLovinVideoListener implements AppLovinAdRewardListener, AppLovinAdVideoPlaybackListener,
            AppLovinAdDisplayListener {
        private final AdConfig adConfig;
        private final String zoneId;

        AppLovinVideoListener(AdConfig adConfig, String zoneId) {
            this.adConfig = adConfig;
            this.zoneId = zoneId;
        }

        @Override
        public void adDisplayed(AppLovinAd appLovinAd) {
            Logger.d(TAG + " onAdOpened !");
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void userRewardVerified(AppLovinAd appLovinAd, Map<String, String> map) {
            Logger.d(TAG + " onRewardVerified !");
            // Grants the configured amount, not a value from the reward response map.
            AdManager.getInstance().adGratified(adConfig, amount, adNetworkInfo);
        }

        @Override
        public void userOverQuota(AppLovinAd appLovinAd, Map<String, String> map) {
            Logger.d(TAG + " onRewardOverQuota !");
        }

        @Override
        public void userRewardRejected(AppLovinAd appLovinAd, Map<String, String> map) {
            Logger.d(TAG + " onRewardRejected !");
        }

        @Override
        public void validationRequestFailed(AppLovinAd appLovinAd, int errorCode) {
            Logger.d(TAG + " onRewardValidationFailed ! " + errorCode);
        }

        @Override
        public void userDeclinedToViewAd(AppLovinAd appLovinAd) {
            Logger.d(TAG + " onUserDeclined !");
        }

        @Override
        public void videoPlaybackBegan(AppLovinAd appLovinAd) {
            Logger.d(TAG + " onVideoStarted !");
        }

        @Override
        public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean fullyWatched) {
            Logger.d(TAG + " onVideoEnded ! " + percentViewed);
            // Completion follows the fully watched flag; percentViewed is only logged.
            if (fullyWatched) {
                AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
            } else {
                AdManager.getInstance().adSkipped(adConfig, adNetworkInfo);
            }
        }

        @Override
        public void adHidden(AppLovinAd appLovinAd) {
            Logger.d(TAG + " onAdClosed !");
            // The close removes the interstitial, so a new fetch is needed before the next show;
            // the binding is released last.
            adMap.remove(zoneId);
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            appLovinAdConfig = null;
        }
    }
}

/*
 * Fetches AppLovin interstitials through the SDK's ad service and renders them in an interstitial
 * dialog. fetchAd binds the first config and requests the next ad for the resolved zone. The
 * anonymous load listener stores the ad in adMap and reports once through the callback field,
 * guarded by isTimedOut. showAd renders the stored ad with a listener that reports display and
 * close to AdManager. The close removes the ad and releases the binding, and success always
 * reports 0.0.
 */
package com.tellalin.thirdparty.AppLovin;

import android.content.Context;
import android.text.TextUtils;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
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
 * Loads AppLovin interstitials through the ad service and shows them in an interstitial dialog,
 * for one AdConfig at a time. Loaded ads are kept by zone id.
 */
public class AppLovinInterstitialManager {

    private static final String TAG = AppLovinInterstitialManager.class.getName();
    private AdNetworkInfo adNetworkInfo;
    /**
     * Ads received from the ad service, by zone; a received ad stays until its dialog is hidden.
     */
    private Map<String, AppLovinAd> adMap = new HashMap<>();
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    /**
     * Config the manager is bound to; set on the first fetch or show, and cleared by a load
     * failure, a failed show, a close or a throw in fetchAd.
     */
    private AdConfig appLovinAdConfig = null;
    /**
     * Settles a fetch: set by its first result or a throw, and cleared once a load was requested.
     */
    private boolean isTimedOut;

    public AppLovinInterstitialManager(AdNetworkInfo adNetworkInfo) {
        this.adNetworkInfo = adNetworkInfo;
    }

    /**
     * A zone already in adMap succeeds at once with 0.0 and loads nothing. Otherwise the callback
     * is stored and a load is requested. The listener reports through the field, so a later
     * fetch's callback receives this load's result.
     */
    public void fetchAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback, Context context) {
        Logger.d(TAG + " cache Interstitial called !");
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

            if (adMap.get(zoneId) != null) {
                callback.onSuccess(0.0);
                return;
            }

            this.callback = callback;
            AppLovinSdk.getInstance(context).getAdService().loadNextAdForZoneId(zoneId, new AppLovinAdLoadListener() {
                @Override
                public void adReceived(AppLovinAd appLovinAd) {
                    Logger.d(TAG + " onAdLoadSucceeded !");
                    // Stored before the settle check, so an ad that arrives after the fetch was
                    // settled can still be shown.
                    adMap.put(zoneId, appLovinAd);
                    if (!isTimedOut) {
                        isTimedOut = true;
                        AppLovinInterstitialManager.this.callback.onSuccess(0.0);
                    }
                }

                @Override
                public void failedToReceiveAd(int errorCode) {
                    Logger.d(TAG + " onAdLoadFailed ! " + errorCode);
                    if (!isTimedOut) {
                        isTimedOut = true;
                        AppLovinInterstitialManager.this.callback.onFailure("Ad Load Failed ! " + errorCode);
                        appLovinAdConfig = null;
                    }
                }
            });
            // Opens the fetch for one report once the request was issued without throwing.
            isTimedOut = false;
        } catch (Throwable e) {
            appLovinAdConfig = null;
            isTimedOut = true;
            Logger.printStackTrace(TAG + " Cache Ad failed", e);
            callback.onFailure("Ad Caching Failed");
        }
    }

    /**
     * Creates a new dialog for each show and renders the stored ad; the ad stays in adMap until
     * adHidden removes it.
     */
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback, Context context) {
        Logger.d(TAG + " show Interstitial called !");
        try {
            String zoneId = getZoneId(adConfig);
            if (TextUtils.isEmpty(zoneId)) {
                requestFailed("Ad Not Available !", failureCallback);
                return;
            }

            // A mismatch reports failure but, unlike the other failures, keeps the binding.
            if (appLovinAdConfig != null && !adConfig.equals(appLovinAdConfig)) {
                failureCallback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }

            if (appLovinAdConfig == null) {
                appLovinAdConfig = adConfig.clone();
            }

            AppLovinAd appLovinAd = adMap.get(zoneId);
            if (appLovinAd != null) {
                AppLovinInterstitialAdDialog dialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(context), context);
                dialog.setAdDisplayListener(new AppLovinInterstitialListener(adConfig, zoneId));
                dialog.showAndRender(appLovinAd);
            } else {
                Logger.d(TAG + " No Interstitial is currently available !");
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
     * Inspects adMap only; nothing is loaded, bound or released.
     */
    public boolean checkAdAvailable(AdConfig adConfig, Context context) {
        try {
            String zoneId = getZoneId(adConfig);
            if (!TextUtils.isEmpty(zoneId) && appLovinAdConfig != null && !adConfig.equals(appLovinAdConfig)) {
                Logger.d(TAG + " Fetch Ad Failed. Wrong AdConfig.");
                return false;
            }
            if (adMap.get(zoneId) != null) {
                Logger.d(TAG + " Interstitial is available and ready !");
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
     * "non_incent" 1, or else it is "". With no entry the zone is the screen name.
     */
    private String getZoneId(AdConfig adConfig) {
        String zoneId = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject jsonObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = jsonObject.optString(adConfig.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObj = new JSONObject(mapData);
                    // Example: entry {"non_incent":1,"network_screen":" z1 "} gives "z1";
                    // {"non_incent":0}, or a missing flag, gives "" because optInt returns 0.
                    if (mapObj.optInt("non_incent") != 1) {
                        Logger.d(TAG + " Failed.Requesting rewarded interstitial from AppLovin.");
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
     * One per show, carrying that show's config and zone so the close removes exactly that zone's
     * ad.
     */
    private class AppLovinInterstitialListener implements AppLovinAdDisplayListener {
        private final AdConfig adConfig;
        private final String zoneId;

        AppLovinInterstitialListener(AdConfig adConfig, String zoneId) {
            this.adConfig = adConfig;
            this.zoneId = zoneId;
        }

        @Override
        public void adDisplayed(AppLovinAd appLovinAd) {
            Logger.d(TAG + " onAdOpened !");
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void adHidden(AppLovinAd appLovinAd) {
            Logger.d(TAG + " onAdClosed !");
            adMap.remove(zoneId);
            // Every close counts as completed and then as closed; the binding is released last.
            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            appLovinAdConfig = null;
        }
    }
}

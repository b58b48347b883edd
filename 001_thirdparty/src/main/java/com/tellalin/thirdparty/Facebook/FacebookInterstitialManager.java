/*
 * Fetches Facebook interstitials, caches loaded ones by placement id, and shows them on request,
 * reporting display and dismissal to AdManager. fetchAd resolves the placement id and claims the
 * manager for one AdConfig through facebookAdConfig. It then starts a load whose result reaches
 * the stored callback via FacebookAdListener, unless notifyCachingTimeout or an earlier result
 * already set isTimedOut. showAd and isInterstitialAvailable use the same lookup and guard. A
 * dismissal destroys the ad, drops it from the cache and frees the manager.
 */
package com.tellalin.thirdparty.Facebook;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Loads and shows Facebook interstitials for one AdConfig at a time. Loaded ads are cached by
 * placement id.
 */
public class FacebookInterstitialManager {

    private static final String TAG = FacebookInterstitialManager.class.getName();
    private AdNetworkInfo adNetworkInfo;
    /**
     * Entries are added only by onAdLoaded and removed on dismissal or a failed show.
     */
    private Map<String, InterstitialAd> adMap = new HashMap<>();
    private String testDeviceId = "";
    /**
     * Receiver of the current load's result; replaced only when a new load starts.
     */
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    /**
     * Clone of the config currently using this manager; null means no config holds it. It is
     * cleared by requestFailed, timeout, load failure, dismissal, and exceptions in fetchAd.
     */
    private AdConfig facebookAdConfig = null;
    /**
     * First result wins: load success, load failure or timeout sets it, and later ones are not
     * passed to callback. fetchAd clears it after starting a load.
     */
    private boolean isTimedOut;

    public FacebookInterstitialManager(AdNetworkInfo adNetworkInfo, String testDeviceId) {
        this.adNetworkInfo = adNetworkInfo;
        this.testDeviceId = testDeviceId;
    }

    public void fetchAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback, Context context) {
        Logger.d(TAG + " cache Ad called !");
        // Bound to the caller's config, which is what AdManager later receives.
        FacebookAdListener listener = new FacebookAdListener(adConfig);
        try {
            String placementId = getPlacementId(adConfig);
            if (TextUtils.isEmpty(placementId)) {
                callback.onFailure("Ad Caching Failed");
                return;
            }

            // Another config fails without releasing the holder.
            if (facebookAdConfig != null && !adConfig.equals(facebookAdConfig)) {
                callback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }

            // The first caller claims the manager; later calls are compared with this clone
            // through equals.
            if (facebookAdConfig == null) {
                facebookAdConfig = adConfig.clone();
            }

            InterstitialAd ad = adMap.get(placementId);
            // A ready cached ad succeeds with 0.0 without touching callback or isTimedOut.
            if (ad != null && ad.isAdLoaded()) {
                callback.onSuccess(0.0);
                return;
            }
            // Set only when a real load starts, so the listener reports to this caller.
            this.callback = callback;

            // Comma separated, so "devA,devB" registers two ids in the static AdSettings.
            if (testDeviceId != null && testDeviceId.length() > 0) {
                for (String deviceId : testDeviceId.split(",")) {
                    Logger.d(TAG + " Test Device Id for Facebook: " + deviceId);
                    AdSettings.addTestDevice(deviceId);
                }
            }

            InterstitialAd interstitialAd = new InterstitialAd(context, placementId);
            // The listener needs the id to cache the ad under the same key showAd looks up.
            listener.setPlacementId(placementId);
            interstitialAd.setAdListener(listener);
            interstitialAd.loadAd();
            // Re-arms reporting for this load.
            isTimedOut = false;

        } catch (Throwable e) {
            // Releases the config so another config can fetch, and marks the attempt as reported.
            facebookAdConfig = null;
            isTimedOut = true;
            Logger.printStackTrace(TAG + " Cache Ad failed", e);
            callback.onFailure("Ad Caching Failed");
        }
    }

    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback) {
        Logger.d(TAG + " show Interstitial called !");
        // Declared outside the try so the catch removes the same key.
        String placementId = "";
        try {
            placementId = getPlacementId(adConfig);
            if (TextUtils.isEmpty(placementId)) {
                adMap.remove(placementId);
                requestFailed("Ad Not Available !", failureCallback);
                return;
            }

            // A foreign config fails directly and keeps the holder, unlike the paths through
            // requestFailed.
            if (facebookAdConfig != null && !adConfig.equals(facebookAdConfig)) {
                failureCallback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }

            if (facebookAdConfig == null) {
                facebookAdConfig = adConfig.clone();
            }

            InterstitialAd interstitialAd = adMap.get(placementId);
            if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                // No success callback here; the result is reported through onInterstitialDisplayed
                // and onInterstitialDismissed.
                interstitialAd.show();
            } else {
                Logger.d(TAG + " No Ad is currently available !");
                adMap.remove(placementId);
                requestFailed("Ad Not Available !", failureCallback);
            }
        } catch (Throwable e) {
            adMap.remove(placementId);
            requestFailed("Ad Not Available !", failureCallback);
        }
    }

    private void requestFailed(String reason, Callbacks.WithOnlyFailure<String> failureCallback) {
        facebookAdConfig = null;
        failureCallback.onFailure(reason);
    }

    public boolean isInterstitialAvailable(AdConfig adConfig) {
        try {
            String placementId = getPlacementId(adConfig);
            // The guard only applies when an id was found, and this check never claims or releases
            // the config.
            if (!TextUtils.isEmpty(placementId) && facebookAdConfig != null && !adConfig.equals(facebookAdConfig)) {
                Logger.d(TAG + " Fetch Ad Failed. Wrong AdConfig.");
                return false;
            }

            InterstitialAd interstitialAd = adMap.get(placementId);
            if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                Logger.d(TAG + " ad is available and ready !");
                return true;
            }
            return false;
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Failed to find availability", e);
            return false;
        }
    }

    /**
     * Looks up screenName in "screens_mapping_data"; "non_incent" must be 1, and the trimmed
     * "network_screen" is used. Without a usable entry the screen name is the placement id.
     */
    private String getPlacementId(AdConfig adConfig) {
        String placementId = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject jsonObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = jsonObject.optString(adConfig.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObj = new JSONObject(mapData);
                    // Example: {"menu": {"non_incent": 1, "network_screen": " plcB "}} with
                    // screenName menu gives plcB. With non_incent missing or 0, optInt yields
                    // something other than 1, the result is empty and fetchAd fails.
                    if (mapObj.optInt("non_incent") != 1) {
                        Logger.d(TAG + " Failed.Requesting rewarded interstitial from facebook.");
                        return placementId;
                    }
                    placementId = mapObj.optString("network_screen", "").trim();
                }
            } catch (Exception e) {
                Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
            }
        }
        if (placementId.length() == 0) {
            placementId = adConfig.screenName;
        }
        return placementId;
    }

    /**
     * Later load results no longer reach the callback, and the config is released.
     */
    public void notifyCachingTimeout() {
        // Does not cancel the load; a late onAdLoaded still caches the ad without reporting it.
        isTimedOut = true;
        String reason = " Time Out In Fetching Ad";
        facebookAdConfig = null;
        Logger.e(TAG + reason);
    }

    private class FacebookAdListener implements InterstitialAdListener {

        private final AdConfig adConfig;
        private String placementId = "";

        FacebookAdListener(AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        void setPlacementId(String placementId) {
            this.placementId = placementId;
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            Logger.d(TAG + " onError ! " + adError.getErrorMessage());
            // Only the first result is reported; releasing the config lets another config fetch.
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onFailure("Ad Load Failed ! " + adError.getErrorMessage());
                facebookAdConfig = null;
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            Logger.d(TAG + " onAdLoaded !");
            // Cached even after a timeout, so a later showAd can still use it.
            adMap.put(placementId, (InterstitialAd) ad);
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onSuccess(0.0);
            }
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            Logger.d(TAG + " onInterstitialDisplayed !");
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            Logger.d(TAG + " onInterstitialDismissed !");
            adMap.remove(placementId);
            // Dismissal always counts as completed; the ad is destroyed, so the next show needs a
            // new fetch.
            ad.destroy();
            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            // Frees the manager for any config.
            facebookAdConfig = null;
        }
    }
}

/*
 * Caches and shows StartApp videos, with one config holding the manager at a time. fetchAd
 * resolves a placement, claims the manager and loads a new StartAppAd, in rewarded-video mode for
 * a rewarded config and plain video mode otherwise. The anonymous load listener reports once
 * through the stored callback, under the isTimedOut gate. showAd registers one listener for both
 * display and video events. AdManager therefore hears display, completion, gratification for
 * rewarded configs, and close. The claim is released on a load failure, a timeout, a close and
 * every failure that goes through requestFailed.
 */
package com.tellalin.thirdparty.StartApp;

import android.content.Context;
import android.text.TextUtils;

import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.VideoListener;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Loads and shows StartApp videos for one AdConfig at a time: the rewarded video mode for rewarded
 * configs, the plain video mode for the others. Ads are kept by placement, which is also the ad tag
 * they are shown with.
 */
public class StartAppVideoManager {

    private static final String TAG = StartAppVideoManager.class.getName();
    private AdNetworkInfo adNetworkInfo;
    /**
     * Given to every new StartAppAd.
     */
    private Context context;
    /**
     * Maps placement to ad. An entry is dropped on a load failure, a hide, a failed display, or
     * when show finds it not ready.
     */
    private Map<String, StartAppAd> adMap = new HashMap<>();
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    /**
     * The claim: null means free, otherwise only an equal config is served.
     */
    private AdConfig startAppAdConfig = null;
    private boolean isTimedOut;

    public StartAppVideoManager(AdNetworkInfo adNetworkInfo, Context context) {
        this.adNetworkInfo = adNetworkInfo;
        this.context = context;
    }

    public void fetchAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback) {
        Logger.d(TAG + " cache Video called !");
        try {
            // Final so the load listener can capture it and remove the entry on failure.
            final String placement = getPlacement(adConfig);
            if (TextUtils.isEmpty(placement)) {
                callback.onFailure("Ad Caching Failed");
                return;
            }

            if (startAppAdConfig != null && !adConfig.equals(startAppAdConfig)) {
                callback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }

            if (startAppAdConfig == null) {
                startAppAdConfig = adConfig.clone();
            }

            StartAppAd startAppAd = adMap.get(placement);
            // A ready ad succeeds at once with 0.0. The lookup does not check which mode that
            // entry was loaded in.
            if (startAppAd != null && startAppAd.isReady()) {
                callback.onSuccess(0.0);
                return;
            }

            this.callback = callback;
            startAppAd = new StartAppAd(context);
            adMap.put(placement, startAppAd);
            // The mode follows the config: REWARDED_VIDEO when isRewarded is true, VIDEO
            // otherwise. A new instance replaces any entry that is not ready.
            startAppAd.loadAd(adConfig.isRewarded ? StartAppAd.AdMode.REWARDED_VIDEO : StartAppAd.AdMode.VIDEO, new AdEventListener() {
                @Override
                public void onReceiveAd(Ad ad) {
                    Logger.d(TAG + " onAdLoadSucceeded !");
                    if (!isTimedOut) {
                        isTimedOut = true;
                        // Reads the field when the result arrives, so it reaches the callback
                        // stored by the latest load.
                        StartAppVideoManager.this.callback.onSuccess(0.0);
                    }
                }

                @Override
                public void onFailedToReceiveAd(Ad ad) {
                    Logger.d(TAG + " onAdLoadFailed ! " + ad.getErrorMessage());
                    if (!isTimedOut) {
                        isTimedOut = true;
                        StartAppVideoManager.this.callback.onFailure("Ad Load Failed ! " + ad.getErrorMessage());
                        // Cleanup happens only while the gate is open. A failure after a timeout
                        // leaves the entry.
                        adMap.remove(placement);
                        startAppAdConfig = null;
                    }
                }
            });
            // Opens the gate for this load.
            isTimedOut = false;
        } catch (Throwable e) {
            // Releases the claim and closes the gate for any late result.
            startAppAdConfig = null;
            isTimedOut = true;
            Logger.printStackTrace(TAG + " Cache Ad failed", e);
            callback.onFailure("Ad Caching Failed");
        }
    }

    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback) {
        Logger.d(TAG + " show Video called !");
        try {
            String placement = getPlacement(adConfig);
            if (TextUtils.isEmpty(placement)) {
                requestFailed("Ad Not Available !", failureCallback);
                return;
            }

            // This refusal does not release the claim, unlike the failures that go through
            // requestFailed.
            if (startAppAdConfig != null && !adConfig.equals(startAppAdConfig)) {
                failureCallback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }

            if (startAppAdConfig == null) {
                startAppAdConfig = adConfig.clone();
            }

            StartAppAd startAppAd = adMap.get(placement);
            if (startAppAd != null && startAppAd.isReady()) {
                StartAppDisplayListener listener = new StartAppDisplayListener(adConfig, placement, failureCallback);
                // The same object is set as the video listener so that onVideoCompleted reaches
                // it. The placement is also the ad tag.
                startAppAd.setVideoListener(listener);
                startAppAd.showAd(placement, listener);
            } else {
                Logger.d(TAG + " No Video is currently available !");
                // The stale entry is dropped so the next fetch reloads, and the claim is released.
                adMap.remove(placement);
                requestFailed("Ad Not Available !", failureCallback);
            }
        } catch (Throwable e) {
            requestFailed("Ad Not Available !", failureCallback);
        }
    }

    private void requestFailed(String reason, Callbacks.WithOnlyFailure<String> failureCallback) {
        startAppAdConfig = null;
        failureCallback.onFailure(reason);
    }

    public boolean isVideoAvailable(AdConfig adConfig) {
        try {
            String placement = getPlacement(adConfig);
            // An empty placement skips the config check. Nothing is stored under "", so the result
            // is false.
            if (!TextUtils.isEmpty(placement) && startAppAdConfig != null && !adConfig.equals(startAppAdConfig)) {
                Logger.d(TAG + " Fetch Ad Failed. Wrong AdConfig.");
                return false;
            }
            StartAppAd startAppAd = adMap.get(placement);
            if (startAppAd != null && startAppAd.isReady()) {
                Logger.d(TAG + " Video is available and ready !");
                return true;
            }
            return false;
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Failed to find availability", e);
            return false;
        }
    }

    /**
     * The placement comes from the "screens_mapping_data" entry of the screen, which must have
     * "incent" 1 for a rewarded config and "non_incent" 1 for the others, or else it is "". With
     * no entry the placement is the screen name.
     */
    private String getPlacement(AdConfig adConfig) {
        String placement = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject jsonObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = jsonObject.optString(adConfig.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObj = new JSONObject(mapData);
                    if (mapObj.optInt(adConfig.isRewarded ? "incent" : "non_incent") != 1) {
                        Logger.d(TAG + " Failed.Requesting video of the other kind from StartApp.");
                        // For example, a rewarded config with {"incent":0,"non_incent":1} yields
                        // "" here, skipping the fallback, so fetch fails.
                        return placement;
                    }
                    // For example, a rewarded config with {"incent":1,"network_screen":"bonus"}
                    // gives "bonus". A blank value falls back to the screen name.
                    placement = mapObj.optString("network_screen", "").trim();
                }
            } catch (Exception e) {
                // Malformed JSON counts as no mapping and falls back to the screen name.
                Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
            }
        }
        if (placement.length() == 0) {
            placement = adConfig.screenName;
        }
        return placement;
    }

    /**
     * Later load results no longer reach the callback, and the config is released.
     */
    public void notifyCachingTimeout() {
        // The entry stays. If the load still completes, a later fetch finds it ready.
        isTimedOut = true;
        startAppAdConfig = null;
        Logger.e(TAG + " Time Out In Fetching Video");
    }

    private class StartAppDisplayListener implements AdDisplayListener, VideoListener {
        private final AdConfig adConfig;
        private final String placement;
        private final Callbacks.WithOnlyFailure<String> failureCallback;

        StartAppDisplayListener(AdConfig adConfig, String placement, Callbacks.WithOnlyFailure<String> failureCallback) {
            this.adConfig = adConfig;
            this.placement = placement;
            this.failureCallback = failureCallback;
        }

        @Override
        public void adDisplayed(Ad ad) {
            Logger.d(TAG + " onAdOpened !");
            // Events use the config captured by showAd.
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void adHidden(Ad ad) {
            Logger.d(TAG + " onAdClosed !");
            adMap.remove(placement);
            // Unlike the interstitial close, no completion is reported here. That comes only from
            // onVideoCompleted.
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            // Frees the manager for the next config.
            startAppAdConfig = null;
        }

        @Override
        public void onVideoCompleted() {
            Logger.d(TAG + " onVideoCompleted !");
            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
            // Only a rewarded config is gratified, with the amount 0.0, after the completion
            // event.
            if (adConfig.isRewarded) {
                AdManager.getInstance().adGratified(adConfig, 0.0, adNetworkInfo);
            }
        }

        @Override
        public void adClicked(Ad ad) {
            Logger.d(TAG + " onAdClicked !");
        }

        @Override
        public void adNotDisplayed(Ad ad) {
            Logger.d(TAG + " onAdNotDisplayed ! " + ad.getErrorMessage());
            adMap.remove(placement);
            // A failed display drops the entry and reports to the failure callback given to
            // showAd. requestFailed also releases the claim.
            requestFailed("Ad Not Displayed ! " + ad.getErrorMessage(), failureCallback);
        }
    }
}

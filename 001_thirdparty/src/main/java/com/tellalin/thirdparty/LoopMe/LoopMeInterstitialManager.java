/*
 * Caches and shows LoopMe interstitials for the SDK, with one config holding the manager at a
 * time. fetchAd turns the config into a placement, claims the manager, and either reports an
 * interstitial that is already ready or starts a new load. The listener of that load reports once
 * through the stored callback. showAd and isInterstitialAvailable look up the same placement in
 * adMap. The claim is released on a load failure, a timeout, a close, a failed show or a caught
 * fetch error, and display, completion and close events go to AdManager. isTimedOut lets only one
 * report through for each load.
 */
package com.tellalin.thirdparty.LoopMe;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.loopme.LoopMeInterstitial;
import com.loopme.common.LoopMeError;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Loads LoopMe interstitials with the app key it is given and shows them, for one AdConfig at a
 * time. Loaded interstitials are kept by placement.
 */
public class LoopMeInterstitialManager {

    private static final String TAG = LoopMeInterstitialManager.class.getName();
    /**
     * Source of the custom data used for the placement mapping; it is also passed with every
     * AdManager event.
     */
    private AdNetworkInfo adNetworkInfo;
    /**
     * Cast to Activity on every load. A context that is not an Activity throws into the catch.
     */
    private Context context;
    /**
     * Maps placement to interstitial. An entry is dropped on a load failure, a close or an expiry,
     * or when show finds it not ready.
     */
    private Map<String, LoopMeInterstitial> adMap = new HashMap<>();
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    /**
     * The claim: null means free, otherwise only an equal config is served.
     */
    private AdConfig loopMeAdConfig = null;
    private boolean isTimedOut;

    public LoopMeInterstitialManager(AdNetworkInfo adNetworkInfo, Context context) {
        this.adNetworkInfo = adNetworkInfo;
        this.context = context;
    }

    public void fetchAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback, String appKey) {
        Logger.d(TAG + " cache Interstitial called !");
        try {
            String placement = getPlacement(adConfig);
            if (TextUtils.isEmpty(placement)) {
                callback.onFailure("Ad Caching Failed");
                return;
            }

            if (loopMeAdConfig != null && !adConfig.equals(loopMeAdConfig)) {
                callback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }

            if (loopMeAdConfig == null) {
                loopMeAdConfig = adConfig.clone();
            }

            LoopMeInterstitial interstitial = adMap.get(placement);
            // A ready ad succeeds at once with 0.0. It does not replace the stored callback and
            // does not start another load.
            if (interstitial != null && interstitial.isReady()) {
                callback.onSuccess(0.0);
                return;
            }

            this.callback = callback;
            interstitial = LoopMeInterstitial.getInstance(appKey, (Activity) context);
            // Replaces any entry under this placement that is not ready. The listener keeps this
            // config and placement for later events.
            adMap.put(placement, interstitial);
            interstitial.setListener(new LoopMeAdListener(adConfig, placement));
            interstitial.load();
            isTimedOut = false;
        } catch (Throwable e) {
            // Releases the claim so another config may fetch, and closes the gate for any late
            // result.
            loopMeAdConfig = null;
            isTimedOut = true;
            Logger.printStackTrace(TAG + " Cache Ad failed", e);
            callback.onFailure("Ad Caching Failed");
        }
    }

    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback) {
        Logger.d(TAG + " show Interstitial called !");
        try {
            String placement = getPlacement(adConfig);
            if (TextUtils.isEmpty(placement)) {
                requestFailed("Ad Not Available !", failureCallback);
                return;
            }

            // Same claim rule as fetchAd. This refusal skips requestFailed, so the held config
            // stays claimed.
            if (loopMeAdConfig != null && !adConfig.equals(loopMeAdConfig)) {
                failureCallback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }

            // A show can also claim a free manager.
            if (loopMeAdConfig == null) {
                loopMeAdConfig = adConfig.clone();
            }

            LoopMeInterstitial interstitial = adMap.get(placement);
            if (interstitial != null && interstitial.isReady()) {
                interstitial.show();
            } else {
                Logger.d(TAG + " No Interstitial is currently available !");
                // The stale entry is dropped so the next fetch loads a new one, and requestFailed
                // releases the claim.
                adMap.remove(placement);
                requestFailed("Ad Not Available !", failureCallback);
            }
        } catch (Throwable e) {
            requestFailed("Ad Not Available !", failureCallback);
        }
    }

    private void requestFailed(String reason, Callbacks.WithOnlyFailure<String> failureCallback) {
        // Every failure that passes through here frees the manager for any config.
        loopMeAdConfig = null;
        failureCallback.onFailure(reason);
    }

    public boolean isInterstitialAvailable(AdConfig adConfig) {
        try {
            String placement = getPlacement(adConfig);
            // An empty placement skips the config check. fetchAd never stores under an empty
            // placement, so the lookup then returns false.
            if (!TextUtils.isEmpty(placement) && loopMeAdConfig != null && !adConfig.equals(loopMeAdConfig)) {
                Logger.d(TAG + " Fetch Ad Failed. Wrong AdConfig.");
                return false;
            }
            LoopMeInterstitial interstitial = adMap.get(placement);
            if (interstitial != null && interstitial.isReady()) {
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
                        Logger.d(TAG + " Failed.Requesting interstitial of the other kind from LoopMe.");
                        // Returning here skips the screen-name fallback, so a mapped screen of the
                        // wrong kind yields "" and fetch and show fail.
                        return placement;
                    }
                    placement = mapObj.optString("network_screen", "").trim();
                }
            } catch (Exception e) {
                Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
            }
        }
        // For example, screen "home", not rewarded, with the entry
        // {"non_incent":1,"network_screen":" main "} gives "main". If "network_screen" is blank or
        // missing, the result is "home".
        if (placement.length() == 0) {
            placement = adConfig.screenName;
        }
        return placement;
    }

    /**
     * Later load results no longer reach the callback, and the config is released.
     */
    public void notifyCachingTimeout() {
        // The map entry stays. If that load still completes, a later fetch finds the ad ready and
        // succeeds at once.
        isTimedOut = true;
        loopMeAdConfig = null;
        Logger.e(TAG + " Time Out In Fetching Interstitial");
    }

    private class LoopMeAdListener implements LoopMeInterstitial.Listener {
        private final AdConfig adConfig;
        private final String placement;

        LoopMeAdListener(AdConfig adConfig, String placement) {
            this.adConfig = adConfig;
            this.placement = placement;
        }

        @Override
        public void onLoopMeInterstitialLoadSuccess(LoopMeInterstitial interstitial) {
            Logger.d(TAG + " onAdLoadSucceeded !");
            // The first result after a load start reports; a timeout or an earlier result
            // suppresses it.
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onSuccess(0.0);
            }
        }

        @Override
        public void onLoopMeInterstitialLoadFail(LoopMeInterstitial interstitial, LoopMeError error) {
            Logger.d(TAG + " onAdLoadFailed ! " + error.getMessage());
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onFailure("Ad Load Failed ! " + error.getMessage());
                // A failure also drops the entry and releases the claim, but only while the gate
                // is open. A failure after a timeout leaves both in place.
                adMap.remove(placement);
                loopMeAdConfig = null;
            }
        }

        @Override
        public void onLoopMeInterstitialShow(LoopMeInterstitial interstitial) {
            Logger.d(TAG + " onAdOpened !");
            // Events carry the config captured at fetch time, not the one given to showAd.
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void onLoopMeInterstitialVideoDidReachEnd(LoopMeInterstitial interstitial) {
            Logger.d(TAG + " onVideoCompleted !");
            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
            // A rewarded config is also gratified, with the amount 0.0, after completion.
            if (adConfig.isRewarded) {
                AdManager.getInstance().adGratified(adConfig, 0.0, adNetworkInfo);
            }
        }

        @Override
        public void onLoopMeInterstitialHide(LoopMeInterstitial interstitial) {
            Logger.d(TAG + " onAdClosed !");
            // A close ends the cycle. The entry is dropped and the claim released, so the next
            // fetch loads anew.
            adMap.remove(placement);
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            loopMeAdConfig = null;
        }

        @Override
        public void onLoopMeInterstitialClicked(LoopMeInterstitial interstitial) {
            Logger.d(TAG + " onAdClicked !");
        }

        @Override
        public void onLoopMeInterstitialLeaveApp(LoopMeInterstitial interstitial) {
        }

        @Override
        public void onLoopMeInterstitialExpired(LoopMeInterstitial interstitial) {
            Logger.d(TAG + " onAdExpired !");
            // An expired entry is dropped, so availability turns false and the next fetch reloads.
            // The claim is kept.
            adMap.remove(placement);
        }
    }
}

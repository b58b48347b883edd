/*
 * Preloads AerServ interstitials and shows them later, reporting load results through the callback
 * of the latest fetch. fetchAd resolves a placement, binds the config and creates a preloading
 * interstitial; on PRELOAD_READY its listener stores the interstitial in adMap. showAd shows the
 * stored one, and the listener then forwards impression, reward and dismissal to AdManager.
 * isTimedOut lets only the first of a load result, a load failure or notifyCachingTimeout settle a
 * fetch.
 */
package com.tellalin.thirdparty.AerServ;

import android.content.Context;
import android.text.TextUtils;

import com.aerserv.sdk.AerServConfig;
import com.aerserv.sdk.AerServEvent;
import com.aerserv.sdk.AerServEventListener;
import com.aerserv.sdk.AerServInterstitial;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Wraps AerServ interstitials, rewarded or not, for one AdConfig at a time: aerServAdConfig holds
 * it until a failure, timeout or dismissal clears it. Preloaded ads are kept per placement.
 */
public class AerServInterstitialManager {
    private static final String TAG = AerServInterstitialManager.class.getName();
    /**
     * Value reported on success and at gratification for rewarded configs; the network's reward
     * event carries none into this code.
     */
    private double amount = 0.0D;
    private AdNetworkInfo adNetworkInfo;
    /**
     * Interstitials whose preload finished, by placement; removed on dismissal or when a show
     * throws.
     */
    private Map<String, AerServInterstitial> adMap = new HashMap<>();
    private AdConfig aerServAdConfig = null;
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    private boolean isTimedOut = false;

    public AerServInterstitialManager(AdNetworkInfo adNetworkInfo, double amount) {
        this.adNetworkInfo = adNetworkInfo;
        this.amount = amount;
    }

    /**
     * A placement already in adMap succeeds at once with no new preload. Otherwise the
     * interstitial starts preloading, and nothing is stored until PRELOAD_READY.
     */
    public void fetchAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback, Context context) {
        Logger.i(TAG + " cache Ad called !");
        AerServAdListener adListener = new AerServAdListener(adConfig);
        try {
            String placement = getPlacement(adConfig);
            if (TextUtils.isEmpty(placement)) {
                callback.onFailure("Ad Caching Failed");
                return;
            }

            if (aerServAdConfig != null && !adConfig.equals(aerServAdConfig)) {
                callback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }

            if (aerServAdConfig == null) {
                aerServAdConfig = adConfig.clone();
            }

            if (adMap.get(placement) != null) {
                // Rewarded configs report amount, all others 0.0, the same rule the listener uses.
                callback.onSuccess(adConfig.isRewarded ? amount : 0.0);
                return;
            }
            this.callback = callback;
            adListener.setPlacement(placement);
            // In preload mode the listener waits for PRELOAD_READY before the ad is stored and
            // reported.
            AerServConfig config = new AerServConfig(context, placement).setEventListener(adListener).setPreload(true);
            adListener.setInterstitial(new AerServInterstitial(config));
            // Opened for one report only after the interstitial was created without throwing.
            isTimedOut = false;

        } catch (Throwable e) {
            aerServAdConfig = null;
            Logger.printStackTrace(TAG + " Cache Ad failed ", e);
            isTimedOut = true;
            callback.onFailure("Ad Caching Failed");
        }
    }

    /**
     * Shows the stored interstitial for the resolved placement; display outcomes come from the
     * listener made at fetch time. A missing ad or an exception releases the binding and reports
     * failure, and a config mismatch reports failure but keeps the binding.
     */
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> callback, Context context) {
        Logger.i(TAG + " show Interstitial called !");
        String placement = "";
        try {
            placement = getPlacement(adConfig);
            if (TextUtils.isEmpty(placement)) {
                adMap.remove(placement);
                requestFailed("Ad Not Available !", callback);
                return;
            }
            if (aerServAdConfig != null && !adConfig.equals(aerServAdConfig)) {
                callback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }
            if (aerServAdConfig == null) {
                aerServAdConfig = adConfig.clone();
            }
            AerServInterstitial interstitial = adMap.get(placement);
            if (interstitial != null) {
                interstitial.show();
            } else {
                Logger.i(TAG + " No Ad is currently available!!");
                requestFailed("Ad Not Available !", callback);
            }
        } catch (Throwable e) {
            adMap.remove(placement);
            requestFailed("Ad Not Available !", callback);
        }
    }

    private void requestFailed(String msg, Callbacks.WithOnlyFailure<String> callback) {
        aerServAdConfig = null;
        callback.onFailure(msg);
    }

    /**
     * Only checks: true when adMap holds an interstitial for the placement and the config matches
     * or none is bound. It never binds or releases the config.
     */
    public boolean isInterstitialAvailable(AdConfig adConfig) {
        try {
            String placement = getPlacement(adConfig);
            if (!TextUtils.isEmpty(placement) && aerServAdConfig != null && !adConfig.equals(aerServAdConfig)) {
                Logger.i(TAG + " Fetch Ad Failed. Wrong AdConfig.");
                return false;
            }
            if (adMap.get(placement) != null) {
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
     * Resolves the placement from "screens_mapping_data": the entry's "incent" (rewarded) or
     * "non_incent" (not rewarded) flag must be 1, then the trimmed "network_screen" is used; an
     * entry not enabled for the request gives "". Without a usable entry the screen name is used.
     */
    private String getPlacement(AdConfig adConfig) {
        String placement = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject jsonObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = jsonObject.optString(adConfig.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObj = new JSONObject(mapData);
                    // Example: a rewarded request on entry
                    // {"incent":1,"non_incent":0,"network_screen":"p9"} gives "p9"; the same entry
                    // for a non-rewarded request gives "".
                    if (mapObj.optInt(adConfig.isRewarded ? "incent" : "non_incent") != 1) {
                        Logger.i(TAG + " Failed. Dashboard setting and adconfig request not matching.");
                        return placement;
                    }
                    placement = mapObj.optString("network_screen", "").trim();
                }
            } catch (Exception e) {
                // A parse error leaves the placement empty, so the screen name is used.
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
        isTimedOut = true;
        String reason = " Time Out In Fetching Ad";
        aerServAdConfig = null;
        Logger.e(TAG + reason);
    }

    /**
     * Created per fetch with that fetch's config; placement and interstitial are set only when a
     * preload starts.
     */
    private class AerServAdListener implements AerServEventListener {
        private final AdConfig adConfig;
        private String placement = "";
        private AerServInterstitial interstitial;

        AerServAdListener(AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        void setPlacement(String placement) {
            this.placement = placement;
        }

        void setInterstitial(AerServInterstitial interstitial) {
            this.interstitial = interstitial;
        }

        @Override
        public void onAerServEvent(AerServEvent event, List<Object> args) {
            Logger.i(TAG + " onAerServEvent " + event);
            switch (event) {
                case PRELOAD_READY:
                    // Stored even when the fetch already timed out, so a late preload can still be
                    // shown.
                    adMap.put(placement, interstitial);
                    if (!isTimedOut) {
                        isTimedOut = true;
                        callback.onSuccess(adConfig.isRewarded ? amount : 0.0);
                    }
                    break;
                case AD_FAILED:
                    if (!isTimedOut) {
                        isTimedOut = true;
                        callback.onFailure("Ad Load Failed !");
                        // Unlike success, a reported failure also releases the binding; a failure
                        // after the fetch was settled changes nothing.
                        aerServAdConfig = null;
                    }
                    break;
                case AD_IMPRESSION:
                    AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
                    break;
                case VC_REWARDED:
                    // Gratification uses the configured amount and fires only for rewarded
                    // configs.
                    if (adConfig.isRewarded) {
                        AdManager.getInstance().adGratified(adConfig, amount, adNetworkInfo);
                    }
                    break;
                case AD_DISMISSED:
                    adMap.remove(placement);
                    interstitial.kill();
                    // Every dismissal counts as completed; this listener never reports a skip.
                    AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
                    AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
                    aerServAdConfig = null;
                    break;
                default:
                    break;
            }
        }
    }
}

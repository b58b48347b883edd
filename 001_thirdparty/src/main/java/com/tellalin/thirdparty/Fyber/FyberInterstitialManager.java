/*
 * Requests Fyber interstitials and hands a loaded one to FyberActivity for display. fetchAd
 * resolves the placement, claims the config and starts an InterstitialRequester. Its AdListener
 * stores the returned Intent and reports the first result to the stored callback. A held Intent is
 * the only sign an ad is ready: fetchAd reports it as success at once, checkAdAvailable returns
 * it, and showAd launches FyberActivity. notifyCachingTimeout and the listener share isTimedOut,
 * so each fetch gets one answer.
 */
package com.tellalin.thirdparty.Fyber;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.fyber.ads.AdFormat;
import com.fyber.requesters.InterstitialRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.thirdparty.FyberActivity;

import org.json.JSONObject;

/**
 * Connects one Fyber interstitial placement to the ad manager flow. Only one AdConfig is served
 * at a time, until a failure, a timeout or the end of the show (setIntent(null)) clears it. The ad
 * is shown by FyberActivity, which reports completion, skip and close.
 */
public class FyberInterstitialManager {

    private static final String TAG = FyberInterstitialManager.class.getName();
    private AdNetworkInfo adNetworkInfo;
    /**
     * True once the pending fetch has been answered or given up, so each fetch reports at most once.
     */
    private boolean isTimedOut;
    /**
     * Clone of the config being served; while set, any config not equal to it is refused.
     */
    private AdConfig config;
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    /**
     * Intent delivered for the loaded ad; non-null means an ad is ready. It is read through
     * getIntent and cleared through setIntent(null).
     */
    private Intent intent;

    public FyberInterstitialManager(AdNetworkInfo adNetworkInfo) {
        this.adNetworkInfo = adNetworkInfo;
    }

    // Resolves the network placement from the screen mapping data, falling back to the screen name
    private String getPlacement(AdConfig config) {
        String placement = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject mappingObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = mappingObject.optString(config.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObj = new JSONObject(mapData);
                    // Example: screen "menu" mapped to {"non_incent":1,"network_screen":"p1 "}
                    // gives "p1". Non_incent 0 or missing gives an empty placement. No entry or
                    // unparsable JSON gives "menu".
                    if (mapObj.optInt("non_incent") != 1) {
                        Logger.d(TAG + " Failed.Requesting rewarded interstitial from Fyber.");
                        return placement;
                    }
                    placement = mapObj.optString("network_screen", "").trim();
                }
            } catch (Exception ex) {
                Logger.printStackTrace(TAG + " Invalid Mapping Json", ex);
            }
        }
        if (placement.length() == 0) {
            placement = config.screenName;
        }
        return placement;
    }

    public void fetchAd(AdConfig config, Callbacks.WithSuccessAndFailure<Double, String> callback, Context context) {
        Logger.d(TAG + " cache Interstitial called !");
        try {
            String placement = getPlacement(config);
            // An empty placement only comes from a mapping entry without non_incent 1.
            if (TextUtils.isEmpty(placement)) {
                callback.onFailure("Fetch Ad Failed. Invalid AdConfig");
                return;
            }
            if (this.config != null && !config.equals(this.config)) {
                callback.onFailure("Fetch Interstitial Failed. Wrong AdConfig.");
                return;
            } else if (this.config == null) {
                this.config = config.clone();
            }
            // A held Intent is reported as ready with 0.0, without a new request and without
            // replacing the stored callback.
            if (intent != null) {
                callback.onSuccess(0.0);
                return;
            }
            this.callback = callback;
            // Each request gets a new AdListener, but it reports through the manager's shared
            // callback and isTimedOut fields.
            InterstitialRequester.create(new AdListener()).withPlacementId(placement).request(context);
            // Reset so the listener's first result for this request is delivered.
            isTimedOut = false;
        } catch (Throwable e) {
            // Frees the claim and closes the fetch so no listener result follows this failure.
            this.config = null;
            isTimedOut = true;
            Logger.printStackTrace(TAG + " Cache Ad Failed", e);
            callback.onFailure("Cache Interstitial Failed");
        }
    }

    public void showAd(AdConfig config, Callbacks.WithOnlyFailure<String> failureCallback, Context context) {
        Logger.d(TAG + " Show Interstitial called !");
        try {
            if (TextUtils.isEmpty(getPlacement(config))) {
                requestFailed("Play Ad Failed. Invalid placement.", failureCallback);
                return;
            }
            if (this.config != null && !config.equals(this.config)) {
                failureCallback.onFailure("Fetch Interstitial Failed. Wrong AdConfig.");
                return;
            } else if (this.config == null) {
                this.config = config.clone();
            }
            if (intent != null) {
                // The passed config goes to FyberActivity as the adRequestInfo extra, alongside
                // the network info.
                context.startActivity(new Intent(context, FyberActivity.class)
                        .putExtra("adRequestInfo", config).putExtra("network", adNetworkInfo));
            } else {
                Logger.d(TAG + " No Interstitial is currently available !");
                // Without a held Intent the show fails and the claim is released.
                requestFailed("Show Interstitial failed", failureCallback);
            }
        } catch (Throwable e) {
            requestFailed("Show Interstitial failed", failureCallback);
        }
    }

    /**
     * Failure path for showAd; unlike the listener's requestFailed, it always reports and always
     * clears the claim.
     */
    private void requestFailed(String msg, Callbacks.WithOnlyFailure<String> failureCallback) {
        config = null;
        failureCallback.onFailure(msg);
    }

    public boolean checkAdAvailable(AdConfig config) {
        if (this.config != null && !config.equals(this.config)) {
            return false;
        }
        // Availability is simply whether an Intent is held.
        return intent != null;
    }

    public void notifyCachingTimeout() {
        // Clears the claim so another config can be fetched. A late Intent is still stored by
        // onAdAvailable.
        isTimedOut = true;
        Logger.e(TAG + " Time Out In Fetching Interstitial");
        config = null;
    }

    public Intent getIntent() {
        return intent;
    }

    /**
     * FyberActivity clears the intent when the show ends, which also frees the config.
     */
    public void setIntent(Intent intent) {
        this.intent = intent;
        if (intent == null) {
            config = null;
        }
    }

    private class AdListener implements RequestCallback {

        @Override
        public void onAdAvailable(Intent intent) {
            Logger.d(TAG + " Interstitial Loaded");
            // Kept even after a timeout, so a later fetch or show can still use it.
            FyberInterstitialManager.this.intent = intent;
            // Example: the timeout fires, then onAdAvailable arrives. The Intent is stored but no
            // callback is made, and the next fetchAd reports success at once.
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onSuccess(0.0);
            }
        }

        @Override
        public void onAdNotAvailable(AdFormat adFormat) {
            // No fill and request errors share one report-once path.
            requestFailed("Interstitial not available");
        }

        @Override
        public void onRequestError(RequestError requestError) {
            requestFailed("Interstitial load failed " + requestError.getDescription());
        }

        private void requestFailed(String msg) {
            Logger.d(TAG + " " + msg);
            // After a timeout or an earlier result, the failure is only logged and the claim is
            // left unchanged.
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onFailure(msg);
                config = null;
            }
        }
    }
}

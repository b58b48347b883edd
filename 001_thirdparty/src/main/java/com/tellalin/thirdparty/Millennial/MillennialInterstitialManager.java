/*
 * Fetches and shows Millennial interstitials, keeping loaded ads in adMap per AdConfig. mmAdConfig
 * locks the manager to one config: the first fetchAd or showAd takes it, calls for any other
 * config are refused, and the lock is cleared by a reported load failure, a timeout, a failed
 * start or show, or the ad closing. The success and failure callback and the isTimedOut flag are
 * single fields shared by every AdListener, so the first load outcome after a load starts reaches
 * the latest fetch caller and later outcomes are dropped. AdListener also reports display,
 * completion and closing to AdManager.
 */
package com.tellalin.thirdparty.Millennial;

import android.content.Context;
import android.text.TextUtils;

import com.millennialmedia.InterstitialAd;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;

import java.util.HashMap;
import java.util.Map;

public class MillennialInterstitialManager {
    private static final String TAG = MillennialInterstitialManager.class.getName();
    /**
     * Callback of the latest fetchAd that started a load; a newer load replaces it, so an older
     * load that finishes first reports to the newer caller.
     */
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    private Map<AdConfig, InterstitialAd> adMap;
    /**
     * False while a load is open; set by the first reported outcome, by notifyCachingTimeout or by
     * a fetchAd that throws, after which load outcomes are no longer reported.
     */
    private boolean isTimedOut;
    /**
     * Config the manager is locked to, or null when any config is accepted.
     */
    private AdConfig mmAdConfig;
    private AdNetworkInfo adNetworkInfo;

    public MillennialInterstitialManager(AdNetworkInfo adNetworkInfo) {
        this.adNetworkInfo = adNetworkInfo;
        adMap = new HashMap<>();
    }

    public void fetchAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback, Context context, String id) {
        Logger.i(TAG + " cache Interstitial called !");
        AdListener adListener = new AdListener(adConfig);
        try {
            // A different config is refused while the lock is held, and the lock is left as it is.
            if (mmAdConfig != null && !adConfig.equals(mmAdConfig)) {
                callback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }

            if (mmAdConfig == null)
                mmAdConfig = adConfig.clone();

            // The lock was already taken above and stays held after this failure.
            if (TextUtils.isEmpty(id)){
                callback.onFailure("Ad Caching Failed");
                return;
            }
            InterstitialAd interstitialAd = adMap.get(adConfig);
            // A missing, unready or expired ad starts a new load; a ready one is reported at once
            // with 0.0 and nothing is loaded.
            if (interstitialAd == null || !interstitialAd.isReady() || interstitialAd.hasExpired()) {
                this.callback = callback;
                interstitialAd = InterstitialAd.createInstance(id);
                interstitialAd.setListener(adListener);
                // Reset before load is called so that the listener's first outcome is reported, even
                // one reported during the call.
                isTimedOut = false;
                interstitialAd.load(context,null);
            } else {
                callback.onSuccess(0.0);
            }
        } catch (Throwable e) {
            // A throw while starting clears the lock and marks the fetch settled, so a late
            // listener outcome is not reported.
            mmAdConfig = null;
            isTimedOut = true;
            Logger.printStackTrace(TAG + " Cache Ad Failed", e);
            callback.onFailure("Cache Ad Failed");
        }
    }

    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> callback, Context context, String id) {
        Logger.i(TAG + " Show interstitial called !");
        try {
            // An empty id drops the cached ad and, through requestFailed, clears the lock.
            if (TextUtils.isEmpty(id)){
                adMap.remove(adConfig);
                requestFailed("interstitial Not Available !", callback);
                return;
            }

            // Unlike the other failures in this method, a mismatched config leaves the lock held.
            if (mmAdConfig != null && !adConfig.equals(mmAdConfig)) {
                callback.onFailure("Fetch interstitial Failed. Wrong AdConfig.");
                return;
            }

            if (mmAdConfig == null)
                mmAdConfig = adConfig.clone();
            InterstitialAd interstitialAd = adMap.get(adConfig);
            if (interstitialAd != null && interstitialAd.isReady() && !interstitialAd.hasExpired()) {
                // Nothing is reported to the callback on success; onShown and onClosed report to
                // AdManager.
                interstitialAd.show(context);
            } else {
                Logger.i(TAG + " No interstitial is currently available !");
                // An unready or expired ad is dropped, so the next fetchAd loads a new one.
                adMap.remove(adConfig);
                requestFailed("Show interstitial failed", callback);
            }

        } catch (Throwable e) {
            adMap.remove(adConfig);
            requestFailed("Show interstitial failed", callback);
        }
    }

    /**
     * Clears the lock before failing, so the next call for any config is accepted.
     */
    private void requestFailed(String message, Callbacks.WithOnlyFailure<String> callback) {
        mmAdConfig = null;
        callback.onFailure(message);
    }

    public boolean isInterstitialAvailable(AdConfig adConfig, String id) {
        try {
            // The cache is checked when the id is empty, no lock is held or the config matches the
            // lock. Example: locked on config A, a query for B with a non-empty id returns false
            // without looking at adMap.
            if (TextUtils.isEmpty(id) || mmAdConfig == null || adConfig.equals(mmAdConfig)) {
                InterstitialAd interstitialAd = adMap.get(adConfig);

                if (interstitialAd != null && interstitialAd.isReady() && !interstitialAd.hasExpired()) {
                    Logger.i(TAG + " Interstitial is available and ready !");
                    return true;
                }
                return false;

            } else {
                Logger.i(TAG + " Fetch Interstitial Failed. Wrong AdConfig.");
            }

        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Failed to find availability", e);
        }
        return false;
    }

    public void notifyCachingTimeout() {
        isTimedOut = true;
        String logMessage = " Time Out In Fetching Interstitial";
        Logger.e(TAG + logMessage);
        // Clears the lock, so after a timeout another config can be fetched; a late onLoaded still
        // caches its ad but reports nothing.
        mmAdConfig = null;
    }

    private class AdListener implements InterstitialAd.InterstitialListener {
        private final AdConfig adConfig;

        AdListener(AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        @Override
        public void onLoaded(InterstitialAd interstitialAd) {
            Logger.i(TAG +" Interstitial Loaded !");
            // Stored even after a timeout, so a late load can still be found available and shown.
            adMap.put(adConfig, interstitialAd);
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onSuccess(0.0);
            }
        }

        @Override
        public void onLoadFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus interstitialErrorStatus) {
            Logger.i(TAG +" Interstitial Load Failed "+interstitialErrorStatus.getDescription());
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onFailure(interstitialErrorStatus.getDescription());
                // Cleared only for a reported failure; after a timeout, notifyCachingTimeout has
                // already cleared it.
                mmAdConfig = null;
            }
        }

        @Override
        public void onShown(InterstitialAd interstitialAd) {
            Logger.i(TAG + " Interstitial Displayed !");
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void onShowFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus interstitialErrorStatus) {

        }

        @Override
        public void onClosed(InterstitialAd interstitialAd) {
            Logger.i(TAG + " Interstitial Closed ");
            // adCompleted goes out before adClosed; the ad is then dropped and the lock cleared,
            // so a new fetch must load another ad.
            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            adMap.remove(adConfig);
            mmAdConfig = null;
        }

        @Override
        public void onClicked(InterstitialAd interstitialAd) {

        }

        @Override
        public void onAdLeftApplication(InterstitialAd interstitialAd) {

        }

        @Override
        public void onExpired(InterstitialAd interstitialAd) {

        }
    }
}

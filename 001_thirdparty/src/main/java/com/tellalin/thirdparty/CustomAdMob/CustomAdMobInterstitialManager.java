/*
 * Fetches AdMob interstitials, caches each loaded one in adMap under its ad unit ID, shows it on
 * request, and reports display, completion and close to AdManager. The first fetchAd or showAd
 * takes a config lock, adMobAdConfig, and both then reject other configs. The lock is released by
 * a load failure, a close, a show that finds no ad, a thrown error or notifyCachingTimeout. The
 * shared callback and isTimedOut flag let only the first outcome after a fetch be reported, but a
 * loaded ad is cached even after its fetch is settled. The request is built and sent on the UI
 * thread, so fetchAd needs an Activity context.
 */
package com.tellalin.thirdparty.CustomAdMob;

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

public class CustomAdMobInterstitialManager {

    private final static String TAG = CustomAdMobInterstitialManager.class.getName();
    /**
     * Callback of the latest fetch that started a request; listeners report through it.
     */
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    /**
     * True when the current fetch is settled. It is cleared after the request is handed to the UI
     * thread, and set by the first outcome, a thrown error or notifyCachingTimeout.
     */
    private boolean isTimedOut;
    /**
     * Keyed by unit ID, so configs that resolve to the same ID share one entry.
     */
    private Map<String, InterstitialAd> adMap = new HashMap<>();
    private AdNetworkInfo adNetworkInfo;
    private String testDeviceId = "";

    /**
     * Clone of the config holding the lock; null when the lock is free.
     */
    private AdConfig adMobAdConfig = null;

    public CustomAdMobInterstitialManager(AdNetworkInfo adNetworkInfo, String testDeviceId) {
        this.adNetworkInfo = adNetworkInfo;
        this.testDeviceId = testDeviceId;
    }

    /**
     * One per fetchAd call. The unit ID and ad are set before the request runs, so onAdLoaded
     * caches under the right key.
     */
    private class AdMobAdListener extends AdListener {
        private AdConfig adConfig;
        private String adUnitID = "";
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

        public void onAdFailedToLoad(int errorCode) {
            // Only the first outcome is reported; a failure also frees the config lock.
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onFailure("Ad Load Failed ! " + errorCode);
                adMobAdConfig = null;
            }

        }

        public void onAdLoaded() {
            Logger.d(TAG + " onAdLoadSucceeded !");
            // Cached before the flag check, so an ad that loads after a timeout can still be shown
            // later by showAd.
            adMap.put(adUnitID, interstitialAd);
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onSuccess(0.0);
            }
        }

        public void onAdLeftApplication() {
        }

        public void onAdOpened() {
            Logger.d(TAG + " onAdOpened !");
            // Opening is reported to AdManager as a display for this listener's config.
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);

        }

        public void onAdClosed() {
            Logger.d(TAG + " onAdClosed !");
            // The shown ad is uncached so the next fetch requests a new one. Completion is
            // reported before close, and the lock is freed last.
            adMap.remove(adUnitID);

            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            adMobAdConfig = null;
        }

    }

    /**
     * Resolves the unit ID, checks the config lock, and answers at once from a loaded cached ad.
     * Otherwise it creates a new ad and requests it on the UI thread.
     */
    public void fetchAd(final AdConfig adConfig, final Callbacks.WithSuccessAndFailure<Double, String> callback, Context context) {
        Logger.d(TAG + " cache Ad called !");
        final AdMobAdListener adMobAdListener = new AdMobAdListener(adConfig);
        try {
            String adUnitId = getAdUnitId(adConfig);
            if (TextUtils.isEmpty(adUnitId)) {
                callback.onFailure("Ad Caching Failed");
                return;
            }

            // For example, after fetchAd with config A, a fetch with config B fails at once until
            // A's ad fails or closes. Another fetch with A passes, as judged by AdConfig.equals.
            if (adMobAdConfig != null && !adConfig.equals(adMobAdConfig)) {
                callback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            } else if (adMobAdConfig == null) {
                adMobAdConfig = adConfig.clone();
            }

            InterstitialAd interstitial = adMap.get(getAdUnitId(adConfig));
            // A loaded cached ad reports success with 0.0, without a new request and without
            // replacing the shared callback.
            if (interstitial != null && interstitial.isLoaded()) {
                callback.onSuccess(0.0);
                return;
            }

            // assigning variable
            CustomAdMobInterstitialManager.this.callback = callback;

            // The ad is created on the calling thread. The cast below throws for a non-Activity
            // context, and the catch reports that.
            final InterstitialAd interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(adUnitId);
            adMobAdListener.setAdUnitID(adUnitId);
            adMobAdListener.setInterstitialAd(interstitialAd);

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // runOnUiThread runs this at once when already on the UI thread; otherwise it
                    // is posted.
                    AdRequest.Builder builder = new AdRequest.Builder();

                    if (testDeviceId != null && testDeviceId.length() > 0) {
                        List<String> strings = Arrays.asList(testDeviceId.split(","));
                        for (String id : strings) {
                            Logger.d(TAG + " Test Device Id for AdMob: " + id);
                            builder.addTestDevice(id);
                        }
                        AdRequest adRequest = builder.build();
                        interstitialAd.loadAd(adRequest);
                    } else {
                        interstitialAd.loadAd(new AdRequest.Builder().build());
                    }
                    interstitialAd.setAdListener(adMobAdListener);
                }
            });
            // Reopens reporting for this fetch. It is set on the calling thread, so it may take
            // effect before the posted request runs.
            isTimedOut = false;
        } catch (Throwable t) {
            // Frees the lock and settles the fetch before reporting the error.
            adMobAdConfig = null;
            isTimedOut = true;
            Logger.printStackTrace(TAG + " Cache Ad Failed", t);
            callback.onFailure("Ad Caching Failed");
        }
    }

    /**
     * The ad stays cached until onAdClosed. A show for the wrong config fails without freeing the
     * lock. A missing unit ID, an ad that is not loaded or a thrown error goes through
     * requestFailed, which frees it.
     */
    public void showAd(final AdConfig adConfig, final Callbacks.WithOnlyFailure<String> failureCallback) {
        Logger.d(TAG + " show Interstitial called!!");
        String adUnitId = "";
        try {
            adUnitId = getAdUnitId(adConfig);
            if (TextUtils.isEmpty(adUnitId)) {
                adMap.remove(adUnitId);
                requestFailed("Ad Not Available !", failureCallback);
                return;
            }

            if (adMobAdConfig != null && !adConfig.equals(adMobAdConfig)) {
                failureCallback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            } else if (adMobAdConfig == null) {
                adMobAdConfig = adConfig.clone();
            }

            InterstitialAd interstitial = adMap.get(adUnitId);
            if (interstitial != null && interstitial.isLoaded()) {
                interstitial.show();
            } else {
                Logger.d(TAG + " No Ad is currently available !");
                adMap.remove(adUnitId);
                requestFailed("Ad Not Available !", failureCallback);
            }
        } catch (Throwable t) {
            // adUnitId is still empty here if the throw came before the ID was resolved.
            adMap.remove(adUnitId);
            requestFailed("Ad Not Available !", failureCallback);
        }
    }

    /**
     * Freeing the lock first lets the next fetch or show take it with any config.
     */
    private void requestFailed(String msg, Callbacks.WithOnlyFailure<String> failureCallback) {
        adMobAdConfig = null;
        failureCallback.onFailure(msg);
    }

    /**
     * Takes no lock. The lock check applies only to a non-empty ID, and an error yields false.
     */
    public boolean isInterstitialAvailable(AdConfig adConfig) {
        try {
            String adUnitId = getAdUnitId(adConfig);
            if (!TextUtils.isEmpty(adUnitId) && adMobAdConfig != null && !adConfig.equals(adMobAdConfig)) {
                Logger.d(TAG + " Fetch Ad Failed. Wrong AdConfig.");
                return false;
            }

            InterstitialAd interstitial = adMap.get(getAdUnitId(adConfig));
            if (interstitial != null && interstitial.isLoaded()) {
                Logger.d(TAG + " ad is available and ready !!");
                return true;
            }
            return false;
        } catch (Throwable t) {
            Logger.printStackTrace(TAG + " Failed to find availability", t);
            return false;
        }
    }

    /**
     * For example, a mapping entry with non_incent 1 and network_screen "  unit  " gives "unit".
     * An entry with non_incent 0 gives an empty ID, which fetchAd and showAd treat as failure. An
     * entry with no network_screen falls back to the screen name.
     */
    private String getAdUnitId(AdConfig adConfig) {
        String adUnitId = "";
        if (adNetworkInfo.getCustomData().containsKey("extra_param")) {
            String extraParam = adNetworkInfo.getCustomData().get("extra_param");
            if (!TextUtils.isEmpty(extraParam)) {
                try {
                    JSONObject jsonObject = new JSONObject(extraParam);
                    String mappingJsonString = jsonObject.optString("screens_mapping_data");
                    JSONObject mappingObjects = new JSONObject(mappingJsonString);
                    String mappingData = mappingObjects.optString(adConfig.screenName);
                    if (!TextUtils.isEmpty(mappingData)) {
                        JSONObject objects = new JSONObject(mappingData);
                        int non_incent = objects.optInt("non_incent");
                        if (non_incent == 1) {
                            adUnitId = objects.optString("network_screen", "").trim();
                        } else {
                            Logger.d(TAG + " Failed.Requesting rewarded interstitial from admob.");
                            return adUnitId;
                        }
                    }
                } catch (Exception e) {
                    Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
                }
            }
        }
        if (adUnitId.length() == 0) {
            adUnitId = adConfig.screenName;
        }
        return adUnitId;
    }

    public void notifyCachingTimeout() {
        // Unlike the banner timeout, this also frees the config lock, so a different config can be
        // fetched next.
        isTimedOut = true;
        String message = " Time Out In Fetching Ad";
        adMobAdConfig = null;
        Logger.e(TAG + message);
    }
}

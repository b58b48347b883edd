/*
 * Fetches AdMob rewarded videos, keeps loaded ones in a map keyed by ad unit id, and shows them on
 * request, reporting the video's events to AdManager. fetchAd resolves the ad unit id from the
 * network's extra_param mapping and claims the manager for one AdConfig. It then starts a load
 * whose result reaches the stored callback through AdMobVideoAdListener, unless
 * notifyCachingTimeout or an earlier result got there first. showAd and isVideoAvailable reuse the
 * same id lookup and config guard. A show ends in onRewardedVideoAdClosed, which drops the cached
 * ad and frees the manager for another config.
 */
package com.tellalin.thirdparty.CustomAdMob;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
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

/**
 * Loads and shows AdMob rewarded videos for one AdConfig at a time. Loaded ads are cached by ad unit
 * id.
 */
public class CustomAdMobVideoAdManager {

    private static final String TAG = CustomAdMobVideoAdManager.class.getName();
    private AdNetworkInfo adNetworkInfo;
    /**
     * Loaded ads keyed by ad unit id; entries are added only by onRewardedVideoAdLoaded and
     * removed after a close or a failed show.
     */
    private Map<String, RewardedVideoAd> adMap = new HashMap<>();
    /**
     * Comma separated list of test device ids; null or empty adds none.
     */
    private String testDeviceId = "";
    /**
     * Callback of the most recent fetchAd that started a load; the listener reports to it, so a
     * newer fetch replaces the receiver of an older pending result.
     */
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    /**
     * Clone of the AdConfig that currently holds this manager; while set, fetchAd, showAd and
     * isVideoAvailable refuse any other config. null means the manager is free.
     */
    private AdConfig adMobAdConfig = null;
    /**
     * Works as an already-reported flag: the first of load success, load failure or timeout sets
     * it, and later results are not passed to callback. fetchAd clears it once a load is started.
     */
    private boolean isTimedOut;
    /**
     * Reset just before each show and set by onRewarded; read when the video closes.
     */
    private boolean isRewarded;

    public CustomAdMobVideoAdManager(AdNetworkInfo adNetworkInfo, String testDeviceId) {
        this.adNetworkInfo = adNetworkInfo;
        this.testDeviceId = testDeviceId;
    }

    public void fetchAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String>
            callback, Context context) {

        Logger.d(TAG + " cache Ad called !");
        // The listener keeps the caller's adConfig, which is what it later sends to AdManager for
        // display, reward and close events.
        final AdMobVideoAdListener listener = new AdMobVideoAdListener(adConfig);
        try {

            final String adUnitId = getAdUnitId(adConfig);
            // An empty id happens, for example, when the mapping entry has incent other than 1; no
            // load is attempted.
            if (TextUtils.isEmpty(adUnitId)) {
                callback.onFailure("Ad Caching Failed");
                return;
            }

            // Only one config may use the manager at a time; a different config fails until the
            // holder is released by a failure, timeout or close.
            if (adMobAdConfig != null && !adConfig.equals(adMobAdConfig)) {
                callback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }

            // The first caller claims the manager, and later calls are compared with this clone
            // through equals.
            if (adMobAdConfig == null) {
                adMobAdConfig = adConfig.clone();
            }

            RewardedVideoAd ad = adMap.get(adUnitId);
            // A ready cached ad answers at once with 0.0 and leaves callback and isTimedOut
            // untouched.
            if (ad != null && ad.isLoaded()) {
                callback.onSuccess(0.0);
                return;
            }

            // Stored only when a real load starts, so the listener's result goes to this caller.
            this.callback = callback;

            // context must be an Activity, since the load is posted with runOnUiThread; any other
            // context throws ClassCastException, which the catch turns into a failure.
            final RewardedVideoAd rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
            listener.setAdUnitID(adUnitId);
            listener.setRewardedVideoAd(rewardedVideoAd);

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AdRequest.Builder requestBuilder = new AdRequest.Builder();
                    // For example "devA,devB" registers devA and devB; spaces around the commas
                    // stay part of the ids.
                    if (testDeviceId != null && testDeviceId.length() > 0) {
                        List<String> testDeviceIdList = Arrays.asList(testDeviceId.split(","));
                        for (String deviceId : testDeviceIdList) {
                            Logger.d(TAG + " Test Device Id for AdMob: " + deviceId);
                            requestBuilder.addTestDevice(deviceId);
                        }
                    }
                    // The listener is attached before loadAd so the load's result has a receiver.
                    rewardedVideoAd.setRewardedVideoAdListener(listener);
                    rewardedVideoAd.loadAd(adUnitId, requestBuilder.build());
                }
            });
            // Re-arms reporting for this load; notifyCachingTimeout or the first load result sets
            // it again.
            isTimedOut = false;

        } catch (Throwable e) {
            // Any exception releases the config and marks the attempt as reported before the
            // caller is told.
            adMobAdConfig = null;
            isTimedOut = true;
            Logger.printStackTrace(TAG + " Cache Ad failed", e);
            callback.onFailure("Ad Caching Failed");
        }
    }

    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback) {

        Logger.d(TAG + " show Video called !");

        // Declared outside the try so the catch can remove the same key.
        String adUnitId = "";
        try {

            adUnitId = getAdUnitId(adConfig);
            if (TextUtils.isEmpty(adUnitId)) {
                adMap.remove(adUnitId);
                requestFailed("Ad Not Available !", failureCallback);
                return;
            }

            // A foreign config fails without releasing the holder, unlike the failure paths that
            // go through requestFailed.
            if (adMobAdConfig != null && !adConfig.equals(adMobAdConfig)) {
                failureCallback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }

            if (adMobAdConfig == null) {
                adMobAdConfig = adConfig.clone();
            }

            RewardedVideoAd rewardedVideoAd = adMap.get(adUnitId);
            // No success is reported here; the outcome arrives as opened, rewarded and closed
            // events sent to AdManager.
            if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
                isRewarded = false;
                rewardedVideoAd.show();
            } else {
                Logger.d(TAG + " No Ad is currently available !");
                adMap.remove(adUnitId);
                requestFailed("Ad Not Available !", failureCallback);
            }
        } catch (Throwable e) {
            adMap.remove(adUnitId);
            requestFailed("Ad Not Available !", failureCallback);
        }
    }

    /**
     * Every failure through here releases the held config so another config can fetch.
     */
    private void requestFailed(String reason, Callbacks.WithOnlyFailure<String> failureCallback) {
        adMobAdConfig = null;
        failureCallback.onFailure(reason);
    }

    public boolean isVideoAvailable(AdConfig adConfig) {
        try {
            String adUnitId = getAdUnitId(adConfig);

            // The config guard applies only when an id was found, and unlike fetchAd and showAd
            // this check never claims or releases the config.
            if (!TextUtils.isEmpty(adUnitId) && adMobAdConfig != null && !adConfig.equals
                    (adMobAdConfig)) {
                Logger.d(TAG + " Fetch Ad Failed. Wrong AdConfig.");
                return false;
            }

            RewardedVideoAd rewardedVideoAd = adMap.get(adUnitId);
            if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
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
     * Like the interstitial lookup (screens_mapping_data inside extra_param), but the mapping entry
     * must have "incent" set to 1.
     */
    private String getAdUnitId(AdConfig adConfig) {
        // Example: extra_param {"screens_mapping_data": {"home": {"incent": 1, "network_screen": "
        // unitA "}}} with screenName home gives unitA. With incent 0 the result is empty, while a
        // missing home entry or unparsable JSON falls back to "home".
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
                        int incent = objects.optInt("incent");
                        if (incent == 1) {
                            adUnitId = objects.optString("network_screen", "").trim();
                        } else {
                            Logger.d(TAG + " Failed.Requesting non rewarded video from admob.");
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
        // Only marks the pending load as reported and releases the config; the load keeps running,
        // and a late success is still cached.
        isTimedOut = true;
        String reason = " Time Out In Fetching Ad";
        adMobAdConfig = null;
        Logger.e(TAG + reason);
    }

    private class AdMobVideoAdListener implements RewardedVideoAdListener {

        /**
         * Set by fetchAd before the load starts; they tell onRewardedVideoAdLoaded which key and
         * ad to cache.
         */
        private String adUnitID = "";
        private AdConfig adConfig;
        private RewardedVideoAd rewardedVideoAd = null;

        void setAdUnitID(String adUnitID) {
            this.adUnitID = adUnitID;
        }

        void setRewardedVideoAd(RewardedVideoAd rewardedVideoAd) {
            this.rewardedVideoAd = rewardedVideoAd;
        }

        AdMobVideoAdListener(AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            // Reports only if nothing was reported yet, then releases the config so another config
            // can fetch.
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onFailure("Ad Load Failed ! " + errorCode);
                adMobAdConfig = null;
            }
        }

        @Override
        public void onRewardedVideoAdLoaded() {
            Logger.d(TAG + " onAdLoadSucceeded !");
            // Cached even after a timeout, so a late load can still be shown by a later showAd or
            // counted by isVideoAvailable.
            adMap.put(adUnitID, rewardedVideoAd);
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onSuccess(0.0);
            }
        }

        @Override
        public void onRewardedVideoAdOpened() {
            Logger.d(TAG + " onAdOpened !");
            // Events from here on go straight to AdManager with this listener's config, not
            // through callback.
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void onRewardedVideoStarted() {
            Logger.d(TAG + " onRewardedVideoStarted !");
        }

        @Override
        public void onRewarded(RewardItem reward) {
            Logger.d(TAG + " onRewarded ! Reward amount: " + reward.getAmount());
            isRewarded = true;
            // The reward amount is passed on as AdMob reported it.
            AdManager.getInstance().adGratified(adConfig, reward.getAmount(), adNetworkInfo);
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {

        }

        @Override
        public void onRewardedVideoAdClosed() {
            Logger.d(TAG + " onAdClosed !");
            // Completed only when the reward came; a video closed early counts as skipped.
            adMap.remove(adUnitID);
            if (isRewarded) {
                AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
            } else {
                AdManager.getInstance().adSkipped(adConfig, adNetworkInfo);
            }
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            // Releasing here lets any config fetch next; the cached ad was already removed, so the
            // next show needs a new load.
            adMobAdConfig = null;
        }
    }
}

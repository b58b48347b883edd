/*
 * Adapts the Unity Ads SDK to the AdNetwork interface so that AdManager can cache and show video
 * ads through it. initNetwork reads a game id and an optional reward amount from the network's
 * custom data, then initializes UnityAds once per process with a single listener. cacheAd,
 * isAdCached and showAd resolve a placement id through getPlacementId and check UnityAds
 * readiness. unityAdConfig holds the one config the adapter is serving: it is set on the first
 * cache or show, any other config is rejected while it is set, and it is cleared on failure or
 * when the listener reports a finish. Banner requests always fail.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.properties.SdkProperties;

import org.json.JSONObject;

@Keep
public class Unity3DAdNetwork implements AdNetwork {

    private static final String TAG = Unity3DAdNetwork.class.getName();
    private static final String GAME_ID = "gameId";
    private static final String REWARD_AMOUNT = "rewardAmount";

    private AdConfig unityAdConfig;
    private Activity activity;
    /**
     * Stays 0 when the custom data has no reward amount; getAdVC reports it and the listener
     * passes it to adGratified.
     */
    private double rewardValue = 0;
    private UnityListener listener;
    private AdNetworkInfo adNetworkInfo;

    @Override
    public void initNetwork(Context context, AdNetworkInfo adNetworkInfo) {
        // The class lock makes concurrent init calls from any instance run one at a time, so the
        // isInitialized check and the initialize call cannot interleave.
        synchronized (Unity3DAdNetwork.class) {
            Logger.i(TAG + " Minimum Required Unity-Ads Version is 2.0, found: " + UnityAds.getVersion());
            // When UnityAds is already initialized, this instance returns here without storing the
            // activity, network info or listener.
            if (UnityAds.isInitialized()) {
                Logger.i(TAG + " Network already initialized !");
                return;
            }
            // UnityAds.show needs an Activity, so a non-Activity context only logs an error and
            // nothing is initialized.
            if (!(context instanceof Activity)) {
                Logger.e(TAG + " Init Configurations Error. Needs Activity context");
            } else if (sdkEnabled()) {
                activity = (Activity) context;
                this.adNetworkInfo = adNetworkInfo;

                try {
                    // Without a gameId entry, the exception thrown here is caught below and only
                    // logged, leaving UnityAds uninitialized.
                    if (!extrasAreValid())
                        throw new Exception("Unity3DAdNetwork Init Configurations Error!");

                    String gameId = this.adNetworkInfo.getCustomData().get(GAME_ID);
                    // A non-numeric value makes parseDouble throw, which the catch below logs; "5"
                    // gives a reward of 5.0.
                    if (this.adNetworkInfo.getCustomData().containsKey(REWARD_AMOUNT))
                        this.rewardValue = Double.parseDouble(this.adNetworkInfo.getCustomData().get(REWARD_AMOUNT));

                    Logger.i(TAG + " Received data from server are GameId: " + gameId + ", RewardAmount:" + rewardValue);
                    // Test mode and debug mode both follow the same TellalinAds debugging flag.
                    boolean testMode = TellalinAds.Debugging.isEnabled();
                    boolean debugMode = TellalinAds.Debugging.isEnabled();

                    UnityAds.setDebugMode(debugMode);
                    // The same listener is passed to initialize and to setListener, so all events
                    // reach one object.
                    listener = new UnityListener();
                    UnityAds.initialize(activity, gameId, listener, testMode);
                    UnityAds.setListener(listener);

                } catch (Throwable t) {
                    Logger.printStackTrace(TAG + " Init Configurations Error or SDK Error!", t);
                }
            }
        }
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    @Override
    public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        try {
            Logger.i(TAG + " Cache Ad called !");
            // A different config is refused while another is held; the equality check comes from
            // AdConfig.equals.
            if (unityAdConfig != null && !unityAdConfig.equals(adConfig)) {
                callbacks.onFailure("Cache Ad Failed !");
            } else {
                // The first request claims the adapter by storing a clone of its config.
                if (unityAdConfig == null)
                    unityAdConfig = adConfig.clone();

                String placementId = getPlacementId(adConfig);
                // Success reports a value of 0; if the ad is not ready, the claim is released so
                // another config can try.
                if (SdkProperties.isInitialized() && UnityAds.isReady(placementId)) {
                    callbacks.onSuccess(0D);
                } else {
                    callbacks.onFailure("Ad Caching Failed");
                    unityAdConfig = null;
                }
            }
        } catch (Throwable t) {
            Logger.printStackTrace(TAG + " Cache Ad failed ", t);
            unityAdConfig = null;
            callbacks.onFailure("Ad Caching Failed");
        }
    }

    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failure) {
        try {
            Logger.i(TAG + " Play Ad called !");
            // Uses the same guard as cacheAd, but failures go through requestFailed, which also
            // releases the claim.
            if (unityAdConfig != null && !unityAdConfig.equals(adConfig)) {
                requestFailed("Invalid AdConfig", failure);
            } else {
                if (unityAdConfig == null)
                    unityAdConfig = adConfig.clone();

                String placementId = getPlacementId(adConfig);
                if (UnityAds.isReady(placementId)) {
                    // The listener receives the claimed config before playback, so start and
                    // finish events are reported against it.
                    listener.setConfig(this.unityAdConfig);
                    UnityAds.show(activity, placementId);
                } else {
                    Logger.i(TAG + " No Rewarded Ad is currently available !");
                    requestFailed("Ad Not Available !", failure);
                }
            }
        } catch (Throwable t) {
            Logger.printStackTrace(TAG + " Play Ad Failed", t);
            requestFailed("Play Ad Failed !", failure);
        }
    }

    @Override
    public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
    }

    @Override
    public void adClosed(AdConfig adConfig) {
    }

    @Override
    public boolean isAdCached(AdConfig adConfig) {
        try {
            // Unlike cacheAd and showAd, this check never claims the config; it only reports
            // whether the placement is ready.
            if (unityAdConfig != null && !unityAdConfig.equals(adConfig)) {
                return false;
            }

            String placementId = getPlacementId(adConfig);
            return UnityAds.isReady(placementId);
        } catch (Throwable t) {
            Logger.printStackTrace(TAG + " Failed to find availability", t);
            return false;
        }
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        callbacks.onFailure("Invalid Network !");
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        // Non-rewarded configs are worth 0 whatever rewardValue holds.
        if (adConfig.isRewarded)
            return rewardValue;
        else
            return 0;
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        // Only VIDEO configs are accepted; any other format is refused.
        return AdFormat.VIDEO == adConfig.adFormat;
    }

    @Override
    public boolean isInitialised() {
        return UnityAds.isInitialized();
    }

    @Override
    public boolean isTellalinNetwork() {
        return false;
    }

    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean isCachingRequired) {
        return true;
    }

    @Override
    public void onBackPressed() {
    }

    private boolean sdkEnabled() {
        try {
            // Class.forName throws when the Unity SDK is not on the classpath, so init logs and
            // skips the SDK calls.
            Class.forName("com.unity3d.ads.UnityAds");
        } catch (Throwable ignore) {
            Logger.e(TAG + " SDK not found");
            return false;
        }

        return true;
    }

    private boolean extrasAreValid() {
        return adNetworkInfo != null
                && adNetworkInfo.getCustomData() != null
                && adNetworkInfo.getCustomData().containsKey(GAME_ID);
    }

    private class UnityListener implements IUnityAdsListener {

        private AdConfig config;

        public void setConfig(AdConfig config) {
            this.config = config;
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityError, String message) {
            Logger.i(TAG + unityError.name() + ": " + message);
        }

        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
            Logger.i(TAG + " Ad Finished, state is: " + finishState.name());
            // Clearing the claim on every finish state lets the next config be cached or shown.
            unityAdConfig = null;
            // Check the finish state if the video was completely consumed
            if (finishState == UnityAds.FinishState.SKIPPED || finishState == UnityAds.FinishState.ERROR)
                AdManager.getInstance().adSkipped(config, adNetworkInfo);
            else {
                // Any state other than SKIPPED or ERROR counts as completion, so completed, then
                // closed, then gratified for rewarded configs with rewardValue; the skipped path
                // reports adSkipped without adClosed.
                AdManager.getInstance().adCompleted(config, adNetworkInfo);
                AdManager.getInstance().adClosed(config, adNetworkInfo);
                if (config.isRewarded)
                    AdManager.getInstance().adGratified(config, rewardValue, adNetworkInfo);
            }
        }

        @Override
        public void onUnityAdsReady(String placementId) {
            Logger.i(TAG + " Ad is Ready for placement id: " + placementId);

        }

        @Override
        public void onUnityAdsStart(String placementId) {
            Logger.i(TAG + " Ad is Ready for placement id: " + placementId);
            // AdManager is told the ad was displayed when playback starts, not when it becomes
            // ready.
            AdManager.getInstance().adDisplayed(config, adNetworkInfo);

        }
    }

    /**
     * Maps the config's screen name to a Unity placement id, using the dashboard mapping when it
     * matches the config's rewarded flag and the screen name itself otherwise.
     */
    private String getPlacementId(AdConfig adConfig) {
        String placementId = "";

        // screens_mapping_data is a JSON object keyed by screen name whose values are JSON strings
        // holding incent and network_screen.
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {

            try {
                JSONObject mappingObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));

                // optString gives an empty string for an unmapped screen, which skips to the
                // screen-name fallback.
                String mapData = mappingObject.optString(adConfig.screenName);

                if (!TextUtils.isEmpty(mapData)) {

                    JSONObject mapObj = new JSONObject(mapData);

                    // optInt yields 0 when incent is missing, so such an entry counts as
                    // non-rewarded.
                    int isIncent = mapObj.optInt("incent");

                    if (adConfig.isRewarded) {
                        // A rewarded config with {"incent":1,"network_screen":" vid1 "} gets
                        // "vid1"; with incent 0 it returns the empty id at once and skips the
                        // screen-name fallback.
                        if (isIncent == 1) {
                            placementId = mapObj.optString("network_screen", "").trim();

                        } else {
                            Logger.e(TAG + " Failed. Dashboard setting and adconfig request not matching.");
                            return placementId;
                        }
                    } else {
                        // A non-rewarded config needs incent 0; any other value returns the empty
                        // id directly.
                        if (isIncent == 0) {
                            placementId = mapObj.optString("network_screen", "").trim();

                        } else {
                            Logger.e(TAG + " Failed. Dashboard setting and adconfig request not matching.");
                            return placementId;
                        }
                    }

                }

            } catch (Exception e) {
                // Malformed mapping JSON is logged, and the screen name is used instead.
                Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
            }

        }

        // Used when no mapping matched the screen or network_screen was blank after trimming.
        if (placementId.length() == 0)
            placementId = adConfig.screenName;

        return placementId;
    }

    /**
     * The claim is released before the failure callback runs, so a callback that retries with
     * another config is not refused.
     */
    private void requestFailed(String error, Callbacks.WithOnlyFailure<String> failure) {
        unityAdConfig = null;
        failure.onFailure(error);
    }

}

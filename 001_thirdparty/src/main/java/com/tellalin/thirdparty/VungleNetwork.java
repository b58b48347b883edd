/*
 * Connects the Vungle publisher SDK to this SDK's AdNetwork contract, for video ads only.
 * initNetwork needs an Activity context and an "appId" entry, registers for lifecycle events of
 * that activity's class, and starts the Vungle SDK on the UI thread with the placements listed in
 * a JSON screen mapping. cacheAd, isAdCached and showAd each turn a screen name into a placement
 * through getPlacement and share vungleAdConfig, which binds one AdConfig at a time and is
 * released on failure, timeout or the end of an ad. Load results and playback events arrive on
 * VungleListener, which answers the stored caching callbacks or reports to AdManager. initNetwork
 * must run first, because getPlacement reads adNetworkInfo and showAd uses the listener that is
 * created only when the SDK reports a successful init.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VungleInitListener;
import com.vungle.publisher.VunglePub;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Vungle Network Class. Integration and implements {@link AdNetwork} and {@link Application.ActivityLifecycleCallbacks}
 */
@RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
@Keep
public class VungleNetwork implements AdNetwork, Application.ActivityLifecycleCallbacks {

    private static final String TAG = VungleNetwork.class.getName();
    /**
     * Set false when a load starts, and set true both by notifyCachingTimeout and by the first
     * matching availability update; while true, availability updates are ignored.
     */
    private boolean isTimedOut;
    /**
     * Class name of the activity passed to initNetwork; the lifecycle callbacks act only for
     * activities of this class.
     */
    private String targetClassname = null;

    private AdNetworkInfo adNetworkInfo;
    /**
     * Becomes true only in the SDK's init success callback, so it stays false while init is still
     * pending or after it fails.
     */
    private boolean isInitialized = false;
    private final VunglePub vunglePub = VunglePub.getInstance();
    private VungleListener vungleListener;
    /**
     * Clone of the AdConfig currently bound to this network; while it is non-null, requests with a
     * config that is not equal to it are refused. It is cleared by requestFailed,
     * notifyCachingTimeout, onAdEnd, onUnableToPlayAd and a failed availability update.
     */
    private AdConfig vungleAdConfig;

    /**
     * Callbacks and placement of the load in flight; onAdAvailabilityUpdate answers these
     * callbacks only for an update about this placement.
     */
    private Callbacks.WithSuccessAndFailure<Double, String> cachingCallbacks;
    private String cachingPlacementId;

    /**
     * Called when initializing Network.
     *
     * @param context       context of implementing activity.
     * @param adNetworkInfo Ad Network information.
     */
    public void initNetwork(final Context context, AdNetworkInfo adNetworkInfo) {
        Logger.i(TAG + " Init network called !");
        // The lock covers only the checks and the scheduling below; isInitialized is set later on
        // the UI thread, after the lock is released.
        synchronized (VungleNetwork.class) {
            if (isInitialized) {
                Logger.i(TAG + " Network already initialized!!");
                return;
            }

            // An Activity is required for getApplication, the class name and runOnUiThread below.
            if (!(context instanceof Activity)) {
                Logger.e(TAG + " Init Configurations Error. Needs Activity context");
                return;
            }

            // Without the Vungle classes on the classpath the method returns here and the network
            // stays uninitialized.
            if (!sdkEnabled()) {
                return;
            }

            this.adNetworkInfo = adNetworkInfo;

            // Lifecycle callbacks are registered before the appId is checked, so they stay
            // registered even when the check below returns early.
            this.targetClassname = ((Activity) context).getClass().getName();
            ((Activity) context).getApplication().registerActivityLifecycleCallbacks(this);

            String appId;
            if(adNetworkInfo != null && adNetworkInfo.getCustomData() != null
                    && adNetworkInfo.getCustomData().containsKey("appId")) {
                appId = adNetworkInfo.getCustomData().get("appId");
            }
            else {
                Logger.e(TAG + " Init Configurations Error !");
                return;
            }

            //should be the main thread
            ((Activity) context).runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Placements are read from the screen mapping here and handed to
                                // the SDK at init time.
                                vunglePub.init(
                                        context,
                                        appId,
                                        getPlacements(),
                                        new VungleInitListener() {
                                            @Override
                                            public void onSuccess() {
                                                isInitialized = true;
                                                // The event listener is created and attached only
                                                // once init succeeds; until then vungleListener is
                                                // null.
                                                vungleListener = new VungleListener();
                                                vunglePub.addEventListeners(vungleListener);
                                                Logger.i(TAG + " onSuccess Network initialized !");
                                            }

                                            @Override
                                            public void onFailure(Throwable e) {
                                                isInitialized = false;
                                                Logger.printStackTrace(TAG + " onFailure", e);
                                            }
                                        }
                                );
                                // Logged as soon as init returns, before the SDK has reported
                                // success or failure.
                                Logger.i(TAG + " Network initialized !");

                            } catch (Throwable e) {
                                Logger.printStackTrace(TAG + "  SDK Init error or SDK error", e);
                            }
                        }
                    }
            );
        }
    }

    /**
     * @return the ad network info set at initialisation.
     */
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    private boolean sdkEnabled() {
        // Catching Throwable covers both missing classes and linkage errors, which are reported as
        // an absent SDK.
        try {
            Class.forName("com.vungle.publisher.AdConfig");
            Class.forName("com.vungle.publisher.VunglePub");
            return true;
        } catch (Throwable ignore) {
            Logger.e(TAG + " SDK not found");
            return false;
        }
    }

    /**
     * Collects every non-empty "network_screen" value from the mapping. For example
     * {"home":{"network_screen":" P1 "}} yields ["P1"]. Entries may be nested objects or
     * JSON-encoded strings, since optString returns either as text. A parse error logs and returns
     * what was gathered before it.
     */
    private String[] getPlacements() {
        List<String> list = new ArrayList<>();
        if(adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject jsonObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String mapData = jsonObject.optString(key);
                    if (!TextUtils.isEmpty(mapData)) {
                        JSONObject mapObject = new JSONObject(mapData);
                        String vunglePlacement = mapObject.optString("network_screen", "").trim();
                        if (!TextUtils.isEmpty(vunglePlacement)) {
                            list.add(vunglePlacement);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
            }
        }
        return list.toArray(new String[0]);
    }

    /**
     * For example, screenName "home" with the entry {"non_incent":1,"network_screen":"P1"} gives
     * "P1". If non_incent is 0 or absent, the early return gives "" and skips the fallback. If
     * there is no entry, or network_screen is empty, the screenName itself is used.
     */
    private String getPlacement(AdConfig adConfig) {

        String placementId = "";
        if(adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject jsonObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = jsonObject.optString(adConfig.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObject = new JSONObject(mapData);
                    int isVideo = mapObject.optInt("non_incent");

                    if(isVideo != 1) {
                        Logger.e(TAG + " Failed!.Requesting rewarded video from vungle.");
                        return placementId;
                    }

                    placementId = mapObject.optString("network_screen", "").trim();
                }
            } catch (Exception e) {
                Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
            }
        }

        if(placementId.length() == 0) {
            placementId = adConfig.screenName;
        }
        return placementId;
    }

    @Override
    public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {

        Logger.i(TAG + " Cache Ad called !");

        try {
            String placementId = getPlacement(adConfig);
            // An empty placement here can only come from an entry whose non_incent is not 1.
            if (TextUtils.isEmpty(placementId)) {
                callbacks.onFailure("Fetch Ad Failed. Invalid AdConfig");
                return;
            }

            // Another config already holds this network, so this one is refused.
            if(vungleAdConfig != null && !vungleAdConfig.equals(adConfig)) {
                callbacks.onFailure("Cache Ad Failed !");
                return;
            }

            // When an ad is already playable, success is immediate with a value of 0.0 and this
            // config becomes the bound one.
            if(vunglePub.isAdPlayable(placementId)) {
                if(vungleAdConfig == null) {
                    vungleAdConfig = adConfig.clone();
                }
                callbacks.onSuccess(0.0);
            }
            else {
                // Otherwise the SDK is asked to load; the result comes back through
                // onAdAvailabilityUpdate. This path does not bind the config.
                cachingCallbacks = callbacks;
                cachingPlacementId = placementId;
                isTimedOut = false;
                vunglePub.loadAd(placementId);
            }
        } catch (Throwable throwable) {
            callbacks.onFailure("Cache Video Failed");
        }
    }

    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback) {

        Logger.i(TAG + " Play Ad called !");
        try {
            String placementId = getPlacement(adConfig);
            if (TextUtils.isEmpty(placementId)) {
                Logger.e(TAG + " Play Ad Failed. Invalid placement.");
                requestFailed("Play Ad Failed. Invalid placement.", failureCallback);
                return;
            }

            // A mismatch fails directly, without clearing the binding the way requestFailed does.
            if(vungleAdConfig != null && !adConfig.equals(vungleAdConfig)) {
                failureCallback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }

            // showAd binds the config even when the ad then turns out not to be playable;
            // requestFailed clears it again in that case.
            if(vungleAdConfig == null) {
                vungleAdConfig = adConfig.clone();
            }

            if (vunglePub.isAdPlayable(placementId)) {
                // Playback events reported by VungleListener are attributed to this config.
                vungleListener.setConfig(adConfig);

                // Override the user id
                com.vungle.publisher.AdConfig vungleAdConfig = new com.vungle.publisher.AdConfig();

                // The user id comes from AdManager and is attached to incentivized views.
                vungleAdConfig.setIncentivizedUserId(AdManager.getInstance().getThirdPartyUserId());

                // Text for cancel dialog
                vungleAdConfig.setIncentivizedCancelDialogTitle("Careful!");
                vungleAdConfig.setIncentivizedCancelDialogBodyText("If the video isn't completed you won't get your reward! " +
                        "Are you sure you want to close early?");
                vungleAdConfig.setIncentivizedCancelDialogCloseButtonText("Close");
                vungleAdConfig.setIncentivizedCancelDialogKeepWatchingButtonText("Keep Watching");

                // The outcome of playback comes back through onAdStart, onAdEnd or
                // onUnableToPlayAd.
                vunglePub.playAd(placementId, vungleAdConfig);
            } else {
                requestFailed("Ad Not Available", failureCallback);
            }
        } catch (Throwable throwable) {
            Logger.printStackTrace(TAG + " Play Ad Failed", throwable);
            requestFailed("Play Ad Failed", failureCallback);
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

        Logger.i(TAG + " isAdCached called !");

        try {
            String placementId = getPlacement(adConfig);

            // The config check runs only for a non-empty placement; an empty placement is passed
            // to isAdPlayable as it is.
            if(!TextUtils.isEmpty(placementId) && vungleAdConfig != null && !adConfig.equals(vungleAdConfig)) {
                Logger.e(TAG + " Fetch Ad Failed. Wrong AdConfig.");
                return false;
            }
            return vunglePub.isAdPlayable(placementId);
        } catch (Throwable throwable) {
            Logger.printStackTrace(TAG + " Failed to find availability.", throwable);
        }
        return false;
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
        // Marking the load as timed out makes any later availability update for it be ignored;
        // clearing the binding lets another config cache.
        isTimedOut = true;
        String message = " Time Out In Fetching Ad";
        vungleAdConfig = null;
        Logger.e(TAG + message);
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        // No value is reported for Vungle ads; every success callback in this class likewise
        // passes 0.0.
        return 0;
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        // Only the VIDEO format is accepted, which matches the video-only check in getPlacement.
        return AdFormat.VIDEO == adConfig.adFormat;
    }

    @Override
    public boolean isInitialised() {
        return isInitialized;
    }

    @Override
    public boolean isTellalinNetwork() {
        return false;
    }

    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean isCached) {
        return true;
    }

    @Override
    public void onBackPressed() {

    }

    private void requestFailed(String message, Callbacks.WithOnlyFailure<String> failureCallback) {
        // The binding is cleared before the callback, so the caller can retry with a different
        // config.
        vungleAdConfig = null;
        failureCallback.onFailure(message);
    }

    /**
     * A single instance serves every placement; its config is whatever showAd set last, and it
     * stays null until the first showAd.
     */
    private class VungleListener implements VungleAdEventListener {

        private AdConfig config = null;

        public void setConfig(AdConfig config) {
            this.config = config;
        }

        @Override
        public void onAdEnd(String placementReferenceId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
            Logger.i(TAG + " adPlaybackEnded ! wasSuccessfulView :" + wasSuccessfulView + " wasCallToActionClicked: " + wasCallToActionClicked);

            // A completed view reports completion, plus gratification with an amount of 0.0 when
            // the config is rewarded; any other ending reports a skip. In both cases adClosed
            // follows and the binding is released.
            if (wasSuccessfulView) {
                AdManager.getInstance().adCompleted(config, adNetworkInfo);
                if (config.isRewarded) {
                    AdManager.getInstance().adGratified(config, 0.0, adNetworkInfo);
                }
            } else {
                AdManager.getInstance().adSkipped(config, adNetworkInfo);
            }
            AdManager.getInstance().adClosed(config, adNetworkInfo);
            vungleAdConfig = null;
        }

        @Override
        public void onAdStart(String placementReferenceId) {
            Logger.i(TAG + " AdStart !");
            AdManager.getInstance().adDisplayed(config, adNetworkInfo);
        }

        @Override
        public void onUnableToPlayAd(String placementReferenceId, String reason) {
            Logger.i(TAG + " Failed to play ad for reason: " + reason);
            // Only a close is reported here, with no skip or completion, and the binding is
            // released.
            AdManager.getInstance().adClosed(config, adNetworkInfo);
            vungleAdConfig = null;
        }

        /**
         * Only the first update for the loaded placement after loadAd, and before a timeout,
         * reaches the caching callback. Setting isTimedOut consumes it.
         */
        @Override
        public void onAdAvailabilityUpdate(String placementReferenceId, boolean isAdAvailable) {

            Logger.i(TAG + " Ad Available " + isAdAvailable);

            if (!isTimedOut && placementReferenceId.equals(cachingPlacementId)) {
                Logger.i(TAG + " is not timedout");
                isTimedOut = true;
                if (isAdAvailable) {
                    Logger.i(TAG + " avail true");
                    if (cachingCallbacks != null) {
                        Logger.i(TAG + " send success callback");
                        cachingCallbacks.onSuccess(0.0);
                    }
                } else {
                    Logger.i(TAG + " avail false");
                    if (cachingCallbacks != null) {
                        Logger.i(TAG + " send fail callback");
                        cachingCallbacks.onFailure("Ad Not Available");
                        // Clearing the binding after a failed load lets another config try to
                        // cache.
                        vungleAdConfig = null;
                    }
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        try {
            // Matching by class name means a recreated instance of the same activity also counts,
            // so the listener is added again after a destroy.
            if (activity.getClass().getName().equals(targetClassname)) {
                Logger.i(TAG + " Created Vungle");
                vunglePub.addEventListeners(vungleListener);
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Create failed", e);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            if (activity.getClass().getName().equals(targetClassname)) {
                Logger.i(TAG + " Resumed Vungle");
                // Vungle is told about resume and pause only for the activity class given at init.
                vunglePub.onResume();
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Resume failed", e);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            if (activity.getClass().getName().equals(targetClassname)) {
                Logger.i(TAG + " Paused Vungle");
                vunglePub.onPause();
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Pause failed", e);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        try {
            if (activity.getClass().getName().equals(targetClassname)) {
                Logger.i(TAG + " Destroyed Vungle");
                // The listener is removed when the target activity is destroyed; onActivityCreated
                // adds it back for the next instance of that class.
                vunglePub.removeEventListeners(vungleListener);
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Destroyed failed", e);
        }
    }
}

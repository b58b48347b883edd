/*
 * Adapts the Chartboost SDK to the ad manager's network interface, serving only rewarded videos
 * and non-rewarded interstitials. initNetwork checks that the SDK classes load, reads appId,
 * appSignature and an optional vc value from the network's custom data, registers for activity
 * lifecycle events and starts Chartboost on the UI thread. cacheAd, showAd and isAdCached record
 * each AdConfig under its screen name, which is also the location passed to Chartboost. The
 * anonymous delegate maps each location Chartboost reports back to that config, settles cache
 * callbacks waiting in callbackMap, and reports display, completion, reward and close to
 * AdManager. The lifecycle callbacks forward activity events to Chartboost and drop all recorded
 * state when the activity class seen at init is destroyed.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.RequiresApi;

import com.chartboost.sdk.CBImpressionActivity;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks.WithOnlyFailure;
import com.tellalin.sdk.listeners.Callbacks.WithSuccessAndFailure;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Activity lifecycle callback registration on Application needs API 14, which is why the class is
 * limited to that level.
 */
@RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
@Keep
public class ChartboostNetwork implements AdNetwork, Application.ActivityLifecycleCallbacks {

    private static final String TAG = ChartboostNetwork.class.getName();
    /**
     * Class name of the Activity passed to initNetwork; onActivityDestroyed compares against it to
     * decide when to tear Chartboost down and clear the maps.
     */
    private String activityClassName = null;
    private static final String APP_ID_KEY = "appId";
    private static final String VC_KEY = "vc";
    private static final String APP_SIGNATURE = "appSignature";
    private String appId = "", appSignature = "";
    private boolean isInitialized = false;
    /**
     * Static, so it is shared by every instance; set while a Chartboost ad is on screen so
     * onBackPressed forwards the back key only then.
     */
    private static boolean isChartboostPlayed = false;
    /**
     * Cache callbacks still waiting for a Chartboost result, keyed by AdConfig. An entry is added
     * only when the ad was not already cached, and removed on success, failure, timeout or
     * teardown.
     */
    private Map<AdConfig, WithSuccessAndFailure<Double, String>> callbackMap
            = new HashMap<>();
    /**
     * Screen name (Chartboost location) to AdConfig for rewarded videos, so delegate callbacks,
     * which only get the location, can find the config to report on.
     */
    private Map<String, AdConfig> rewardedAdConfigMap = new HashMap<>();
    private Map<String, AdConfig> nonRewardedAdConfigMap = new HashMap<>();
    private AdNetworkInfo adNetworkInfo;
    /**
     * Reward passed to AdManager on completion; stays 0 when the vc key is absent or does not
     * parse as a double.
     */
    private double rewardValue = 0;

    @Override
    public void initNetwork(Context context, AdNetworkInfo adNetworkInfo) {
        // Stored before any check, so getAdNetworkInfo returns it even when initialization is
        // rejected below.
        this.adNetworkInfo = adNetworkInfo;

        // Locks on the class rather than the instance while checking and setting up, so concurrent
        // callers run these checks one at a time.
        synchronized (ChartboostNetwork.class) {
            // The flag only becomes true inside the UI-thread task posted at the end, after
            // Chartboost started without throwing.
            if (isInitialized) {
                Logger.d(TAG + " Network already initialized !");
                return;
            }

            // An Activity is needed both to reach the Application for lifecycle registration and
            // to post work with runOnUiThread.
            if (!(context instanceof Activity)) {
                Logger.d(TAG + " Init Configurations Error!. Needs Activity context");
                return;
            }

            // Stops here when the Chartboost classes cannot be loaded, before any Chartboost call
            // is made.
            if (!sdkEnabled()) {
                Logger.d(TAG + " Init Configurations Error!");
                return;
            }

            // Chartboost logging follows the Tellalin debugging switch: every level when debugging
            // is on, none otherwise.
            if (TellalinAds.Debugging.isEnabled())
                Chartboost.setLoggingLevel(CBLogging.Level.ALL);
            else
                Chartboost.setLoggingLevel(CBLogging.Level.NONE);

            activityClassName = ((Activity) context).getClass().getName();

            // Lifecycle callbacks are registered only after the custom data check passes, so a
            // failed check neither starts Chartboost with empty credentials nor registers twice.
            if (!extrasAreValid(adNetworkInfo)) {
                Logger.d(TAG + " Init Configurations Error!");
                return;
            }
            ((Activity) context).getApplication().registerActivityLifecycleCallbacks(this);

            appId = adNetworkInfo.getCustomData().get(APP_ID_KEY);
            appSignature = adNetworkInfo.getCustomData().get(APP_SIGNATURE);

            // The vc key is optional; a value such as "2.5" becomes rewardValue 2.5, while a
            // non-numeric value is logged and leaves rewardValue at 0.
            if (adNetworkInfo.getCustomData().containsKey(VC_KEY)) {
                try {
                    rewardValue = Double.parseDouble(adNetworkInfo.getCustomData().get(VC_KEY));
                } catch (Exception e) {
                    Logger.printStackTrace(TAG + " Parsing Failed", e);
                }
            }


            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Starts Chartboost with the activity AdManager has assigned, not
                        // necessarily the context given to this method. Any Throwable keeps
                        // isInitialized false so the network reports itself uninitialised.
                        chartboostInit(AdManager.getInstance().getAssignedActivity());
                        Chartboost.setActivityCallbacks(true);
                    } catch (Throwable e) {
                        Logger.printStackTrace(TAG + " SDK Failed or Init configurations error", e);
                        return;
                    }
                    isInitialized = true;
                }
            });
        }
    }

    /**
     * Only the presence of both keys is checked; their values are not inspected.
     */
    private boolean extrasAreValid(AdNetworkInfo adNetworkInfo) {
        return adNetworkInfo != null && adNetworkInfo.getCustomData() != null
                && adNetworkInfo.getCustomData().containsKey(APP_ID_KEY) &&
                adNetworkInfo.getCustomData().containsKey(APP_SIGNATURE);
    }

    /**
     * Registers the delegate and turns off auto caching so locations are cached only through
     * cacheAd, then replays create, start and resume for the given activity.
     */
    private void chartboostInit(Activity activity) {
        Chartboost.startWithAppId(activity, appId, appSignature);

        Chartboost.setDelegate(delegate);

        Chartboost.setAutoCacheAds(false);

        Chartboost.onCreate(activity);
        Chartboost.onStart(activity);
        Chartboost.onResume(activity);
    }

    @Override
    public void cacheAd(AdConfig adConfig,
                        final WithSuccessAndFailure<Double, String> successAndFailureCallback) {
        try {
            // Chartboost video here means rewarded video and every other format is treated as an
            // interstitial, so the two invalid combinations fail at once. The config is recorded
            // before caching so the delegate can find it from the location.
            if (AdFormat.VIDEO == adConfig.adFormat) {
                if (!adConfig.isRewarded) {
                    Logger.d(TAG + " Non rewarded video is requested !");
                    successAndFailureCallback.onFailure("Invalid Ad Config.");
                    return;
                }

                rewardedAdConfigMap.put(adConfig.screenName, adConfig);
                // Already cached: success is reported at once with 0 and no callback is kept.
                // Otherwise the callback waits in callbackMap until didCacheRewardedVideo or
                // didFailToLoadRewardedVideo fires, or notifyCachingTimeout removes it.
                if (Chartboost.hasRewardedVideo(adConfig.screenName)) {
                    successAndFailureCallback.onSuccess(0d);
                } else {
                    Chartboost.cacheRewardedVideo(adConfig.screenName);
                    callbackMap.put(adConfig, successAndFailureCallback);
                }
            } else {
                if (!adConfig.isRewarded) {
                    nonRewardedAdConfigMap.put(adConfig.screenName, adConfig);
                    if (Chartboost.hasInterstitial(adConfig.screenName)) {
                        successAndFailureCallback.onSuccess(0d);
                    } else {
                        Chartboost.cacheInterstitial(adConfig.screenName);
                        callbackMap.put(adConfig, successAndFailureCallback);
                    }
                } else {
                    Logger.d(TAG + " Rewarded interstitial is requested !");
                    successAndFailureCallback.onFailure("Invalid Ad Config.");
                }
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Fetch Ad Failed", e);
            if (AdFormat.VIDEO == adConfig.adFormat) {
                rewardedAdConfigMap.remove(adConfig.screenName);
            } else {
                nonRewardedAdConfigMap.remove(adConfig.screenName);
            }
            stopTimer(adConfig);
            successAndFailureCallback.onFailure("Caching Failed ");
        }
    }

    /**
     * Despite its name, only drops the pending cache callback for the config; no timer is touched
     * here. Removing it means a later delegate event for the same config will not call it again.
     */
    private void stopTimer(AdConfig adConfig) {
        WithSuccessAndFailure<Double, String> timedOutSuccessFailureCallback = callbackMap.get(adConfig);

        if (null != timedOutSuccessFailureCallback) {
            callbackMap.remove(adConfig);
        }
    }

    /**
     * Only failures are reported through the callback; a successful show is reported later by
     * didDisplay and the close callbacks of the delegate.
     */
    @Override
    public void showAd(AdConfig adConfig, final WithOnlyFailure<String> failureCallback) {
        Logger.d(TAG + " Show Ad Called ");
        try {
            if (AdFormat.VIDEO == adConfig.adFormat) {
                if (!adConfig.isRewarded) {
                    Logger.d(TAG + " Non rewarded video is requested !");
                    requestFailed("Invalid AdConfig !", failureCallback);
                    return;
                }

                // The config is recorded here as well when missing, for example after the teardown
                // in onActivityDestroyed cleared the maps, so display and close events can still
                // be mapped back.
                if (Chartboost.hasRewardedVideo(adConfig.screenName)) {
                    if (!rewardedAdConfigMap.containsKey(adConfig.screenName))
                        rewardedAdConfigMap.put(adConfig.screenName, adConfig);

                    Chartboost.showRewardedVideo(adConfig.screenName);
                } else {
                    Logger.d(TAG + " No rewarded ad is currently available !");
                    requestFailed("Ad Not Available !", failureCallback);
                }

            } else {
                if (!adConfig.isRewarded) {
                    if (Chartboost.hasInterstitial(adConfig.screenName)) {
                        if (!nonRewardedAdConfigMap.containsKey(adConfig.screenName))
                            nonRewardedAdConfigMap.put(adConfig.screenName, adConfig);
                        Chartboost.showInterstitial(adConfig.screenName);
                    } else {
                        Logger.d(TAG + " No interstitial is currently available !");
                        requestFailed("Ad Not Available !", failureCallback);
                    }
                } else {
                    Logger.d(TAG + " Rewarded interstitial is requested !");
                    requestFailed("Invalid AdConfig !", failureCallback);
                }
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Play Ad Failed", e);
            if (AdFormat.VIDEO == adConfig.adFormat) {
                if (rewardedAdConfigMap.containsKey(adConfig.screenName))
                    rewardedAdConfigMap.remove(adConfig.screenName);
            } else {
                if (nonRewardedAdConfigMap.containsKey(adConfig.screenName))
                    nonRewardedAdConfigMap.remove(adConfig.screenName);
            }
            requestFailed("Ad Not Available !", failureCallback);
        }
    }

    @Override
    public void showAdInContainer(AdConfig adConfig, WithSuccessAndFailure<AdCampaign, String> withSuccessAndFailure) {

    }

    @Override
    public void adClosed(AdConfig adConfig) {

    }

    /**
     * Checks Chartboost itself rather than the maps, and records the config when the ad is present
     * so delegate events map back to it. A rewarded interstitial or non-rewarded video always
     * reads as not cached.
     */
    @Override
    public boolean isAdCached(AdConfig adConfig) {
        try {
            if (AdFormat.VIDEO == adConfig.adFormat) {
                if (adConfig.isRewarded && Chartboost.hasRewardedVideo(adConfig.screenName)) {
                    if (!rewardedAdConfigMap.containsKey(adConfig.screenName))
                        rewardedAdConfigMap.put(adConfig.screenName, adConfig);
                    return true;
                } else {
                    return false;
                }
            } else {
                if (!adConfig.isRewarded && Chartboost.hasInterstitial(adConfig.screenName)) {
                    if (!nonRewardedAdConfigMap.containsKey(adConfig.screenName))
                        nonRewardedAdConfigMap.put(adConfig.screenName, adConfig);
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Failed to find availability", e);
            if (AdFormat.VIDEO == adConfig.adFormat) {
                if (rewardedAdConfigMap.containsKey(adConfig.screenName))
                    rewardedAdConfigMap.remove(adConfig.screenName);
                return false;
            } else {
                if (nonRewardedAdConfigMap.containsKey(adConfig.screenName))
                    nonRewardedAdConfigMap.remove(adConfig.screenName);
                return false;
            }
        }
    }

    /**
     * Banners are not served through Chartboost, so every request fails at once.
     */
    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, WithSuccessAndFailure<AdCampaign, String> withSuccessAndFailure) {
        withSuccessAndFailure.onFailure("Invalid Network !");
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {

    }

    /**
     * Drops the waiting callback so a late didCache or didFailToLoad event for this config finds
     * nothing to call; the Chartboost request itself is left running.
     */
    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        Logger.e(TAG + " Time Out In Fetching ");
        callbackMap.remove(adConfig);
    }

    /**
     * For a rewarded config this is the vc value parsed at init, for example 2.5; non-rewarded
     * configs earn 0.
     */
    @Override
    public double getAdVC(AdConfig adConfig) {
        if (adConfig.isRewarded)
            return rewardValue;
        else
            return 0;
    }

    /**
     * Matches the cases cacheAd accepts: a rewarded VIDEO passes every check and returns true,
     * while a non-rewarded VIDEO is rejected at the third check and BANNER at the fourth. Formats
     * not named here return true.
     */
    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        if (AdFormat.BRANDING == adConfig.adFormat)
            return false;
        if (AdFormat.INTERSTITIAL == adConfig.adFormat && adConfig.isRewarded)
            return false;
        if (AdFormat.VIDEO == adConfig.adFormat && !adConfig.isRewarded)
            return false;
        if (AdFormat.BANNER == adConfig.adFormat)
            return false;
        return true;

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

    /**
     * Every callback looks the location up in the rewarded or the non-rewarded map; HashMap
     * tolerates the null key when the lookup finds no config, so those calls just find no
     * callback.
     */
    private ChartboostDelegate delegate = new ChartboostDelegate() {

        @Override
        public void didCacheRewardedVideo(String location) {
            Logger.d(TAG + String.format(" Chartboost: DID CACHE REWARDED VIDEO: '%s'",
                    (location != null) ? location : "null"));

            AdConfig adConfig = rewardedAdConfigMap.get(location);

            // Success is reported with 0 and the callback is then removed, so it is called once
            // per cache request.
            if (adConfig != null && callbackMap.get(adConfig) != null) {
                callbackMap.get(adConfig).onSuccess(0d);
                stopTimer(adConfig);
            }
        }

        @Override
        public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
            Logger.d(TAG + String.format(" Chartboost: DID FAIL TO LOAD REWARDED VIDEO: '%s', Error:  %s",
                    (location != null) ? location : "null", error.name()));

            AdConfig adConfig = rewardedAdConfigMap.get(location);

            // A waiting callback means the failure came from cacheAd and is reported there.
            // Without one, a known config is treated as a failed show and reported to AdManager as
            // closed. The mapping is removed in both cases.
            if (callbackMap.get(adConfig) != null) {
                callbackMap.get(adConfig).onFailure(error.name());
                stopTimer(rewardedAdConfigMap.get(location));
            } else {
                if (adConfig != null)
                    AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            }

            rewardedAdConfigMap.remove(location);
        }

        // Reads from the rewarded map, so only locations recorded as rewarded videos are reported
        // as closed here.
        @Override
        public void didFailToLoadInPlay(String location, CBError.CBImpressionError error) {
            Logger.d(TAG + String.format(" Chartboost: DID FAIL TO LOAD REWARDED VIDEO: '%s', Error:  %s",
                    (location != null) ? location : "null", error.name()));

            AdConfig adConfig = rewardedAdConfigMap.get(location);

            if (adConfig != null)
                AdManager.getInstance().adClosed(adConfig, adNetworkInfo);

            if (callbackMap.get(adConfig) != null)
                stopTimer(adConfig);
            rewardedAdConfigMap.remove(location);
        }

        @Override
        public void didCloseRewardedVideo(String location) {
            Logger.d(TAG + String.format(" Chartboost: DID CLOSE REWARDED VIDEO '%s'",
                    (location != null) ? location : "null"));
            AdConfig adConfig = rewardedAdConfigMap.get(location);
            if (adConfig != null)
                AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            // Clearing the static flag stops onBackPressed from forwarding once the video is gone;
            // removing the mapping makes later events for this location report nothing.
            isChartboostPlayed = false;
            rewardedAdConfigMap.remove(location);
        }

        @Override
        public void didCompleteRewardedVideo(String location, int reward) {

            // The reward amount from Chartboost is only logged; AdManager is gratified with
            // rewardValue from the vc custom data. The mapping stays so the following close event
            // can still be reported.
            Logger.d(TAG + String.format(Locale.US,
                    " Chartboost: DID COMPLETE REWARDED VIDEO '%s' FOR REWARD %d",
                    (location != null) ? location : "null", reward));
            AdConfig adConfig = rewardedAdConfigMap.get(location);
            if (adConfig != null) {
                AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
                if (adConfig.isRewarded)
                    AdManager.getInstance().adGratified(adConfig, rewardValue, adNetworkInfo);
            }
        }

        @Override
        public void didDisplayRewardedVideo(String location) {
            Logger.d(TAG + String.format(" Chartboost: DID DISPLAY REWARDED VIDEO '%s' FOR REWARD",
                    location));
            AdConfig adConfig = rewardedAdConfigMap.get(location);
            if (adConfig != null)
                AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
            // Set even when no config is recorded, so the back key reaches Chartboost for any
            // displayed rewarded video.
            isChartboostPlayed = true;
        }

        @Override
        public void didCacheInterstitial(String location) {
            Logger.d(TAG + " didCacheInterstitial: Location- " + location);

            AdConfig adConfig = nonRewardedAdConfigMap.get(location);
            if (adConfig != null && callbackMap.get(adConfig) != null) {
                callbackMap.get(adConfig).onSuccess(0d);
                stopTimer(adConfig);
            }
        }

        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
            Logger.d(TAG + " didFailToLoadInterstitial: Location- " + location);

            AdConfig adConfig = nonRewardedAdConfigMap.get(location);

            // Same split as for rewarded videos: a waiting callback means a caching failure,
            // otherwise a known config is reported as closed.
            if (callbackMap.get(adConfig) != null) {
                callbackMap.get(adConfig).onFailure(error.name());
                stopTimer(adConfig);
            } else {
                if (adConfig != null)
                    AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            }
            nonRewardedAdConfigMap.remove(location);
        }

        // Reports close only. Both this and didCloseInterstitial remove the mapping, so whichever
        // of the two runs second finds no config and reports nothing.
        @Override
        public void didDismissInterstitial(String location) {
            Logger.d(TAG + " didDismissInterstitial: Location- " + location);
            AdConfig adConfig = nonRewardedAdConfigMap.get(location);
            if (adConfig != null)
                AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            isChartboostPlayed = false;
            nonRewardedAdConfigMap.remove(location);
        }

        @Override
        public void didCloseInterstitial(String location) {
            Logger.d(TAG + " didCloseInterstitial: Location- " + location);
            AdConfig adConfig = nonRewardedAdConfigMap.get(location);
            // Completion is reported before close, so AdManager sees both for an interstitial
            // closed through this path.
            if (adConfig != null) {
                AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
                AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            }
            isChartboostPlayed = false;
            nonRewardedAdConfigMap.remove(location);
        }

        @Override
        public void didDisplayInterstitial(String location) {
            Logger.d(TAG + " didDisplayInterstitial: Location- " + location);
            AdConfig adConfig = nonRewardedAdConfigMap.get(location);
            if (adConfig != null)
                AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
            isChartboostPlayed = true;
        }

    };

    /**
     * Chartboost's own impression activity is skipped here and in the other lifecycle callbacks.
     * Every other created activity re-runs chartboostInit, which already calls onStart and
     * onResume, so those are called again by the next two callbacks.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.d(TAG + " Created activity " + activity + " with launcher " + activityClassName);

        try {
            Logger.d(TAG + " Created ChartBoost");
            if (!(activity instanceof CBImpressionActivity))
                chartboostInit(activity);
        } catch (Throwable e) {
            Logger.printStackTrace(TAG, e);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.d(TAG + " Started activity " + activity + " with launcher " + activityClassName);
        try {
            Logger.d(TAG + " Started ChartBoost");
            if (!(activity instanceof CBImpressionActivity))
                Chartboost.onStart(activity);
        } catch (Throwable e) {
            Logger.printStackTrace(TAG, e);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.d(TAG + " Resumed activity " + activity + " with launcher " + activityClassName);
        try {
            Logger.d(TAG + " Resumed ChartBoost");
            if (!(activity instanceof CBImpressionActivity))
                Chartboost.onResume(activity);
        } catch (Throwable e) {
            Logger.printStackTrace(TAG, e);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.d(TAG + " Paused activity " + activity + " with launcher " + activityClassName);
        try {
            Logger.d(TAG + " Paused ChartBoost");
            if (!(activity instanceof CBImpressionActivity))
                Chartboost.onPause(activity);
        } catch (Throwable e) {
            Logger.printStackTrace(TAG, e);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.d(TAG + " Stopped activity " + activity + " with launcher " + activityClassName);
        try {
            Logger.d(TAG + " Stopped ChartBoost");
            if (!(activity instanceof CBImpressionActivity))
                Chartboost.onStop(activity);

        } catch (Throwable e) {
            Logger.printStackTrace(TAG, e);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        //Ignore
    }

    /**
     * Only the activity class recorded at init triggers teardown; the maps are cleared without
     * calling pending cache callbacks, so their callers hear nothing more from this network.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.d(TAG + " Destroyed activity " + activity + " with launcher " + activityClassName);
        try {
            if (activity.getClass().getName().equals(activityClassName)) {
                Logger.d(TAG + " Destroyed ChartBoost");
                Chartboost.onDestroy(activity);
                nonRewardedAdConfigMap.clear();
                rewardedAdConfigMap.clear();
                callbackMap.clear();
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG, e);
        }
    }

    /**
     * Forwards the back key only while the static flag says a Chartboost ad is displayed.
     */
    @Override
    public void onBackPressed() {
        Logger.d(TAG + " Handle back press");
        if (isChartboostPlayed)
            Chartboost.onBackPressed();
    }

    private void requestFailed(String message, WithOnlyFailure<String> timedOutFailureCallback) {
        timedOutFailureCallback.onFailure(message);
    }

    /**
     * Loads the three Chartboost classes by name; catching Throwable covers both a missing class
     * and one that fails to link, and either case reports the SDK as unavailable.
     */
    private boolean sdkEnabled() {
        boolean sdkEnabled;
        try {
            Class.forName("com.chartboost.sdk.Chartboost");
            Class.forName("com.chartboost.sdk.ChartboostDelegate");
            Class.forName("com.chartboost.sdk.Libraries.CBLogging");
            sdkEnabled = true;
        } catch (Throwable ignore) {
            Logger.e(TAG + " SDK not found");
            sdkEnabled = false;
        }

        return sdkEnabled;
    }
}

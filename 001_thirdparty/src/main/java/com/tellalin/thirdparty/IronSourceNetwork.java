/*
 * Adapts the IronSource SDK to the AdNetwork interface for rewarded video and non-rewarded
 * interstitials. initNetwork needs an Activity: it reads the app key and reward amount from custom
 * data, starts the SDK for both ad units and installs two listeners. cacheAd, isAdCached and
 * showAd load nothing themselves. They ask the SDK whether an ad is ready and keep one screen name
 * per format, so only the claiming screen can use that slot until a listener clears it on close or
 * show failure. The listeners report to AdManager against the last stored config, and lifecycle
 * callbacks forward resume and pause to the SDK.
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

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

@Keep
@RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class IronSourceNetwork implements AdNetwork, Application.ActivityLifecycleCallbacks {
    /**
     * Set by initNetwork and passed with every AdManager report the listeners make.
     */
    private AdNetworkInfo adNetworkInfo;
    /**
     * Class name of the Activity given to init; onActivityPaused matches against it.
     */
    private String activityClassName = null;
    /**
     * Activity passed to init, later replaced by each resumed activity of the same class.
     */
    private Context context = null;
    private static final String TAG = IronSourceNetwork.class.getName();
    private static final String APP_KEY = "appKey";
    private boolean isInitialized = false;
    /**
     * Config for the rewarded video flow, stored by cacheAd and showAd and used by every report
     * from the rewarded listener.
     */
    private AdConfig adConfig;
    /**
     * Same role as adConfig for the interstitial flow and its listener.
     */
    private AdConfig adConfigInterstitial;
    /**
     * Screen that holds the rewarded video slot; an empty string means no screen holds it. It is
     * cleared on close, on show failure, when showAd finds no ad or hits an error, and when
     * cacheAd throws.
     */
    private String currentScreen = "";
    /**
     * Value of the "amount" custom-data key, returned by getAdVC for rewarded configs; stays 0
     * unless a value parses.
     */
    private double rewardAmount;
    /**
     * Interstitial counterpart of currentScreen, with the same empty-means-free rule.
     */
    private String currentInterstitialScreen = "";
    @Override
    public void initNetwork(Context context, AdNetworkInfo adnwInfo) {

        // The lock is the class object, so init calls on different instances are serialized, while
        // isInitialized belongs to each instance.
        synchronized (IronSourceNetwork.class) {
            if (isInitialized) {
                Logger.i(TAG + " init network already initialized !");
                return;
            }
            // Returns before storing anything, so the instance stays uninitialized and a later
            // call with an Activity can still succeed.
            if (!(context instanceof Activity)) {
                Logger.i(TAG + " Init Configurations Error. Needs Activity context");
                return;
            }
            this.context = context;
            adNetworkInfo = adnwInfo;
            // A missing SDK is only logged and init goes on; errors from the IronSource calls
            // below are caught by the Throwable handler.
            if (!sdkEnabled()) {
                Logger.i(TAG + " Init Configurations Error");
            }


            // Kept so onActivityPaused can recognise the init activity by class.
            activityClassName = ((Activity) context).getClass().getName();
            Activity mainActivity = (Activity) context;
            // Registration happens before the app key is checked, so the config error return below
            // still leaves these lifecycle callbacks attached. Unregistering first keeps a repeated
            // init from registering twice.
            mainActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
            mainActivity.getApplication().registerActivityLifecycleCallbacks(this);

            String appKey = "";
            // Without an "appKey" entry init stops here with isInitialized still false, although
            // context and adNetworkInfo are already set.
            if (adNetworkInfo == null || adNetworkInfo.getCustomData() == null || !adNetworkInfo.getCustomData().containsKey(APP_KEY)) {
                Logger.i(TAG + " Init Configurations Error");
                return;
            } else {
                appKey = adNetworkInfo.getCustomData().get(APP_KEY);

                if (adNetworkInfo.getCustomData().containsKey("amount")) {
                    try {
                        // A value such as "5" gives rewardAmount 5.0; a parse failure is logged
                        // and leaves the previous value, 0.0 on a first init.
                        rewardAmount = Double.parseDouble(adNetworkInfo.getCustomData().get("amount"));
                    } catch (Throwable e) {
                        Logger.printStackTrace(TAG + " Could not parse amount", e);
                    }
                }
            }
            String userId = AdManager.getInstance().getThirdPartyUserId();
            try {
                // Uses the user id from AdManager and falls back to the device advertiser id when
                // that is null or empty.
                if (TextUtils.isEmpty(userId)) {
                    userId = IronSource.getAdvertiserId(context);
                }
                IronSource.setUserId(userId);
                IronSource.init((Activity) context, appKey, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO);
                IronSource.setRewardedVideoListener(mRewardedVideoListener);
                IronSource.setInterstitialListener(interstitialListener);
                // Set only after init and both listeners succeed, so any throw leaves false and a
                // later initNetwork may retry.
                isInitialized = true;
            } catch (Throwable e) {
                Logger.printStackTrace(TAG + "  SDK Init Error", e);
                isInitialized = false;
            }
        }
    }


    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    /**
     * Loads nothing. It succeeds with 0.0 only when the SDK already has an ad of that kind and the
     * slot is free or held by the same screen, compared case-insensitively. For example, after a
     * success for "Home", a request for "Level" fails until a close or show failure clears the
     * slot. Every format other than VIDEO is checked as an interstitial.
     */
    @Override
    public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback) {
       Logger.i(TAG + " Cache Ad Called");
        try {
            if (AdFormat.VIDEO == adConfig.adFormat) {
                if (currentScreen.length() == 0 || currentScreen.equalsIgnoreCase(adConfig.screenName)) {
                    if (IronSource.isRewardedVideoAvailable()) {
                        this.adConfig = adConfig;
                        currentScreen = adConfig.screenName;
                        callback.onSuccess(0.0);
                    } else {
                        callback.onFailure("Ad Caching Failed !");
                    }
                } else {
                    callback.onFailure("Ad Caching Failed !");
                }
            } else {
                if (currentInterstitialScreen.length() == 0 || currentInterstitialScreen.equalsIgnoreCase(adConfig.screenName)) {
                    if (IronSource.isInterstitialReady()) {
                        this.adConfigInterstitial = adConfig;
                        currentInterstitialScreen = adConfig.screenName;
                        callback.onSuccess(0.0);
                    } else {
                        callback.onFailure("Ad Caching Failed !");
                    }

                } else {
                    callback.onFailure("Ad Caching Failed !");
                }
            }
        } catch (Throwable e) {
            // An error releases the slot of the config's format, so later requests are not blocked
            // by it.
            if(AdFormat.VIDEO == adConfig.adFormat)
                currentScreen = "";
            else if(AdFormat.INTERSTITIAL == adConfig.adFormat)
                currentInterstitialScreen = "";
            Logger.printStackTrace(TAG + " Cache Ad Failed ", e);
            callback.onFailure("Ad Caching Failed");
        }

    }

    /**
     * Rejects non-rewarded video and rewarded interstitials outright. Otherwise, if the screen may
     * use the slot and the SDK has an ad ready, the ad is shown and its outcome arrives only
     * through the listeners, with no success callback. Unavailability or an error clears the slot
     * and reports failure, while a screen mismatch reports failure and leaves the slot to its
     * holder.
     */
    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback) {
        Logger.i(TAG + " Play Ad Called");
        if (AdFormat.VIDEO == adConfig.adFormat) {
            if (!adConfig.isRewarded) {
                Logger.i(TAG + " Non rewarded video is requested !");
                requestFailed("Invalid Ad Config !", failureCallback);
                return;
            }
            if (currentScreen.length() == 0 || currentScreen.equalsIgnoreCase(adConfig.screenName)) {
                // Stored before showing so the listener events for this ad report against this
                // config; the slot itself is claimed only by cacheAd.
                this.adConfig = adConfig;
                try {
                    if(IronSource.isRewardedVideoAvailable()) {
                        IronSource.showRewardedVideo();
                    } else {
                        Logger.i(TAG + " Rewarded Ad is currently not available!!");
                        currentScreen = "";
                        requestFailed("Ad Not Available !", failureCallback);
                    }
                } catch (Throwable e) {
                    currentScreen = "";
                    requestFailed("Ad Not Available !", failureCallback);
                }
            } else {
                requestFailed("Ad Not Available !", failureCallback);
            }
        } else {
            if (adConfig.isRewarded) {
                Logger.i(TAG + " Rewarded interstitial is requested !");
                requestFailed("Invalid Ad Config !", failureCallback);
                return;
            }
            // Same screen rule as the video branch, written as its negation.
            if (currentInterstitialScreen.length() != 0 && !currentInterstitialScreen.equalsIgnoreCase(adConfig.screenName)) {
                requestFailed("Ad Not Available !", failureCallback);
            } else {
                this.adConfigInterstitial = adConfig;
                try {
                    if(IronSource.isInterstitialReady()) {
                        IronSource.showInterstitial();
                    } else {
                        Logger.i(TAG + " Ad is currently not available!!");
                        currentInterstitialScreen = "";
                        requestFailed("Ad Not Available !", failureCallback);
                    }
                } catch (Throwable e) {
                    currentInterstitialScreen = "";
                    requestFailed("Ad Not Available !", failureCallback);
                }
            }
        }
    }

    @Override
    public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {

    }

    @Override
    public void adClosed(AdConfig adConfig) {

    }

    private void requestFailed(String message, Callbacks.WithOnlyFailure<String> failureCallback) {
        failureCallback.onFailure(message);
    }

    /**
     * Reports readiness under the same screen rule as cacheAd but changes no state; an SDK error
     * yields false.
     */
    @Override
    public boolean isAdCached(AdConfig adConfig) {
        try {
            if (AdFormat.VIDEO == adConfig.adFormat) {
                if (currentScreen.length() == 0) {
                    return IronSource.isRewardedVideoAvailable();
                } else {
                    if (currentScreen.equalsIgnoreCase(adConfig.screenName)) {
                        return IronSource.isRewardedVideoAvailable();
                    } else {
                        return false;
                    }
                }
            } else {
                if (currentInterstitialScreen.length() == 0) {
                    return IronSource.isInterstitialReady();
                } else {
                    if (currentInterstitialScreen.equalsIgnoreCase(adConfig.screenName)) {
                        return IronSource.isInterstitialReady();
                    } else {
                        return false;
                    }
                }
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Failed to find availability", e);
            return false;
        }
    }

    /**
     * Banners are refused at once, in line with supportsAdConfig.
     */
    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> withSuccessAndFailure) {
        withSuccessAndFailure.onFailure("Invalid Network !");
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {

    }

    @Override
    public boolean isTellalinNetwork() {
        return false;
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {

    }

    /**
     * Rewarded configs get the amount parsed at init, for example 5.0, and any other config gets
     * 0. The amount later passed to AdManager on reward comes from the IronSource placement
     * instead.
     */
    @Override
    public double getAdVC(AdConfig adConfig) {
        if (adConfig.isRewarded) {
            return rewardAmount;
        } else {
            return 0;
        }
    }

    /**
     * Accepts only combinations the show path can serve. BRANDING, BANNER, rewarded INTERSTITIAL
     * and non-rewarded VIDEO give false, and every other case gives true.
     */
    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        if (AdFormat.BRANDING == adConfig.adFormat) {
            return false;
        } else if (AdFormat.INTERSTITIAL == adConfig.adFormat && adConfig.isRewarded) {
            return false;
        } else if (AdFormat.VIDEO == adConfig.adFormat && !adConfig.isRewarded) {
            return false;
        } else if (AdFormat.BANNER == adConfig.adFormat) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean isInitialised() {
        return isInitialized;
    }

    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean isSmartCache) {
        return true;
    }

    @Override
    public void onBackPressed() {

    }

    /**
     * Maps rewarded video events to AdManager calls using adConfig; close and show failure both
     * free the rewarded slot.
     */
    private RewardedVideoListener mRewardedVideoListener = new RewardedVideoListener() {

        @Override
        public void onRewardedVideoAdOpened() {
            Logger.i(TAG + " onRewardedVideoAdOpened");
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void onRewardedVideoAdClosed() {
            Logger.i(TAG + " onRewardedVideoAdClosed");
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            currentScreen = "";

        }

        @Override
        public void onRewardedVideoAdStarted() {
            Logger.i(TAG + " onRewardedVideoAdStarted");
        }

        @Override
        public void onRewardedVideoAdEnded() {
            Logger.i(TAG + " onVideoEnd");
            // Completion is reported when playback ends, separately from the reward event.
            AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
        }

        @Override
        public void onRewardedVideoAvailabilityChanged(boolean available) {
            Logger.i(TAG + " onRewardedVideoAvailabilityChanged " + available);
        }

        @Override
        public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
            Logger.i(TAG + " " + ironSourceError.getErrorMessage());
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            currentScreen = "";
        }

        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            // Grants only for a rewarded config, using the integer amount from the IronSource
            // placement rather than rewardAmount.
            if (adConfig.isRewarded) {
                String reward_name = placement.getRewardName();
                int reward_amount = placement.getRewardAmount();
                Logger.i(TAG + " onRewardedVideoAdRewarded: rewardName=" + reward_name + ", rewardAmount=" + reward_amount);
                AdManager.getInstance().adGratified(adConfig, reward_amount, adNetworkInfo);
            }
        }

        @Override
        public void onRewardedVideoAdClicked(Placement placement) {

        }
    };

    /**
     * Reports interstitial events against adConfigInterstitial; readiness and load failures are
     * only logged.
     */
    private InterstitialListener interstitialListener = new InterstitialListener() {
        @Override
        public void onInterstitialAdReady() {
            Logger.i(TAG + " onInterstitialAdReady");
        }

        @Override
        public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
            Logger.i(TAG + " onInterstitialAdLoadFailed");
        }

        @Override
        public void onInterstitialAdOpened() {
            Logger.i(TAG + " onInterstitialAdOpened");

        }

        @Override
        public void onInterstitialAdClosed() {
            Logger.i(TAG + " onInterstitialAdClosed");
            // A closed interstitial is reported as completed and then as closed, after which its
            // slot is freed.
            AdManager.getInstance().adCompleted(adConfigInterstitial, adNetworkInfo);
            AdManager.getInstance().adClosed(adConfigInterstitial, adNetworkInfo);
            currentInterstitialScreen = "";
        }

        @Override
        public void onInterstitialAdShowSucceeded() {
            Logger.i(TAG + " onInterstitialShowSuccess");
            // Display is reported on show success, not on open, which is only logged.
            AdManager.getInstance().adDisplayed(adConfigInterstitial, adNetworkInfo);
        }

        @Override
        public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
            Logger.i(TAG + " onInterstitialShowFail");
            AdManager.getInstance().adClosed(adConfigInterstitial, adNetworkInfo);
            currentInterstitialScreen = "";
        }

        @Override
        public void onInterstitialAdClicked() {
            Logger.i(TAG + " onInterstitialAdClicked");
        }

    };


    /*

        Activity lifecycle resume and pause
     */


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    /**
     * Matches against the class of the stored init context, and resumes IronSource with the
     * resumed activity, which replaces the stored context.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        try {
            // Callbacks are registered only after context is set, so it is non-null here. Matching
            // is by class name, so any resumed instance of the init activity's class qualifies.
            if (activity.getClass().getName().equals(context.getClass().getName())) {
                Logger.i(TAG + " Resumed ironsource");
                context = activity;
                IronSource.onResume(activity);
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG, e);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            // Matches the class name stored at init rather than the current context, which always
            // has that same class.
            if (activity.getClass().getName().equals(activityClassName)) {
                Logger.i(TAG + " Paused ironsource");
                IronSource.onPause(activity);
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG, e);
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

    }

    /**
     * True only when all four IronSource classes can be loaded; any failure is logged and gives
     * false.
     */
    private boolean sdkEnabled() {
        try {
            Class.forName("com.ironsource.mediationsdk.IronSource");
            Class.forName("com.ironsource.mediationsdk.model.Placement");
            Class.forName("com.ironsource.mediationsdk.sdk.InterstitialListener");
            Class.forName("com.ironsource.mediationsdk.sdk.RewardedVideoListener");
        } catch (Throwable ignore) {
            Logger.e(TAG+"  SDK not found");
            return false;
        }
        return true;
    }
}

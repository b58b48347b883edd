/*
 * Bridges the Supersonic mediation SDK to the AdNetwork interface for rewarded videos and
 * non-rewarded interstitials, and follows the host Activity's lifecycle to forward resume and
 * pause to the SDK. initNetwork registers the lifecycle callbacks, reads the app key and optional
 * reward amount from custom data, then initializes both ad types with the host's third-party user
 * id and attaches two listeners. cacheAd and showAd bind each ad type to one screen name at a time
 * through currentScreen and currentInterstitialScreen. The listener callbacks report displays,
 * closes and rewards to AdManager with the stored configs, and clear a binding when its ad closes
 * or fails to show.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.RequiresApi;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.model.Placement;
import com.supersonic.mediationsdk.sdk.InterstitialListener;
import com.supersonic.mediationsdk.sdk.RewardedVideoListener;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

@RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
@Keep
public class SupersonicNetwork implements AdNetwork, Application.ActivityLifecycleCallbacks {
    private final static String TAG = SupersonicNetwork.class.getName();
    private boolean isInitialized = false;
    /**
     * Custom data key whose value becomes the SDK app key; without it initNetwork returns before
     * any SDK call.
     */
    private final static String APP_KEY = "appKey";
    /**
     * Config of the last rewarded video cached or shown; the video listener reports every event
     * against it, so it is null until cacheAd or showAd stores one.
     */
    private AdConfig adConfig;
    private Supersonic supersonic;
    /**
     * Class name of the Activity passed to initNetwork; onActivityPaused compares against it.
     */
    private String activityClassName = null;
    private Context context = null;
    private AdNetworkInfo adNetworkInfo;
    /**
     * Interstitial counterpart of adConfig, read by the interstitial listener.
     */
    private AdConfig adConfigInterstitial;
    /**
     * Screen name the cached or playing rewarded video is bound to; empty means unbound. The video
     * close and show-fail callbacks reset it to empty.
     */
    private String currentScreen = "";
    /**
     * Same binding for interstitials, reset by the interstitial close and show-fail callbacks.
     */
    private String currentInterstitialScreen = "";
    /**
     * Parsed from the optional rewardAmount entry; stays 0.0 when the key is missing or the value
     * does not parse, and only getAdVC reads it.
     */
    private double rewardAmount;

    @Override
    public void initNetwork(Context context, AdNetworkInfo adNetworkInfo) {
        // Class-wide lock, so initNetwork calls on different instances run one at a time while
        // each instance keeps its own flag.
        synchronized (SupersonicNetwork.class) {
            if (isInitialized) {
                Logger.i(TAG + " init network already initialized!!");
                return;
            }
            // The lifecycle registration and the SDK init calls need an Activity, so any other
            // context returns before any field is set.
            if (!(context instanceof Activity)) {
                Logger.i(TAG + " Init Configurations Error. Needs Activity context");
                return;
            }
            this.context = context;
            this.adNetworkInfo = adNetworkInfo;
            if (!sdkEnabled()) {
                Logger.i(TAG + " Init Configurations Error!");
            }
            activityClassName = ((Activity) context).getClass().getName();
            Activity activity = (Activity) context;
            // Registration happens before the appKey check, so it remains even when init returns
            // without an app key. Unregistering first keeps a repeated init from registering twice.
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            activity.getApplication().registerActivityLifecycleCallbacks(this);

            String appKey = "";
            // Example: custom data with appKey k and rewardAmount "5" sets appKey to k and
            // rewardAmount to 5.0; a rewardAmount of "five" logs the parse error and keeps the
            // earlier value.
            if (adNetworkInfo != null && adNetworkInfo.getCustomData() != null && adNetworkInfo.getCustomData().containsKey(APP_KEY)) {
                appKey = adNetworkInfo.getCustomData().get(APP_KEY);
                if ((adNetworkInfo.getCustomData().containsKey("rewardAmount"))) {
                    try {
                        this.rewardAmount = Double.parseDouble(adNetworkInfo.getCustomData().get("rewardAmount"));
                    } catch (Throwable t) {
                        Logger.printStackTrace(TAG + " Could not parse amount", t);
                    }
                }
            }
            else {
                Logger.i(TAG + " Init Configurations Error!");
                return;
            }
            // This id from AdManager is passed to both SDK init calls below.
            String thirdPartyUserId = AdManager.getInstance().getThirdPartyUserId();

            try {
                // Order is video listener, video init, interstitial init, interstitial listener;
                // the interstitial listener's init-success callback is what requests the first
                // interstitial load.
                supersonic = SupersonicFactory.getInstance();
                supersonic.setRewardedVideoListener(mRewardedVideoListener);
                supersonic.initRewardedVideo((Activity) context, appKey, thirdPartyUserId);
                supersonic.initInterstitial((Activity) context, appKey, thirdPartyUserId);
                supersonic.setInterstitialListener(interstitialListener);

                // Set once all calls return without throwing; onRewardedVideoInitSuccess also sets
                // it, and a Throwable leaves it false so a later initNetwork may retry.
                isInitialized = true;
            } catch (Throwable t) {
                Logger.printStackTrace(TAG + " SDK Init Error!", t);
                isInitialized = false;
            }
        }
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    @Override
    public void cacheAd(AdConfig config, Callbacks.WithSuccessAndFailure<Double, String> cachingResultListener) {
        Logger.i(TAG + " Cache Ad Called");
        try {
            // Example: with currentScreen empty, a rewarded video for "Home" succeeds when the SDK
            // has one available and binds currentScreen to "Home". A later request for "Level"
            // then fails, while "home" matches because case is ignored, until a close or show-fail
            // callback empties the binding. Success always reports 0.
            if (AdFormat.VIDEO == config.adFormat) {
                if (!config.isRewarded) {
                    Logger.i(TAG + " Non rewarded video is requested !");
                    cachingResultListener.onFailure("Invalid Ad Config.");
                }
                else if (currentScreen.length() != 0 && !currentScreen.equalsIgnoreCase(config.screenName)) {
                    cachingResultListener.onFailure("Ad Caching Failed !");
                }
                else if (supersonic.isRewardedVideoAvailable()) {
                    adConfig = config;
                    currentScreen = config.screenName;
                    cachingResultListener.onSuccess(0D);
                } else {
                    cachingResultListener.onFailure("Ad Caching Failed !");
                }
            } else {
                // Every format other than VIDEO takes this interstitial path, banner and branding
                // included, with the same screen binding on currentInterstitialScreen.
                if (config.isRewarded) {
                    Logger.i(TAG + " Rewarded interstitial is requested !");
                    cachingResultListener.onFailure("Invalid Ad Config.");
                }
                else if (currentInterstitialScreen.length() != 0 && !currentInterstitialScreen.equalsIgnoreCase(config.screenName)) {
                    cachingResultListener.onFailure("Ad Caching Failed !");
                }
                else if (supersonic.isInterstitialReady()) {
                    adConfigInterstitial = config;
                    currentInterstitialScreen = config.screenName;
                    cachingResultListener.onSuccess(0D);
                } else {
                    cachingResultListener.onFailure("Ad Caching Failed !");
                }
            }
        } catch (Throwable ex) {
            // A Throwable, such as the NullPointerException from a null supersonic before init,
            // clears that format's binding so the next request starts unbound; formats other than
            // video and interstitial keep theirs.
            if(AdFormat.VIDEO == config.adFormat)
                currentScreen = "";
            else if(AdFormat.INTERSTITIAL == config.adFormat)
                currentInterstitialScreen = "";
            Logger.i(TAG + ex.getLocalizedMessage());
            cachingResultListener.onFailure("Ad Caching Failed");
        }
    }

    @Override
    public void showAd(AdConfig config, Callbacks.WithOnlyFailure<String> showAdFailureCallback) {
        Logger.i(TAG + " Play Ad Called");
        // Repeats cacheAd's config and screen checks, then stores the config before showing so
        // listener callbacks report against this request. Success gives no callback here; the
        // display is reported through the listeners.
        if (AdFormat.VIDEO == config.adFormat) {
            if (!config.isRewarded) {
                Logger.i(TAG + " Non rewarded video is requested !");
                requestFailed("Invalid Ad Config !", showAdFailureCallback);
                return;
            }
            if(currentScreen.length() != 0 && !currentScreen.equalsIgnoreCase(config.screenName)) {
                requestFailed("Ad Not Available !", showAdFailureCallback);
                return;
            }
            adConfig = config;
            try {
                if (supersonic.isRewardedVideoAvailable()) {
                    supersonic.showRewardedVideo();
                }
                else {
                    Logger.i(TAG + " Rewarded Ad is currently not available!!");
                    // Freeing the binding on a missing ad lets another screen cache next time.
                    currentScreen = "";
                    requestFailed("Ad Not Available !", showAdFailureCallback);
                }
            } catch (Throwable ex) {
                currentScreen = "";
                requestFailed("Ad Not Available !", showAdFailureCallback);
            }
        } else {
            if (config.isRewarded) {
                Logger.i(TAG + " Rewarded interstitial is requested !");
                requestFailed("Invalid Ad Config !", showAdFailureCallback);
                return;
            }
            if(currentInterstitialScreen.length() != 0 && !currentInterstitialScreen.equalsIgnoreCase(config.screenName)) {
                requestFailed("Ad Not Available !", showAdFailureCallback);
                return;
            }
            adConfigInterstitial = config;
            try {
                if (supersonic.isInterstitialReady()) {
                    supersonic.showInterstitial();
                }
                else {
                    Logger.i(TAG + " Ad is currently not available!!");
                    currentInterstitialScreen = "";
                    requestFailed("Ad Not Available !", showAdFailureCallback);
                }
            } catch (Throwable ex) {
                currentInterstitialScreen = "";
                requestFailed("Ad Not Available !", showAdFailureCallback);
            }
        }
    }

    @Override
    public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> showAdFailureCallback) {

    }

    @Override
    public void adClosed(AdConfig adConfig) {

    }

    /**
     * Shared exit that hands each show failure message to the caller's callback.
     */
    private void requestFailed(String msg, Callbacks.WithOnlyFailure<String> playAdErrorListener) {
        playAdErrorListener.onFailure(msg);
    }

    @Override
    public boolean isAdCached(AdConfig adConfig) {
        try {
            // Returns SDK readiness only when the format's binding is empty or equals the config's
            // screen name ignoring case. A mismatch, such as bound "Home" against "Level", falls
            // through to false, as does any Throwable.
            if (AdFormat.VIDEO == adConfig.adFormat) {
                if(currentScreen.length() == 0)
                    return supersonic.isRewardedVideoAvailable();
                else if(currentScreen.equalsIgnoreCase(adConfig.screenName))
                    return supersonic.isRewardedVideoAvailable();
            } else {
                if(currentInterstitialScreen.length() == 0)
                    return supersonic.isInterstitialReady();
                else if(currentInterstitialScreen.equalsIgnoreCase(adConfig.screenName))
                    return supersonic.isInterstitialReady();
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Failed to find availability", e);
        }
        return false;
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
        callback.onFailure("Invalid Network !");
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {

    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {

    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        // Rewarded configs report the parsed amount, for example 5.0; all others report 0.
        return adConfig.isRewarded ? rewardAmount : 0;
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        // Case by case: branding and banner give false, interstitial true only when not rewarded,
        // video true only when rewarded, and any other format true.
        if (AdFormat.BRANDING == adConfig.adFormat)
            return false;
        else if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            if (adConfig.isRewarded)
                return false;
        } else if (AdFormat.VIDEO == adConfig.adFormat) {
            if (!adConfig.isRewarded) {
                return false;
            }
        } else if (AdFormat.BANNER == adConfig.adFormat) {
            return false;
        }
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
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean isAdViewed) {
        return true;
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            // Matches on the class of the init Activity, so any instance of that class triggers
            // the resume. The resumed instance replaces the stored context and goes to Supersonic.
            if (activity.getClass().getName().equals(context.getClass().getName())) {
                Logger.i(TAG + " Resumed Supersonic");
                context = activity;
                supersonic.onResume(activity);
            }
        } catch (Throwable t) {
            Logger.printStackTrace(TAG, t);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            // Compares against the class name captured at init, so any Activity of that class
            // pauses the SDK; a Throwable, such as one from a null supersonic, is only logged.
            if (activity.getClass().getName().equals(activityClassName)) {
                Logger.i(TAG + " Paused Supersonic");
                supersonic.onPause(activity);
            }
        } catch (Throwable t) {
            Logger.printStackTrace(TAG, t);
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

    // listener for Rewarded Videos Events
    private RewardedVideoListener mRewardedVideoListener = new RewardedVideoListener() {

        //Invoked when the RewardedVideo ad view has opened.
        @Override
        public void onRewardedVideoAdOpened() {
            Logger.i(TAG + " onRewardedVideoAdOpened");
            // Reports the display against the last stored video config.
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        //Invoked when the RewardedVideo ad view is about to be closed.
        @Override
        public void onRewardedVideoAdClosed() {
            Logger.i(TAG + " onRewardedVideoAdClosed");
            // Reports the close, then unbinds the video screen so another screen can cache.
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            currentScreen = "";
        }

        //Invoked when there is a change in the ad availability status.
        @Override
        public void onVideoAvailabilityChanged(boolean available) {
        }

        //Invoked when the video ad starts playing.
        @Override
        public void onVideoStart() {
            Logger.i(TAG + " onVideoStart");
        }

        //Invoked when the video ad finishes playing.
        @Override
        public void onVideoEnd() {
            Logger.i(TAG + " onVideoEnd");
        }

        //Invoked when the user completed the video and should be rewarded.
        //Placement - the Placement the user completed a video from.
        @SuppressWarnings("unused")
        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            // The granted amount comes from the Placement, not from the rewardAmount field;
            // nothing is reported when the stored config is not rewarded.
            if (adConfig.isRewarded) {
                String rewardName = placement.getRewardName();
                int rewardAmount = placement.getRewardAmount();
                Logger.i(TAG + " onRewardedVideoAdRewarded: rewardName=" + rewardName + ", rewardAmount=" + rewardAmount);
                AdManager.getInstance().adGratified(adConfig, rewardAmount, adNetworkInfo);
            }
        }

        //Invoked when RewardedVideo call to show a rewarded video has failed
        //SupersonicError contains information about the failure.
        @Override
        public void onRewardedVideoShowFail(SupersonicError error) {
            Logger.i(TAG + " " + error.getErrorMessage());
            // A failed show is reported to AdManager as a close, and the binding is cleared as on
            // a normal close.
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            currentScreen = "";
        }

        //Invoked when RewardedVideo init has succeeded.
        @Override
        public void onRewardedVideoInitSuccess() {
            Logger.i(TAG + " onRewardedVideoInitSuccess");
            // Marks the network initialized from the SDK's own callback, apart from initNetwork's
            // assignment.
            isInitialized = true;
        }

        //Invoked when RewardedVideo init function failed.
        //SupersonicError contains information about the failure.
        @Override
        public void onRewardedVideoInitFail(SupersonicError supersonicError) {
            Logger.i(TAG + " onRewardedVideoInitFail : " + supersonicError.toString());
            int errorCode = supersonicError.getErrorCode();
            String msg = supersonicError.getErrorMessage();
            // Only this error code gets the extra log line with code and message; every init
            // failure is logged above and no state changes.
            if (errorCode == 510) {
                Logger.i(TAG + " Supersonic Error code : " + errorCode + " error message :" + msg);
            }
        }
    };

    // listeners for Interstitial Events
    private InterstitialListener interstitialListener = new InterstitialListener() {
        /**
         * Invoked when initialization of Interstitial has succeeded.
         */
        @Override
        public void onInterstitialInitSuccess() {
            // Interstitial loading starts only once init succeeds; the close callback below
            // requests each following load.
            supersonic.loadInterstitial();
        }

        /**
         * Invoked when initialization of Interstitial has failed.
         *
         * @param error - contains information about the failure.
         */
        @Override
        public void onInterstitialInitFailed(SupersonicError error) {
            Logger.i(TAG + " onInterstitialInitFail");
            int errorCode = error.getErrorCode();
            String msg = error.getErrorMessage();
            // As with the video init failure, only this code gets the extra log line.
            if (errorCode == 510) {
                Logger.i(TAG + " Supersonic Error code : " + errorCode + " error message : " + msg);
            }
        }

        /**
         * Invoked when Interstitial Ad is ready to be shown after load function was called.
         */
        @Override
        public void onInterstitialReady() {
        }

        /**
         * Invoked when Interstitial Ad failed to load after load function was called.
         *
         * @param error - contains information about the failure.
         */
        @Override
        public void onInterstitialLoadFailed(SupersonicError error) {
        }

        /**
         * Invoked when the ad is opened and shown on the screen.
         */
        @Override
        public void onInterstitialOpen() {
        }

        /**
         * Invoked when the interstitial ad closes and the user goes back to the application screen.
         */
        @Override
        public void onInterstitialClose() {
            Logger.i(TAG + " onInterstitialAdClosed");
            // Uses the interstitial config stored by cacheAd or showAd, then frees the
            // interstitial screen binding and loads the next interstitial.
            AdManager.getInstance().adClosed(adConfigInterstitial, adNetworkInfo);
            currentInterstitialScreen = "";
            supersonic.loadInterstitial();
        }

        /**
         * Invoked when the Interstitial screen has been shown.
         */
        @Override
        public void onInterstitialShowSuccess() {
            Logger.i(TAG + " onInterstitialShowSuccess");
            // Reports the display against the stored interstitial config.
            AdManager.getInstance().adDisplayed(adConfigInterstitial, adNetworkInfo);
        }

        /**
         * Invoked when the ad fails to be shown.
         *
         * @param error - contains information about the failure.
         */
        @Override
        public void onInterstitialShowFailed(SupersonicError error) {
            Logger.i(TAG + " onInterstitialShowFail");
            // A failed show counts as a close for AdManager and unbinds the screen; unlike
            // onInterstitialClose, no new load is requested.
            AdManager.getInstance().adClosed(adConfigInterstitial, adNetworkInfo);
            currentInterstitialScreen = "";
        }

        /**
         * Invoked when the end user clicked on the interstitial ad.
         */
        @Override
        public void onInterstitialClick() {
            Logger.i(TAG + " onInterstitialAdClicked");
        }

    };

    private boolean sdkEnabled() {
        try {
            // Probes three SDK classes by reflection; if any is absent the Throwable is caught and
            // false returned.
            Class.forName("com.supersonic.mediationsdk.sdk.Supersonic");
            Class.forName("com.supersonic.mediationsdk.model.Placement");
            Class.forName("com.supersonic.mediationsdk.logger.SupersonicError");
            return true;
        } catch (Throwable ignore) {
            Logger.e(TAG + " SDK not found");
        }
        return false;
    }
}

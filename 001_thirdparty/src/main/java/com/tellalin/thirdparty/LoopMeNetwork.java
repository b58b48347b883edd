/*
 * Bridges the Tellalin AdNetwork interface to two LoopMe managers. Interstitial caching and
 * showing go to the interstitial manager, banner loading and teardown go to the banner manager,
 * and cache or show requests in other formats fail through their callbacks. initNetwork must
 * succeed first, because it builds both managers and stores the Activity context that banner
 * loading needs. The adapter also registers for application-wide activity lifecycle events. It
 * forwards resume, pause and destroy to the banner manager only for the activity class recorded
 * when the banner was loaded.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Keep;

import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.thirdparty.LoopMe.LoopMeBannerManager;
import com.tellalin.thirdparty.LoopMe.LoopMeInterstitialManager;

/**
 * Adapter that exposes LoopMe interstitials and banners to the Tellalin ad layer. It also listens to
 * activity lifecycle events so the banner follows the activity it was loaded in.
 */
@Keep
public class LoopMeNetwork implements AdNetwork, Application.ActivityLifecycleCallbacks {

    /**
     * Both managers are created together in initNetwork and stay null until it succeeds.
     */
    private LoopMeBannerManager bannerManager;
    private LoopMeInterstitialManager interstitialManager;
    private Context context = null;
    private boolean isInitialized = false;
    /**
     * Holds the server-supplied network settings; its custom data must contain an AppKey entry for
     * init to succeed.
     */
    private AdNetworkInfo adNetworkInfo = null;
    private static final String APP_KEY = "AppKey";
    private static final String TAG = LoopMeNetwork.class.getName();

    @Override
    public void initNetwork(Context context, AdNetworkInfo nwInfo) {

        Logger.d(TAG + " init network called!!");
        // The lock is on the class object, so concurrent init calls from any instance run one
        // after another. The failure returns leave isInitialized false, so a later call runs the
        // checks again.
        synchronized (LoopMeNetwork.class) {
            if (isInitialized) {
                Logger.d(TAG + " init network already initialized !");
                return;
            } else if (!sdkEnabled()) {
                Logger.d(TAG + " Init Error!");
                return;
            }

            if (!(context instanceof Activity)) {
                Logger.d(TAG + " Init Configurations Error . Needs Activity context");
                return;
            }
            this.context = context;
            this.adNetworkInfo = nwInfo;
            ((Activity) context).getApplication().registerActivityLifecycleCallbacks(this);

            if (!extrasAreValid()) {
                Logger.d(TAG + " Init Configurations Error.");
            } else {
                String app_key = this.adNetworkInfo.getCustomData().get(APP_KEY);
                // With Tellalin debugging on, the configured key is replaced by a fixed literal
                // for the banner manager; cacheAd does its own swap for interstitials.
                if (TellalinAds.Debugging.isEnabled()) {
                    app_key = "test_mpu";
                }
                bannerManager = new LoopMeBannerManager(app_key);
                interstitialManager = new LoopMeInterstitialManager(this.adNetworkInfo, context);
                isInitialized = true;
            }
        }
    }

    /**
     * Reports whether both LoopMe classes can be loaded; any Throwable, such as a missing class,
     * counts as absent.
     */
    private boolean sdkEnabled() {
        try {
            Class.forName("com.loopme.LoopMeInterstitial");
            Class.forName("com.loopme.LoopMeBanner");
            return true;
        } catch (Throwable t) {
            Logger.e(TAG + " SDK not found");
            return false;
        }
    }

    private boolean extrasAreValid() {
        // True only when the settings, their custom data map and an AppKey entry all exist; the
        // entry's value itself is not checked.
        return !(adNetworkInfo == null || adNetworkInfo.getCustomData() == null || !this.adNetworkInfo.getCustomData().containsKey(APP_KEY));
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    @Override
    public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> onCachingComplete) {
        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            // The key is read on each call rather than cached, so the debug swap follows the
            // current debugging state.
            String app_key = this.adNetworkInfo.getCustomData().get(APP_KEY);
            if (TellalinAds.Debugging.isEnabled()) {
                app_key = "test_interstitial_l";
            }
            interstitialManager.fetchAd(adConfig, onCachingComplete, app_key);
        } else {
            onCachingComplete.onFailure("Invalid Ad Format. Ad Not Available.");
        }
    }

    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> onAdPlayingFailed) {
        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            interstitialManager.showAd(adConfig, onAdPlayingFailed);
        } else {
            onAdPlayingFailed.onFailure("Invalid Ad Format. Ad Not Available.");
        }
    }

    @Override
    public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> onAdPlayingFailed) {

    }

    @Override
    public void adClosed(AdConfig adConfig) {

    }

    @Override
    public boolean isAdCached(AdConfig adConfig) {
        // Only interstitials can report a cached ad. Any Throwable from the lookup, including one
        // thrown before init built the manager, is logged and reported as false.
        try {
            if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
                return interstitialManager.isInterstitialAvailable(adConfig);
            }
        } catch (Throwable t) {
            Logger.printStackTrace(TAG + " Failed to find availability", t);
        }
        return false;
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
        bannerManager.destroyBanner(adConfig);
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            // Formats other than interstitial and banner are ignored.
            interstitialManager.notifyCachingTimeout();
        } else if (AdFormat.BANNER == adConfig.adFormat) {
            bannerManager.notifyCachingTimeout();
        }
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        // No value is reported for this network; the result is always 0.
        return 0;
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        return AdFormat.INTERSTITIAL == adConfig.adFormat || AdFormat.BANNER == adConfig.adFormat;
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
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerView, Callbacks.WithSuccessAndFailure<AdCampaign, String> bannerLoadingCallbacks) {


        // context stays null until initNetwork passes its Activity check; until then instanceof is
        // false and the callback gets the failure.
        if (context instanceof Activity) {
            // The activity's class name is recorded so the lifecycle callbacks below can tell
            // which activity owns the banner. Any activity of that class matches, not just this
            // instance.
            bannerManager.setCallingActivity(((Activity) context).getClass().getName());
            bannerManager.loadBanner(adConfig, bannerView, bannerLoadingCallbacks, context);
        } else {
            bannerLoadingCallbacks.onFailure("Activity Needed.");
        }
    }

    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean forCachedAd) {
        // Every campaign is accepted.
        return true;
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {


    }

    @Override
    public void onActivityResumed(Activity activity) {
        // bannerManager stays null when the AppKey extra was missing at init
        if (bannerManager != null && activity.getClass().getName().equals(bannerManager.getCallingActivity())) {
            bannerManager.resume();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Matching is by class name only, the same test used on resume.
        if (bannerManager != null && activity.getClass().getName().equals(bannerManager.getCallingActivity())) {
            bannerManager.pause();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Destroying an activity of the recorded class also releases the banner, so it goes away
        // together with the screen it was loaded in.
        if (bannerManager != null && activity.getClass().getName().equals(bannerManager.getCallingActivity())) {
            bannerManager.destroy();
        }
    }
}

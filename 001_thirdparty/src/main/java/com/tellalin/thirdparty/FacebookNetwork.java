/*
 * Adapts the com.facebook.ads SDK to the AdNetwork interface for interstitials and banners.
 * initNetwork checks that the SDK classes load and that an Activity context and custom data were
 * supplied. It then registers this object for the Application's activity lifecycle callbacks and
 * builds the interstitial and banner managers. Full-screen calls go to the interstitial manager
 * whatever the format, banner calls go to the banner manager, and each destroyed activity is
 * passed to the banner manager. supportsAdConfig refuses VIDEO and rewarded interstitials, and
 * getAdVC always reports 0.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Keep;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.thirdparty.Facebook.FacebookBannerManager;
import com.tellalin.thirdparty.Facebook.FacebookInterstitialManager;

/**
 * Implement adnetwork interface for Facebook
 */

@Keep
public class FacebookNetwork implements AdNetwork, Application.ActivityLifecycleCallbacks {

    private static final String TAG = FacebookNetwork.class.getName();
    /**
     * Read directly from the custom data map; Map.get gives null when the key is absent, so the
     * managers may receive a null id.
     */
    private static final String TEST_DEVICE_ID = "TestDeviceId";
    private AdNetworkInfo adNetworkInfo;

    /**
     * Guarded by the class-wide lock; once true, later initNetwork calls return at once.
     */
    private boolean isInitialized = false;
    /**
     * Set only by a successful init and always to an Activity; loadBannerAd needs it to post work
     * to the UI thread.
     */
    private Context context = null;

    /**
     * Both managers are null until initNetwork succeeds.
     */
    private FacebookBannerManager facebookBannerManager;
    private FacebookInterstitialManager facebookInterstitialManager;

    public FacebookNetwork() {

    }

    /**
     * Locks on the class object, so init calls on any instance run one at a time. The SDK check
     * comes before the context check, and each failed check returns without setting isInitialized,
     * so a later call can retry.
     */
    public void initNetwork(Context context, AdNetworkInfo adNetworkInfo) {
        Logger.d(TAG + " Init network called !");
        synchronized (FacebookNetwork.class) {
            if (isInitialized) {
                Logger.d(TAG + " Network already initialized !");
                return;
            }

            // sdkEnabled has already logged the reason.
            if (!sdkEnabled()) {
                return;
            }

            if (!(context instanceof Activity)) {
                Logger.d(TAG + " Init Configurations Error ! Needs Activity context");
                return;
            }

            if (extrasAreValid(adNetworkInfo)) {
                this.context = context;
                // Registering on the Application lets this object hear about every activity in the
                // app, not only the one passed in.
                Application application = ((Activity) context).getApplication();
                application.registerActivityLifecycleCallbacks(this);

                this.adNetworkInfo = adNetworkInfo;
                String testDeviceId = adNetworkInfo.getCustomData().get(TEST_DEVICE_ID);

                facebookBannerManager = new FacebookBannerManager(adNetworkInfo, testDeviceId);
                facebookInterstitialManager = new FacebookInterstitialManager(adNetworkInfo, testDeviceId);

                Logger.d(TAG + " Network initialized !");
                // Set last, after both managers exist.
                isInitialized = true;
            } else {
                Logger.d(TAG + " Configurations Error !");
            }
        }
    }

    @Override
    public boolean isTellalinNetwork() {
        return false;
    }

    @Override
    public boolean isInitialised() {
        return isInitialized;
    }

    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    /**
     * Only onActivityDestroyed does any work; the other lifecycle callbacks are required by the
     * interface and left empty.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.d(TAG + " " + activity.getClass().getName() + " destroyed");
        // Every destroyed activity in the app is passed to the banner manager, not only the
        // Activity given at init.
        facebookBannerManager.destroy(activity);
    }

    @Override
    public void cacheAd(final AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {
        // Every format, VIDEO included, is fetched as an interstitial.
        facebookInterstitialManager.fetchAd(adConfig, callbacks, context);
    }

    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean isCampaignCached) {
        return true;
    }

    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback) {
        Logger.d(TAG + " Play interstitial called !");
        facebookInterstitialManager.showAd(adConfig, failureCallback);
    }

    @Override
    public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> withSuccessAndFailure) {
        //supports only full screen
        return;
    }

    @Override
    public void adClosed(AdConfig adConfig) {
        //nothing to do here
    }

    @Override
    public boolean isAdCached(AdConfig adConfig) {
        Logger.d(TAG + " Facebook isAdCached called !");
        // Answers for any format by asking the interstitial manager.
        return facebookInterstitialManager.isInterstitialAvailable(adConfig);
    }

    /**
     * Loads a banner ad on the UI thread; needs an Activity context.
     */
    @Override
    public void loadBannerAd(AdConfig adConfig, final BannerUnit bannerUnit, final Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        Logger.d(TAG + " Load Banner called");
        // The context is null before a successful init, so calls made earlier take the failure
        // branch.
        if (context instanceof Activity) {
            final AdConfig config = adConfig;
            try {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        facebookBannerManager.loadBanner(config, context, bannerUnit, callbacks);
                    }
                });
            } catch (Throwable e) {
                // Only a failure to post the runnable is caught here; a throw inside run() happens
                // later on the UI thread.
                callbacks.onFailure(" load banner Failed");
            }
        } else {
            callbacks.onFailure("Banner Load Failed ! Needs Activity context !");
        }
    }

    private boolean extrasAreValid(AdNetworkInfo adNetworkInfo) {
        return adNetworkInfo != null && adNetworkInfo.getCustomData() != null;
    }

    public void onBackPressed() {
        //nothing needs to be done here
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {
        facebookBannerManager.destroyBanner(adConfig);
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        // VIDEO timeouts are ignored.
        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            facebookInterstitialManager.notifyCachingTimeout();

        } else if (AdFormat.BANNER == adConfig.adFormat) {
            facebookBannerManager.notifyCachingTimeout();
        }
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        // No reward amount is read for this network, so every config gets 0.
        return 0;
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        // Accepts non-rewarded INTERSTITIAL and any other format except BRANDING and VIDEO, such
        // as BANNER.
        if (AdFormat.BRANDING == adConfig.adFormat) {
            return false;
        }
        if (AdFormat.INTERSTITIAL == adConfig.adFormat && adConfig.isRewarded) {
            return false;
        }
        if (AdFormat.VIDEO == adConfig.adFormat) {
            return false;
        }
        return true;
    }

    /**
     * True only when all three classes load; any load failure is logged and gives false.
     */
    private boolean sdkEnabled() {
        try {
            Class.forName("com.facebook.ads.Ad");
            Class.forName("com.facebook.ads.AdError");
            Class.forName("com.facebook.ads.AdSettings");

            return true;
        } catch (Throwable ignore) {
            Logger.e(TAG + " SDK not found");
        }
        return false;
    }
}

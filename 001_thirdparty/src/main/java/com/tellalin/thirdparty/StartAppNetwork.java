/*
 * Adapts the StartApp SDK to the AdNetwork interface so the host SDK can cache, query and show
 * interstitial and video ads through it. initNetwork must run first: it requires an Activity
 * context, the SDK classes on the classpath and an app id in custom data, then initializes the SDK
 * and builds one interstitial manager and one video manager. Later calls dispatch on the config's
 * ad format to the matching manager. Banners are refused, and container ads and closes do nothing.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.thirdparty.StartApp.StartAppInterstitialManager;
import com.tellalin.thirdparty.StartApp.StartAppVideoManager;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

@Keep
public class StartAppNetwork implements AdNetwork {
    private final static String TAG = StartAppNetwork.class.getName();
    private AdNetworkInfo adNetworkInfo;
    /**
     * Key in the network's custom data map whose value is passed to StartAppSDK.init as the app
     * id.
     */
    private final static String APP_ID = "appId";
    /**
     * Both managers stay null until initNetwork succeeds, and every format-dispatching method
     * below reads them.
     */
    private StartAppInterstitialManager interstitialManager;
    private StartAppVideoManager videoManager;
    /**
     * Set only after the SDK call and both manager constructors finish without throwing, so a
     * failed attempt leaves room for another initNetwork call.
     */
    private boolean isInitialized = false;
    /**
     * Kept for onBackPressed, which hands it to the SDK; null until initialization passes its
     * checks.
     */
    private Context context;

    @Override
    public void initNetwork(Context context, AdNetworkInfo adNetworkInfo) {
        this.adNetworkInfo = adNetworkInfo;
        // The lock is the class object, so concurrent initNetwork calls on any instance run one at
        // a time, while the initialized flag they test belongs to each instance.
        synchronized (StartAppNetwork.class) {
            if (isInitialized) {
                Logger.d(TAG + " Already initialized !");
                return;
            }
            // The SDK init call below casts the context to Activity, so an application or service
            // context stops here before any SDK call.
            if (!(context instanceof Activity)) {
                Logger.d(TAG + " Init Configurations Error. Needs Activity context");
                return;
            }

            // Stops before any StartApp class is touched when the library is absent from the
            // build.
            if (!sdkEnabled()) {
                Logger.d(TAG + " Init Configurations Error !");
                return;
            }

            this.context = context;
            try {
                if (extrasAreValid(adNetworkInfo)) {
                    this.adNetworkInfo = adNetworkInfo;
                    // extrasAreValid only checks that the key exists.
                    String appId = adNetworkInfo.getCustomData().get(APP_ID);
                    StartAppSDK.init((Activity) context, appId, false);
                    StartAppAd.disableSplash();
                    interstitialManager = new StartAppInterstitialManager(this.adNetworkInfo, context);
                    videoManager = new StartAppVideoManager(this.adNetworkInfo, context);
                    isInitialized = true;
                } else {
                    Logger.d(TAG + " Init Configurations Error");
                }
            } catch (Throwable t) {
                // Any Throwable from the SDK or the manager constructors is logged and swallowed;
                // the flag stays false.
                Logger.printStackTrace(TAG + " Init Configurations Error or SDK Error !", t);

            }

        }
    }

    /**
     * A null info or null custom data map yields false rather than an exception.
     */
    private boolean extrasAreValid(AdNetworkInfo adNetworkInfo) {
        return adNetworkInfo != null && adNetworkInfo.getCustomData() != null && adNetworkInfo.getCustomData().containsKey(APP_ID);
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    @Override
    public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> cachingResultListener) {
        Logger.d(TAG + " Cache Ad called !");
        // Interstitial and video requests go to their managers along with the listener; any other
        // format, such as banner, fails at once with a message.
        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            interstitialManager.fetchAd(adConfig, cachingResultListener);
        } else if (AdFormat.VIDEO == adConfig.adFormat) {
            videoManager.fetchAd(adConfig, cachingResultListener);
        } else {
            cachingResultListener.onFailure("Invalid Ad Format. Ad Not Available.");
        }

    }

    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> showAdFailureCallback) {
        Logger.d(TAG + " Play Ad Called");

        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            interstitialManager.showAd(adConfig, showAdFailureCallback);
        } else if (AdFormat.VIDEO == adConfig.adFormat) {
            videoManager.showAd(adConfig, showAdFailureCallback);
        }
        else
            showAdFailureCallback.onFailure("Invalid Ad Format. Ad Not Available.");
    }

    /**
     * No container display: the listener is never called.
     */
    @Override
    public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> showAdFailureCallback) {

    }

    @Override
    public void adClosed(AdConfig adConfig) {

    }

    @Override
    public boolean isAdCached(AdConfig adConfig) {
        // A Throwable from a manager, including the NullPointerException raised when
        // initialization never built it, is logged and turns into false; formats other than
        // interstitial and video also give false.
        try {
            if (AdFormat.INTERSTITIAL == adConfig.adFormat)
                return interstitialManager.isInterstitialAvailable(adConfig);
            else if (AdFormat.VIDEO == adConfig.adFormat)
                return videoManager.isVideoAvailable(adConfig);
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Failed to find availability", e);
        }
        return false;
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
        callback.onFailure("Invalid ad format");
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {

    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        // Forwards the timeout only to the manager of the config's format; other formats are
        // ignored.
        if(AdFormat.INTERSTITIAL == adConfig.adFormat)
            interstitialManager.notifyCachingTimeout();
        if(AdFormat.VIDEO == adConfig.adFormat)
            videoManager.notifyCachingTimeout();
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        return 0;
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        // Accepts non-rewarded interstitials and any video, rewarded or not; a rewarded
        // interstitial, a banner or any other format gets false.
        if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
            if (!adConfig.isRewarded)
                return true;
        } else if (AdFormat.VIDEO == adConfig.adFormat) {
            return true;
        } else if (AdFormat.BANNER == adConfig.adFormat) {
            return false;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        Logger.d(TAG + " Handle back press");
        // Passes the context saved by a successful init; before that it is null.
        StartAppAd.onBackPressed(context);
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

    private boolean sdkEnabled() {
        try {
            // Class.forName throws when the StartApp class is absent, which is caught and reported
            // as false.
            Class.forName("com.startapp.android.publish.adsCommon.StartAppSDK");
            return true;
        } catch (Throwable ignore) {
            Logger.e(TAG + " SDK not found");
        }
        return false;
    }
}

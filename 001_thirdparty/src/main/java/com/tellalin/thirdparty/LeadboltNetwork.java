/*
 * Adapts the AppTracker SDK to the AdNetwork interface for non-rewarded video and interstitial
 * ads, mapped to the "video" and "inapp" placements. A single held AdConfig acts as a lock: the
 * first cacheAd, showAd or isAdCached stores a clone, calls with an unequal config fail, and a
 * close, failure or timeout releases it. cacheAd either succeeds at once or starts a load whose
 * result reaches the stored callback through AdListener. That load is guarded by isTimedOut so
 * notifyCachingTimeout can cancel it. showAd plays a ready ad, and AdListener forwards display and
 * close to AdManager.
 */
package com.tellalin.thirdparty;

import android.content.Context;
import android.support.annotation.Keep;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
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
public class LeadboltNetwork implements AdNetwork {
    private static final String TAG = LeadboltNetwork.class.getName();
    private boolean isInitialized = false;
    private AdNetworkInfo adNetworkInfo;
    /**
     * Created at init; a cacheAd before a successful init fails through its catch because this is
     * still null.
     */
    private AdListener listener;
    private Context context;
    /**
     * Clone of the config that holds the network; null means it is free.
     */
    private AdConfig adConfig;
    // True while no cache request is pending, so results the SDK caches on its own are ignored.
    private boolean isTimedOut = true;
    /**
     * Callback of the pending cache request, answered at most once by AdListener.
     */
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    /**
     * Failure callback of the last showAd, used when a display fails.
     */
    private Callbacks.WithOnlyFailure<String> showCallback;
    @Override
    public void initNetwork(Context context, AdNetworkInfo info) {
        Logger.i(TAG + " Init network called!!");
        // Serialized on the class object, while isInitialized belongs to each instance.
        synchronized (LeadboltNetwork.class) {
            if (isInitialized) {
                Logger.i(TAG + " Network already initialized !");
                return;
            }
            if (!sdkEnabled()) {
                return;
            }
            // Stored before the key check, so a config error still leaves info and context set.
            adNetworkInfo = info;
            this.context = context;
            if (adNetworkInfo == null || adNetworkInfo.getCustomData() == null || !adNetworkInfo.getCustomData().containsKey("ApiKey")) {
                Logger.i(TAG + " Init Configurations Error !");
                return;
            }
            String apiKey = adNetworkInfo.getCustomData().get("ApiKey");
            try {
                // Starts the session with auto-caching. The listener is installed before
                // isInitialized is set, so a throw leaves the network uninitialized for a retry.
                AppTracker.startSession(context, apiKey, AppTracker.ENABLE_AUTO_CACHE);
                listener = new AdListener();
                AppTracker.setModuleListener(listener);
                Logger.i(TAG + " Network initialized !");
                isInitialized = true;
            } catch (Throwable e) {
                Logger.printStackTrace(TAG + " SDK Init error or SDK error", e);
            }
        }
    }

    /**
     * Cancels the pending request: AdListener then ignores cache events, and the held config is
     * released.
     */
    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        isTimedOut = true;
        String reason = " Time Out In Fetching Ad";
        Logger.i(TAG  + reason);
        this.adConfig = null;
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        return 0;
    }

    /**
     * Serves only non-rewarded video and non-rewarded interstitials. BRANDING, BANNER and any
     * rewarded INTERSTITIAL or VIDEO give false, and the remaining cases give true.
     */
    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        if (AdFormat.BRANDING == adConfig.adFormat) {
            return false;
        } else if (AdFormat.INTERSTITIAL == adConfig.adFormat && adConfig.isRewarded) {
            return false;
        } else if (AdFormat.VIDEO == adConfig.adFormat && adConfig.isRewarded) {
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
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    @Override
    public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback) {
        Logger.i(TAG + " cache Ad called !");
        try {

            // Lock check with AdConfig.equals. For example, while a clone of a video config is
            // held, an interstitial request fails here without changing any state.
            if (this.adConfig != null && !adConfig.equals(this.adConfig)) {
                callback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            } else if (this.adConfig == null) {
                this.adConfig = adConfig.clone();
            }
            // Every format other than INTERSTITIAL uses the "video" placement.
            String placement = "video";
            if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
                placement = "inapp";
            }
            // The listener gets the caller's config, not the clone, and later display and close
            // events report this one.
            listener.setAdConfig(adConfig);
            // A ready ad succeeds at once and isTimedOut stays true, so no cached event is passed
            // on for this request.
            if (AppTracker.isAdReady(placement)) {
                callback.onSuccess(0.0);
            } else {
                this.callback = callback;
                // Arms the pending request before loading, so a cached or failed event can reach
                // the stored callback.
                isTimedOut = false;
                AppTracker.loadModuleToCache(context, placement);
            }
        } catch (Throwable e) {
            // An error releases the lock and disarms the pending request.
            this.adConfig = null;
            isTimedOut = true;
            Logger.printStackTrace(TAG + e.getMessage(), e);
            callback.onFailure("Cache ad Failed");
        }
    }

    /**
     * Follows the same lock rule as cacheAd. A ready ad is displayed and its outcome is reported
     * through AdListener, with no success callback. Failures go through requestFailed, which
     * releases the lock.
     */
    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback) {
        Logger.i(TAG + " Show ad called !");

        try {
            if (this.adConfig != null && !adConfig.equals(this.adConfig)) {
                failureCallback.onFailure("Fetch ad Failed. Wrong AdConfig.");
                return;
            } else if (this.adConfig == null) {
                this.adConfig = adConfig.clone();
            }
            String placement = "video";
            if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
                placement = "inapp";
            }
            if (AppTracker.isAdReady(placement)) {
                // Kept so onModuleFailed can report a display failure to this caller.
                showCallback = failureCallback;
                AppTracker.loadModule(context, placement);
            } else {

                Logger.i(TAG + " No ad is currently available !");
                requestFailed("Show ad failed", failureCallback);
            }
        } catch (Throwable e) {
            requestFailed("Show ad failed", failureCallback);
        }
    }

    @Override
    public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {

    }

    @Override
    public void adClosed(AdConfig adConfig) {

    }

    /**
     * Releases the lock before reporting, so the caller can retry with any config.
     */
    private void requestFailed(String message, Callbacks.WithOnlyFailure<String> failureCallback) {
        this.adConfig = null;
        failureCallback.onFailure(message);
    }

    @Override
    public boolean isTellalinNetwork() {
        return false;
    }

    @Override
    public void onBackPressed() {

    }

    /**
     * Also takes the lock when it is free, so a readiness check alone blocks other configs until a
     * close, failure or timeout.
     */
    @Override
    public boolean isAdCached(AdConfig adConfig) {
        try {
            if (this.adConfig != null && !adConfig.equals(this.adConfig)) {
                Logger.e("Fetch ad Failed. Wrong AdConfig.");
                return false;
            } else if (this.adConfig == null) {
                this.adConfig = adConfig.clone();
            }
            String placement = "video";
            if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
                placement = "inapp";
            }
            return AppTracker.isAdReady(placement);
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Failed to find availability", e);
            return false;
        }
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> withSuccessAndFailure) {
        withSuccessAndFailure.onFailure("Invalid Network !");
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {

    }

    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean isSmartCache) {
        return true;
    }

    /**
     * Receives SDK events for both placements; config is the one last set by cacheAd.
     */
    private class AdListener implements AppModuleListener {

        private AdConfig config;

        void setAdConfig(AdConfig config) {
            this.config = config;
        }

        @Override
        public void onModuleCached(String location) {
            Logger.i(TAG + " Ad Received");
            // Only a pending request is answered, and isTimedOut is set first so a second cached
            // event cannot answer it twice.
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onSuccess(0.0);
            }
        }

        @Override
        public void onModuleLoaded(String location) {
            Logger.i(TAG + " Ad Displayed");
            AdManager.getInstance().adDisplayed(config, adNetworkInfo);
        }

        @Override
        public void onModuleClicked(String location) {

        }

        @Override
        public void onModuleClosed(String location, boolean viewCompleted) {
            Logger.i(TAG + " Ad Closed " + location);
            // A fully viewed ad is reported as completed, otherwise as closed; in both cases the
            // lock is released.
            if (viewCompleted) {
                AdManager.getInstance().adCompleted(config, adNetworkInfo);
            } else {
                AdManager.getInstance().adClosed(config, adNetworkInfo);
            }
            adConfig = null;
        }

        @Override
        public void onModuleFailed(String location, String error, boolean isCache) {
            Logger.i(TAG + " Ad Load Failed " + error);
            // A display failure goes to the show caller and releases the held config. A cache
            // failure releases it only while a cache request is still pending.
            if (!isCache) {
                requestFailed("Show ad failed " + error, showCallback);
            } else if (!isTimedOut) {
                isTimedOut = true;
                callback.onFailure("Ad load failed " + error);
                adConfig = null;
            }
        }
    }

    /**
     * True when the AppTracker class can be loaded; otherwise it logs and returns false, and
     * initNetwork stops.
     */
    private boolean sdkEnabled() {
        try {
            Class.forName("com.apptracker.android.track.AppTracker");
        } catch (Throwable ignore) {
            Logger.e(TAG+" SDK not found");
            return false;
        }
        return true;
    }
}

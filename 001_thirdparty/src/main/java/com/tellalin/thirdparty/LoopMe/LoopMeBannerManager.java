/*
 * Wraps one LoopMe banner behind the SDK's load, timeout, lifecycle and destroy calls. loadBanner
 * claims the manager for a config, attaches a new view to the unit's first container, binds the
 * network banner to that view and starts loading. The inner listener then reports the outcome
 * once, through the callback stored by that load. The isTimedOut flag is the shared gate: a load
 * start clears it, and the first load result, a timeout or a caught error sets it. destroy clears
 * the banner, the view and the config, which frees the manager for another config.
 */
package com.tellalin.thirdparty.LoopMe;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.loopme.LoopMeBanner;
import com.loopme.LoopMeBannerView;
import com.loopme.common.LoopMeError;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

/**
 * Loads one LoopMe banner, in a LoopMeBannerView placed in the first container of a BannerUnit,
 * for one AdConfig at a time. The activity it was loaded from (by class name) pauses, resumes and
 * destroys it through the network's lifecycle callbacks.
 */
public class LoopMeBannerManager {

    private static final String TAG = LoopMeBannerManager.class.getName();
    /**
     * Passed to LoopMeBanner.getInstance on every load.
     */
    private String appKey;
    /**
     * Only stored and returned here, for callers that match it against an activity.
     */
    private String callingActivity;
    private LoopMeBanner banner = null;
    private LoopMeBannerView bannerView = null;
    /**
     * Copy of the config that claimed this manager; null means free. Calls with an unequal config
     * are refused until destroy clears it.
     */
    private AdConfig loopMeAdConfig = null;
    /**
     * Set by each load that reaches the network and read later by the listener.
     */
    private Callbacks.WithSuccessAndFailure<AdCampaign, String> callback;
    private boolean isTimedOut;

    public LoopMeBannerManager(String appKey) {
        this.appKey = appKey;
    }

    public void setCallingActivity(String callingActivity) {
        this.callingActivity = callingActivity;
    }

    public String getCallingActivity() {
        return callingActivity;
    }

    public void loadBanner(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback, Context context) {
        Logger.d(TAG + " Load banner called !");
        try {
            // For example, config A has loaded and config B calls: B gets "Wrong AdConfig" and A's
            // banner is left untouched.
            if (loopMeAdConfig != null && !adConfig.equals(loopMeAdConfig)) {
                callback.onFailure("Wrong AdConfig");
                return;
            }
            if (loopMeAdConfig == null) {
                // The first caller claims the manager, and later calls are compared against this
                // stored copy.
                loopMeAdConfig = adConfig.clone();
            }

            // An existing banner counts as loaded. Release it with destroyBanner before a new one
            // can be loaded.
            if (banner != null) {
                callback.onSuccess(null);
                return;
            }
            this.callback = callback;

            // Only the first container is used. An empty list throws, and the catch turns that
            // into a failure.
            TellalinBannerView bannerContainer = bannerUnit.getContainerList().get(0);
            bannerView = new LoopMeBannerView(context);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bannerContainer.addView(bannerView, layoutParams);

            // The cast needs an Activity. Any other context throws into the catch, and destroy
            // there takes out the view already added.
            banner = LoopMeBanner.getInstance(appKey, (Activity) context);
            banner.bind(bannerView);
            banner.setListener(new LoopMeBannerListener());
            banner.load();
            // Reopens the gate so the listener reports this load.
            isTimedOut = false;
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Load banner failed", e);
            // destroy also releases the config, so another config may load. Setting the flag makes
            // the listener ignore any result that still arrives.
            destroy();
            isTimedOut = true;
            callback.onFailure("Banner Loading Failed");
        }
    }

    public void destroyBanner(AdConfig adConfig) {
        // Only the claiming config can destroy. With no held config nothing happens, because
        // equals with null is false by its contract.
        if (adConfig.equals(loopMeAdConfig)) {
            destroy();
        }
    }

    /**
     * Ends the wait: the pending banner is released and a later load result is not reported.
     */
    public void notifyCachingTimeout() {
        Logger.e(TAG + " Time Out In Fetching Banner");
        isTimedOut = true;
        destroy();
    }

    public void resume() {
        if (banner != null) {
            Logger.d(TAG + " Banner resumed");
            banner.resume();
        }
    }

    public void pause() {
        if (banner != null) {
            Logger.d(TAG + " Banner paused");
            banner.pause();
        }
    }

    /**
     * Releases the banner, takes its view out of the container and frees the held config.
     */
    public void destroy() {
        if (banner != null) {
            Logger.d(TAG + " Banner destroyed");
            banner.destroy();
            banner = null;
        }
        if (bannerView != null && bannerView.getParent() != null) {
            ((ViewGroup) bannerView.getParent()).removeView(bannerView);
        }
        bannerView = null;
        loopMeAdConfig = null;
    }

    private class LoopMeBannerListener implements LoopMeBanner.Listener {

        @Override
        public void onLoopMeBannerLoadSuccess(LoopMeBanner loopMeBanner) {
            Logger.d(TAG + " Banner Loaded !");
            // The result is ignored after a timeout or a failure. Closing the gate here stops a
            // repeated result from reporting twice.
            if (!isTimedOut) {
                isTimedOut = true;
                loopMeBanner.show();
                callback.onSuccess(null);
            }
        }

        @Override
        public void onLoopMeBannerLoadFail(LoopMeBanner loopMeBanner, LoopMeError error) {
            Logger.d(TAG + " banner onError !! " + error.getMessage());
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onFailure("Banner Load Failed ! " + error.getMessage());
                // The callback hears the failure first, and then the view and the config are freed
                // for a new load.
                destroy();
            }
        }

        @Override
        public void onLoopMeBannerShow(LoopMeBanner loopMeBanner) {
            Logger.d(TAG + " Banner Displayed");
        }

        @Override
        public void onLoopMeBannerHide(LoopMeBanner loopMeBanner) {
        }

        @Override
        public void onLoopMeBannerClicked(LoopMeBanner loopMeBanner) {
        }

        @Override
        public void onLoopMeBannerLeaveApp(LoopMeBanner loopMeBanner) {
        }

        @Override
        public void onLoopMeBannerVideoDidReachEnd(LoopMeBanner loopMeBanner) {
        }

        @Override
        public void onLoopMeBannerExpired(LoopMeBanner loopMeBanner) {
        }
    }
}

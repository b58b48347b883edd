/*
 * Loads Millennial inline banners into the first container of a banner unit and tracks them per
 * AdConfig. loadBanner creates an InlineAd with a new BannerListener and requests it at the size
 * getBannerSize picks from the config's sHeight and sWidth. The listener passes the first of
 * success or failure to the callback of the call that made it, and on success stores the ad in
 * bannerMap. Its isTimedOut flag marks the request as settled, whether by a result or by
 * notifyCachingTimeout, and outcomes after that are ignored. destroyBanner drops both map entries
 * and also runs when the ad reports that it left the application.
 */
package com.tellalin.thirdparty.Millennial;

import com.millennialmedia.InlineAd;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.HashMap;
import java.util.Map;

import static com.millennialmedia.InlineAd.AdSize.BANNER;
import static com.millennialmedia.InlineAd.AdSize.FULL_BANNER;
import static com.millennialmedia.InlineAd.AdSize.LARGE_BANNER;
import static com.millennialmedia.InlineAd.AdSize.LEADERBOARD;
import static com.millennialmedia.InlineAd.AdSize.MEDIUM_RECTANGLE;
import static com.millennialmedia.InlineAd.AdSize.SMART_BANNER;

/**
 * Holds at most one fetched InlineAd per AdConfig, plus the listener of each request still
 * pending. Each listener reports to the callback of the loadBanner call that made it.
 */
public class MillennialBannerManager {
    private static final String TAG = MillennialBannerManager.class.getName();
    /**
     * Filled only by onRequestSucceeded of an unsettled listener; an entry blocks further loads
     * for its config until destroyBanner removes it.
     */
    private Map<AdConfig, InlineAd> bannerMap;
    /**
     * Holds the listener of the latest loadBanner whose request call returned; it stays after
     * settling, so its isTimedOut flag tells loadBanner whether that request is still open.
     */
    private Map<AdConfig, BannerListener> listenerMap;

    public MillennialBannerManager() {
        bannerMap = new HashMap<>();
        listenerMap = new HashMap<>();
    }

    public void loadBanner(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback, String slotId) {
        Logger.i(TAG + " Load Banner called !");
        // A config enters bannerMap only in onRequestSucceeded, so a repeat load while its request
        // is still pending is rejected through the unsettled listener.
        InlineAd bannerView = bannerMap.get(adConfig);
        BannerListener pending = listenerMap.get(adConfig);
        // A settled listener, whether by result or by timeout, no longer blocks, so after a
        // failure or a timeout a new load for the same config is accepted.
        if (bannerView != null || (pending != null && !pending.isTimedOut)){
            callback.onFailure(" Banner Already showing");
            return;
        }
        // A new listener per call ties each result to this call's callback and config, so an older
        // request reports only to its own caller.
        BannerListener listener = new BannerListener(adConfig, callback);
        try {
            // Only the first container is used. An index error is caught below and reported as a
            // caching failure.
            TellalinBannerView tellalinBannerView = bannerUnit.getContainerList().get(0);
            bannerView = InlineAd.createInstance(slotId, tellalinBannerView);
            bannerView.setListener(listener);

            InlineAd.InlineAdMetadata metadata = new InlineAd.InlineAdMetadata().setAdSize(getBannerSize(adConfig));
            bannerView.request(metadata);
            // The catch below also removes an earlier listener of this config, so after a failed
            // start the map holds none for it.
            listenerMap.put(adConfig, listener);
        }catch (Throwable e){
            Logger.printStackTrace(TAG + " Load banner failed", e);
            listenerMap.remove(adConfig);
            callback.onFailure("Banner Caching Failed");
        }
    }

    /**
     * Sizes are tried in a fixed order, the banner strips from the largest area down, and the first
     * whose height and width both fit within sHeight and sWidth is returned. When none fits,
     * SMART_BANNER is used.
     */
    private InlineAd.AdSize getBannerSize(AdConfig adConfig) {
        int height = adConfig.sHeight;
        int width  = adConfig.sWidth;

        // Example: a config at least as tall and wide as LARGE_BANNER but narrower than
        // LEADERBOARD gets LARGE_BANNER; one smaller than every listed size reaches the final else
        // and gets SMART_BANNER.
        if (height >= LEADERBOARD.height && width >= LEADERBOARD.width)
            return LEADERBOARD;
        else if (height >= LARGE_BANNER.height && width >= LARGE_BANNER.width)
            return LARGE_BANNER;
        else if (height >= FULL_BANNER.height && width >= FULL_BANNER.width)
            return FULL_BANNER;
        else if (height >= BANNER.height && width >= BANNER.width)
            return BANNER;
        else if (height >= MEDIUM_RECTANGLE.height && width >= MEDIUM_RECTANGLE.width)
            return MEDIUM_RECTANGLE;
        else if (height >= SMART_BANNER.height && width >= SMART_BANNER.width)
            return SMART_BANNER;
        else
            return SMART_BANNER;
    }

    public void destroyBanner(AdConfig adConfig) {
        InlineAd bannerView = bannerMap.get(adConfig);
        if (bannerView != null) {
            Logger.i(TAG + " Banner destroyed");
            // Runs only when a banner is stored; while a request is still open, neither map is
            // changed.
            bannerMap.remove(adConfig);
            listenerMap.remove(adConfig);
        }
    }

    public void notifyCachingTimeout(AdConfig adConfig) {
        String logMessage = " Time Out In Fetching Banner";
        Logger.e(TAG + logMessage);
        // Expects a listener stored for adConfig by a loadBanner whose request call returned;
        // marking it settled drops its later outcome and lets a new loadBanner for the config
        // through.
        BannerListener listener = listenerMap.get(adConfig);
        listener.notifyTimeout();
    }

    private class BannerListener implements InlineAd.InlineListener {
        private final AdConfig config;
        private final Callbacks.WithSuccessAndFailure<AdCampaign, String> callback;
        /**
         * True after the first of success, failure or notifyTimeout; each later outcome is dropped
         * and loadBanner stops treating the request as open.
         */
        private boolean isTimedOut;

        BannerListener(AdConfig config, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
            this.config = config;
            this.callback = callback;
        }


        @Override
        public void onRequestSucceeded(InlineAd inlineAd) {
            Logger.i(TAG +" Banner Fetched !");
            // The callback is told before the ad is stored; a success after a timeout neither
            // reports nor stores the ad.
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onSuccess(null);
                bannerMap.put(config, inlineAd);
            }
        }

        @Override
        public void onRequestFailed(InlineAd inlineAd, InlineAd.InlineErrorStatus inlineErrorStatus) {
            // A failure stores nothing, so once settled, a new loadBanner for this config is
            // accepted.
            if (!isTimedOut) {
                Logger.i(TAG +" Banner load failed "+inlineErrorStatus.getDescription());
                isTimedOut = true;
                callback.onFailure("Banner Load Failed "+inlineErrorStatus.getDescription());
            }
        }

        @Override
        public void onClicked(InlineAd inlineAd) {

        }

        @Override
        public void onResize(InlineAd inlineAd, int i, int i1) {

        }

        @Override
        public void onResized(InlineAd inlineAd, int i, int i1, boolean b) {

        }

        @Override
        public void onExpanded(InlineAd inlineAd) {

        }

        @Override
        public void onCollapsed(InlineAd inlineAd) {

        }

        @Override
        public void onAdLeftApplication(InlineAd inlineAd) {
            // Drops this config's stored banner and listener, so the next loadBanner for it starts
            // a new request.
            destroyBanner(config);
        }

        void notifyTimeout() {
            isTimedOut = true;
        }
    }
}

/*
 * Loads AerServ banners into the first container of a BannerUnit and reports the first outcome of
 * each request through the shared callback. loadBanner attaches the banner view, starts it and
 * registers its listener. On AD_LOADED the listener moves the banner into bannerMap, which blocks
 * further loads for that config until destroyBanner kills it. notifyCachingTimeout marks the
 * pending listener, so a late success kills its banner instead of reporting.
 */
package com.tellalin.thirdparty.AerServ;

import android.content.Context;
import android.text.TextUtils;

import com.aerserv.sdk.AerServBanner;
import com.aerserv.sdk.AerServConfig;
import com.aerserv.sdk.AerServEvent;
import com.aerserv.sdk.AerServEventListener;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds at most one shown banner per AdConfig, plus the listener of each request still pending,
 * so a timeout settles only the request of its own config. The callback field is shared.
 */
public class AerServBannerManager {
    private static final String TAG = AerServBannerManager.class.getName();
    private AdNetworkInfo adNetworkInfo;
    /**
     * Replaced by each load, so the result of an earlier pending request goes to the newest
     * caller.
     */
    private Callbacks.WithSuccessAndFailure<AdCampaign, String> callback;
    /**
     * Both maps are keyed by AdConfig, so lookups depend on its equals and hashCode.
     */
    private Map<AdConfig, AerServBanner> bannerMap = new HashMap<>();
    private Map<AdConfig, BannerListener> listenerMap = new HashMap<>();

    public AerServBannerManager(AdNetworkInfo adNetworkInfo) {
        this.adNetworkInfo = adNetworkInfo;
    }

    /**
     * Fails at once for an empty placement or for a config already showing a banner. A second load
     * for a config whose request is still pending is not refused; its listener replaces the
     * earlier one in listenerMap.
     */
    public void loadBanner(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback, Context context) {
        Logger.i(TAG + " Load Banner called !");
        String placement = getPlacement(adConfig);
        if (TextUtils.isEmpty(placement)) {
            callback.onFailure("Invalid placement");
            return;
        }
        if (bannerMap.get(adConfig) != null) {
            callback.onFailure(" Banner Already showing");
            return;
        }
        this.callback = callback;
        try {
            // Only the first container is used; an empty list throws, and the load fails through
            // the catch.
            TellalinBannerView container = bannerUnit.getContainerList().get(0);
            AerServBanner banner = new AerServBanner(context);
            BannerListener listener = new BannerListener(adConfig, banner);
            container.addView(banner);
            banner.configure(new AerServConfig(context, placement).setEventListener(listener)).show();
            listenerMap.put(adConfig, listener);
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Load banner failed", e);
            listenerMap.remove(adConfig);
            callback.onFailure("Banner Caching Failed");
        }
    }

    /**
     * Uses the trimmed "network_screen" of the screen's mapping entry only when its "non_incent"
     * is 1; any other value returns "", so the load fails. With no entry, unparsable JSON or an
     * empty network screen, the screen name is the placement.
     */
    private String getPlacement(AdConfig adConfig) {
        String placement = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject jsonObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = jsonObject.optString(adConfig.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObj = new JSONObject(mapData);
                    if (mapObj.optInt("non_incent") != 1) {
                        Logger.i(TAG + " Failed.Requesting rewarded banner from AerServ.");
                        return placement;
                    }
                    placement = mapObj.optString("network_screen", "").trim();
                }
            } catch (Exception e) {
                Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
            }
        }
        if (placement.length() == 0) {
            placement = adConfig.screenName;
        }
        return placement;
    }

    /**
     * Only a banner that reached AD_LOADED is in bannerMap, so a request still pending is not
     * touched here.
     */
    public void destroyBanner(AdConfig adConfig) {
        AerServBanner banner = bannerMap.remove(adConfig);
        if (banner != null) {
            Logger.i(TAG + " Banner destroyed");
            banner.kill();
            listenerMap.remove(adConfig);
        }
    }

    /**
     * Settles the pending request of this config, so a later result for it is ignored.
     */
    public void notifyCachingTimeout(AdConfig adConfig) {
        Logger.e(TAG + " Time Out In Fetching Banner");
        BannerListener listener = listenerMap.get(adConfig);
        // A missing listener means no request was registered for this config or its banner was
        // destroyed, so there is nothing to settle.
        if (listener != null) {
            listener.isTimedOut = true;
        }
    }

    /**
     * One per load request; its isTimedOut is per request, set by the first outcome or by
     * notifyCachingTimeout.
     */
    private class BannerListener implements AerServEventListener {
        private final AdConfig config;
        private final AerServBanner banner;
        private boolean isTimedOut;

        BannerListener(AdConfig config, AerServBanner banner) {
            this.config = config;
            this.banner = banner;
        }

        @Override
        public void onAerServEvent(AerServEvent event, List<Object> args) {
            Logger.i(TAG + " Banner event " + event);
            if (AerServEvent.AD_LOADED == event) {
                // A banner that loads after its request was settled is killed and never stored, so
                // the config can load again.
                if (!isTimedOut) {
                    isTimedOut = true;
                    bannerMap.put(config, banner);
                    callback.onSuccess(null);
                } else {
                    banner.kill();
                }
            } else if (AerServEvent.AD_FAILED == event) {
                // A failed banner is always killed, whether or not its request was already
                // settled.
                banner.kill();
                if (!isTimedOut) {
                    isTimedOut = true;
                    callback.onFailure("Banner Load Failed");
                }
            }
        }
    }
}

/*
 * Loads a RevMob banner for a screen and places it in the first container of a BannerUnit.
 * loadBanner resolves the placement, ties the manager to the first config it accepts, and asks
 * RevMob to cache. When the banner is received, it is fetched and attached on the UI thread, and
 * success or failure is reported once. A load counter and the isTimedOut flag, which
 * notifyCachingTimeout also sets, make sure that only the latest load reports and only before a
 * timeout. destroyBanner releases the banner and frees the config so that a new banner can load.
 */
package com.tellalin.thirdparty.RevMob;

import android.app.Activity;
import android.text.TextUtils;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.List;

import org.json.JSONObject;

import rm.com.android.sdk.Rm;
import rm.com.android.sdk.RmListener;
import rm.com.android.sdk.ads.banner.RMBannerView;

public class RevMobBannerManager {
    private static final String TAG = RevMobBannerManager.class.getName();
    /**
     * Held until destroyBanner; while it is set, loadBanner reports success at once without a new
     * request.
     */
    private RMBannerView banner = null;
    private AdNetworkInfo adNetworkInfo;
    /**
     * While non-null, loadBanner refuses any config that is not equal to it.
     */
    private AdConfig revMobAdConfig;
    private Callbacks.WithSuccessAndFailure<AdCampaign, String> callback;
    /**
     * True once the current load has reported, failed or timed out; the listener and the UI
     * runnable check it before reporting.
     */
    private boolean isTimedOut;
    private BannerUnit bannerUnit;
    /**
     * Counts the loads started; each listener keeps its own number in load, and only a listener
     * whose number still equals loads acts.
     */
    private int loads;


    public RevMobBannerManager(AdNetworkInfo adNetworkInfo) {
        this.adNetworkInfo = adNetworkInfo;
    }

    /**
     * Uses the same screen mapping as the interstitial managers, but the entry must have
     * "non_incent" equal to 1. For example, {"network_screen":"bottom","non_incent":1} gives
     * "bottom". A non_incent of 0 or a missing one (optInt gives 0) returns "", which loadBanner
     * rejects as an invalid AdConfig. With no entry for the screen, the screen name itself is
     * used.
     */
    private String getPlacement(AdConfig adConfig) {
        String placement = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject jsonObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = jsonObject.optString(adConfig.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObj = new JSONObject(mapData);
                    int isBanner = mapObj.optInt("non_incent");
                    if (isBanner != 1) {
                        Logger.d(TAG + " Failed.Requesting rewarded banner from RevMob.");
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

    public void loadBanner(final AdConfig adConfig, BannerUnit tellalinBannerView, final Callbacks.WithSuccessAndFailure<AdCampaign, String> 
            callback, final Activity activity) {
        Logger.d(TAG + " Load banner called !");
        try {
            final String placement = getPlacement(adConfig);
            if (TextUtils.isEmpty(placement)) {
                callback.onFailure("Fetch Ad Failed. Invalid AdConfig");
                return;
            }

            if (revMobAdConfig != null) {
                if (!adConfig.equals(revMobAdConfig)) {
                    callback.onFailure("Wrong AdConfig");
                    return;
                }
            }
            if (revMobAdConfig == null) {
                revMobAdConfig = adConfig.clone();
            }

            // The success callback always passes a null AdCampaign, both here and after a fresh
            // load.
            if (banner != null) {
                callback.onSuccess(null);
                return;
            }
            this.callback = callback;
            // Only the first container of this unit is used when the banner arrives.
            bannerUnit = tellalinBannerView;
            // Each load is numbered, so only the latest one reports, and the flag is cleared before
            // the request so that a result during the call is reported too.
            final int load = ++loads;
            isTimedOut = false;

            Rm.cacheBanner(placement, new RmListener.Cache() {
                @Override
                public void onRmAdReceived() {
                    Logger.d(TAG + " Banner Loaded !");
                    // A result after a timeout or of an earlier load is left with RevMob: no banner
                    // is created, attached or reported for it.
                    if (!isTimedOut && load == loads && Rm.isBannerLoaded(placement)) {
                        banner = (RMBannerView) Rm.getBanner(activity, placement, new RmListener.Get() {

                            @Override
                            public void onRmAdDisplayed() {
                                Logger.d(TAG + " Banner Displayed");
                            }

                            @Override
                            public void onRmAdFailed(String s) {

                            }

                            @Override
                            public void onRmAdClicked() {

                            }

                            @Override
                            public void onRmAdDismissed() {

                            }
                        });
                        // Only the first of load, failure or timeout reports.
                        if (!isTimedOut) {
                            isTimedOut = true;
                            // Changes to the view hierarchy run on the UI thread, so the callback
                            // arrives after this listener method has returned.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    List<TellalinBannerView> containerList = bannerUnit.getContainerList();
                                    if (containerList.size() > 0) {
                                        TellalinBannerView tellalinBannerView = containerList.get(0);
                                        // An existing first child is removed before the new banner
                                        // is added, so the container shows only this banner in
                                        // slot 0.
                                        if (tellalinBannerView.getChildAt(0) == null) {
                                            tellalinBannerView.addView(banner);
                                        } else {
                                            tellalinBannerView.removeView(tellalinBannerView.getChildAt(0));
                                            tellalinBannerView.addView(banner);
                                        }
                                        banner.show();
                                        RevMobBannerManager.this.callback.onSuccess(null);
                                    } else {
                                        // With no container to show in, the banner is released
                                        // rather than kept, and the load reported as failed.
                                        destroyBanner();
                                        RevMobBannerManager.this.callback.onFailure("Banner Load Failed ! No container");
                                    }
                                }
                            });
                        }
                    }
                }

                @Override
                public void onRmAdNotReceived(String message) {
                    Logger.d(TAG + " onError !! " + message);
                    if (!isTimedOut && load == loads) {
                        isTimedOut = true;
                        // A failed load frees the held config, even though no banner exists.
                        revMobAdConfig = null;
                        RevMobBannerManager.this.callback.onFailure("Banner Load Failed ! " + message);
                        // Clearing a failed load also releases a banner if one exists.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                destroyBanner();
                            }
                        });
                    }
                }
            });
        } catch (Throwable e) {
            // Any exception resets the banner reference and the config and reports "Banner Loading
            // Failed".
            Logger.printStackTrace(TAG + " Load banner failed", e);
            banner = null;
            revMobAdConfig = null;
            callback.onFailure("Banner Loading Failed");
        }
    }

    /**
     * When no banner exists, this does nothing, and the config stays held.
     */
    public void destroyBanner() {
        if (banner != null) {
            banner.release();
            banner = null;
            revMobAdConfig = null;
        }
    }

    /**
     * Results from the pending load are ignored from now on, and the config is freed; a banner
     * that is already attached is kept.
     */
    public void notifyCachingTimeout() {
        String reason = " Time Out In Fetching Banner";
        Logger.e(TAG + reason);
        isTimedOut = true;
        revMobAdConfig = null;
    }
}

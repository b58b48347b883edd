/*
 * Loads MyTarget banners into the first container of a banner unit and keeps each started view in
 * adMap per AdConfig. loadBanner resolves a slot id through getSlotId, adds a new view to the
 * container aligned to its bottom and starts the load, or reports success at once when a view is
 * already stored. The single callback and isTimedOut flag are shared by every listener: the first
 * outcome after a load starts is reported, and only on success is the view stored and started.
 * Views that are never stored are released from their container. notifyCachingTimeout settles the
 * open load, and destroyBanner destroys and forgets a stored view.
 */
package com.tellalin.thirdparty.MyTarget;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.my.target.ads.MyTargetView;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyTargetBannerManager {
    private Map<AdConfig, MyTargetView> adMap;
    /**
     * Replaced on every loadBanner call with a non-empty slot id, including calls answered from
     * the stored view.
     */
    private Callbacks.WithSuccessAndFailure<AdCampaign, String> callback;
    private AdNetworkInfo adNetworkInfo;
    private static final String TAG = MyTargetBannerManager.class.getName();
    /**
     * False while a load is open; the first onLoad or onNoAd, a timeout, or a failed start sets
     * it.
     */
    private boolean isTimedOut;

    public MyTargetBannerManager(AdNetworkInfo adNetworkInfo) {
        this.adNetworkInfo = adNetworkInfo;
        adMap = new HashMap<>();
    }

    public void loadBanner(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback, Context context) {
        String slotID = getSlotId(adConfig);
        Logger.d(TAG + " load banner called  for slot :" + slotID);
        // Empty when the screen's mapping has a non_incent other than 1, or when the fallback
        // screen name is itself empty.
        if (TextUtils.isEmpty(slotID)) {
            callback.onFailure("Invalid Slot id :" + slotID);
            return;
        }
        MyTargetBannerListener adListener = new MyTargetBannerListener(adConfig);
        this.callback = callback;
        try {
            MyTargetView adUnit = adMap.get(adConfig);
            // A view already stored for the config is reported as success without a new load.
            if (adUnit != null) {
                callback.onSuccess(null);
            } else {
                TellalinBannerView bannerContainer = bannerUnit.getContainerList().get(0);
                MyTargetView adView = new MyTargetView(context);
                // A slot id that is not an integer throws here and ends in the catch below as a
                // caching failure.
                adView.init((Integer.parseInt(slotID)));

                RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                adViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // The view sits in the container before it loads; if it never gets stored, the
                // listener takes it out again through releaseView.
                bannerContainer.addView(adView, adViewLayoutParams);

                adView.setListener(adListener);
                // Reset before load so that an outcome reported during the load call itself is not
                // dropped.
                isTimedOut = false;
                adView.load();
            }
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Load banner failed", e);
            isTimedOut = true;
            callback.onFailure(" Ad Caching Failed");
        }
    }

    /**
     * Example: screens_mapping_data of {"home":{"non_incent":1,"network_screen":" 123 "}} with
     * screenName home gives "123"; with non_incent 0 or missing it gives an empty id; with no
     * entry for home it gives "home".
     */
    private String getSlotId(AdConfig config) {
        String placementId = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject jsonObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                // optString returns a nested object as its JSON text, so the entry may be an
                // object or a string holding JSON.
                String mapData = jsonObject.optString(config.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObj = new JSONObject(mapData);
                    int screenType = mapObj.optInt("non_incent");
                    // A missing non_incent reads as 0 and is refused as well; returning here skips
                    // the screen-name fallback below.
                    if (screenType != 1) {
                        Logger.d(TAG + " Failed.Requesting rewarded banner.");
                        return placementId;
                    }
                    placementId = mapObj.optString("network_screen", "").trim();
                }
            } catch (Exception e) {
                Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
            }
        }
        // Covers absent mapping data, no entry for the screen, an empty network_screen and JSON
        // that fails to parse.
        if (placementId.length() == 0)
            placementId = config.screenName;
        return placementId;
    }

    public void destroyBanner(AdConfig adConfig) {
        // Only a stored view is handled here; views never stored are released by the listener.
        MyTargetView myTargetView = adMap.get(adConfig);
        if (myTargetView != null) {
            myTargetView.destroy();
            adMap.remove(adConfig);
        }
    }

    /**
     * Later onLoad or onNoAd results are not reported, so a late view is never stored or started;
     * it is destroyed and removed from its container.
     */
    public void notifyCachingTimeout() {
        isTimedOut = true;
        String logMessage = " Time Out In Fetching Ad";
        Logger.e(TAG + logMessage);
    }

    /**
     * Destroys a view that was never stored and takes it out of the container it was added to.
     */
    private void releaseView(MyTargetView myTargetView) {
        myTargetView.destroy();
        if (myTargetView.getParent() != null) {
            ((ViewGroup) myTargetView.getParent()).removeView(myTargetView);
        }
    }

    private class MyTargetBannerListener implements MyTargetView.MyTargetViewListener {
        private final AdConfig adConfig;

        MyTargetBannerListener(AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        @Override
        public void onLoad(MyTargetView myTargetView) {
            Logger.d(TAG + " onFetched ! ");
            // The first outcome wins; the view is stored before start is called, so every started
            // view can later be found by destroyBanner.
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onSuccess(null);
                adMap.put(adConfig, myTargetView);
                myTargetView.start();
            } else if (adMap.get(adConfig) != myTargetView) {
                // A view that loads after its load was settled (e.g. timed out) is released.
                releaseView(myTargetView);
            }
        }

        @Override
        public void onClick(MyTargetView myTargetView) {
            Logger.d(TAG + " onClicked !");
        }

        @Override
        public void onNoAd(String s, MyTargetView myTargetView) {
            Logger.d(TAG + " banner onError !! " + s);
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onFailure("Ad Load Failed " + s);
                // Clears any view already stored under this config.
                destroyBanner(adConfig);
            }
            // The failed view was never stored, so destroyBanner cannot find it; it is released
            // here, also when the failure comes after a timeout.
            if (adMap.get(adConfig) != myTargetView) {
                releaseView(myTargetView);
            }
        }
    }
}

/*
 * Loads and shows myTarget interstitial ads for one ad network entry, keeping each loaded ad in a
 * map keyed by slot id. fetchAd resolves the slot from the network's screen mapping, ties the
 * manager to the first AdConfig it accepts, and starts a load whose listener stores the ad and
 * reports to the callback once. showAd and isInterstitialAvailable look the ad up in the same map.
 * The listener forwards display, completion, reward and close to AdManager, and a close removes
 * the ad and frees the config. notifyCachingTimeout stops a pending load from reporting, although
 * a late ad is still stored.
 */
package com.tellalin.thirdparty.MyTarget;

import android.content.Context;
import android.text.TextUtils;

import com.my.target.ads.InterstitialAd;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyTargetInterstitialManager {
    private static final String TAG = MyTargetInterstitialManager.class.getName();
    /**
     * Reported on fetch success and granted as the reward, but only for rewarded configs;
     * non-rewarded configs get 0.0.
     */
    private double amount = 0.0D;
    private AdNetworkInfo adNetworkInfo;
    /**
     * Filled by onLoad and emptied by onDismiss; fetchAd and showAd both read it through
     * getSlotId, so the key must match the listener's slotId.
     */
    private Map<String, InterstitialAd> adMap = new HashMap();
    /**
     * While non-null, any request with a config that is not equal to this one is refused. It is
     * cleared on close, load failure, timeout or a failed show.
     */
    private AdConfig myTargetAdConfig = null;
    /**
     * Belongs to the most recent fetch that started a load; the listener reports to this callback,
     * not to the one passed with its own fetch.
     */
    private Callbacks.WithSuccessAndFailure<Double, String> callback;
    /**
     * Acts as a "result already delivered" flag: once it is true, onLoad and onNoAd stop calling
     * the callback. It is set by the first outcome or by notifyCachingTimeout.
     */
    private boolean isTimedOut = false;

    public MyTargetInterstitialManager(AdNetworkInfo adNetworkInfo, double amount) {
        this.adNetworkInfo = adNetworkInfo;
        this.amount = amount;
    }

    public void fetchAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback, Context context) {
        Logger.i(TAG + " cache Ad called !");
        final MyTargetAdListener adListener = new MyTargetAdListener(adConfig);

        try {
            String slotid = this.getSlotId(adConfig);
            if (TextUtils.isEmpty(slotid)) {
                callback.onFailure("Ad Caching Failed");
                return;
            }

            // A second screen cannot be fetched through this manager until the held config is
            // freed.
            if (myTargetAdConfig != null && !adConfig.equals(myTargetAdConfig)) {
                callback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }

            // The first accepted config becomes the one this manager serves.
            if (myTargetAdConfig == null) {
                myTargetAdConfig = adConfig.clone();
            }

            InterstitialAd interstitialAd = adMap.get(getSlotId(adConfig));
            if (interstitialAd != null) {
                // A cached ad is reported at once without reloading. For example, with amount 5.0
                // a rewarded config gets 5.0 and a non-rewarded one gets 0.0.
                callback.onSuccess(adConfig.isRewarded ? amount : 0.0);
                return;
            }
            this.callback = callback;
            // The slot must parse as an int. A non-numeric value, such as a screen-name fallback,
            // throws here, and the catch below reports "Ad Caching Failed".
            interstitialAd = new InterstitialAd(Integer.parseInt(slotid), context);
            // The listener needs the slot so that onLoad stores the ad under the key that showAd
            // and isInterstitialAvailable look up.
            adListener.setSlotId(slotid);
            interstitialAd.setListener(adListener);
            interstitialAd.load();
            isTimedOut = false;

        } catch (Throwable e) {
            // On any failure the config is freed and the flag is set, so no listener result from
            // this call is forwarded.
            myTargetAdConfig = null;
            Logger.printStackTrace(TAG + " Cache Ad failed ", e);
            isTimedOut = true;
            callback.onFailure("Ad Caching Failed");
        }
    }

    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> callback, Context activity) {
        Logger.i(TAG + " show Interstitial called !");
        String slotId = "";
        try {
            slotId = getSlotId(adConfig);
            if (TextUtils.isEmpty(slotId)) {
                adMap.remove(slotId);
                requestFailed("Ad Not Available !", callback);
                return;
            }
            if (myTargetAdConfig != null && !adConfig.equals(myTargetAdConfig)) {
                callback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
                return;
            }
            if (myTargetAdConfig == null) {
                myTargetAdConfig = adConfig.clone();
            }
            InterstitialAd interstitialAd = adMap.get(getSlotId(adConfig));
            if (interstitialAd != null) {
                // Display, completion and close are reported later through the listener that was
                // attached in fetchAd.
                interstitialAd.show();
            } else {
                Logger.i(TAG + " No Ad is currently available!!");
                adMap.remove(slotId);
                requestFailed("Ad Not Available !", callback);
            }
        } catch (Throwable e) {
            adMap.remove(slotId);
            requestFailed("Ad Not Available !", callback);
        }
    }

    /**
     * Frees the held config before reporting, so a different config can be fetched next.
     */
    private void requestFailed(String msg, Callbacks.WithOnlyFailure<String> callback) {
        myTargetAdConfig = null;
        callback.onFailure(msg);
    }

    /**
     * Returns true only when a loaded ad exists for the slot and no other config holds the
     * manager. It changes no state.
     */
    public boolean isInterstitialAvailable(AdConfig adConfig) {
        try {
            String slotId = getSlotId(adConfig);
            if ((!TextUtils.isEmpty(slotId)) && myTargetAdConfig != null && !adConfig.equals(myTargetAdConfig)) {
                Logger.i(TAG + " Fetch Ad Failed. Wrong AdConfig.");
                return false;
            }
            InterstitialAd interstitialAd = adMap.get(getSlotId(adConfig));
            if (interstitialAd != null) {
                Logger.i(TAG + " ad is available and ready !!");
                return true;
            }
            return false;
        } catch (Throwable e) {
            Logger.printStackTrace(TAG + " Failed to find availability", e);
            return false;
        }
    }

    /**
     * One instance per fetchAd call; it holds that call's config and slot for the life of the ad.
     */
    private class MyTargetAdListener implements InterstitialAd.InterstitialAdListener {
        private AdConfig adConfig;
        private String slotId = "";

        void setSlotId(String s) {
            this.slotId = s;
        }

        MyTargetAdListener(AdConfig adConfig) {
            this.adConfig = adConfig;
        }

        @Override
        public void onLoad(com.my.target.ads.InterstitialAd interstitialAd) {
            Logger.i(TAG + " onAdLoadSucceeded !");
            // The ad is stored even after a timeout, so a late ad can still be shown or reported
            // as cached by a later fetch.
            adMap.put(slotId, interstitialAd);
            if (!isTimedOut) {
                isTimedOut = true;
                if (adConfig.isRewarded) {
                    callback.onSuccess(amount);
                } else {
                    callback.onSuccess(0.0);
                }
            }
        }

        @Override
        public void onNoAd(String s, com.my.target.ads.InterstitialAd interstitialAd) {
            Logger.i(TAG + " onError ! " + s);
            if (!isTimedOut) {
                isTimedOut = true;
                callback.onFailure("Ad Load Failed ! " + s);
                // After a failed load the config is freed, so a different config may fetch next.
                myTargetAdConfig = null;
            }
        }

        @Override
        public void onClick(com.my.target.ads.InterstitialAd interstitialAd) {

        }

        @Override
        public void onDismiss(com.my.target.ads.InterstitialAd interstitialAd) {
            Logger.i(TAG + " onAdClosed !");
            // Removing the ad makes the next fetch load a fresh one instead of reporting success
            // from the map.
            adMap.remove(slotId);
            AdManager.getInstance().adClosed(this.adConfig, adNetworkInfo);
            myTargetAdConfig = null;
        }

        @Override
        public void onDisplay(com.my.target.ads.InterstitialAd interstitialAd) {
            Logger.i(TAG + " onAdOpened !");
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        @Override
        public void onVideoCompleted(InterstitialAd ad) {
            Logger.i(TAG + " onVideoCompleted !");
            AdManager.getInstance().adCompleted(this.adConfig, adNetworkInfo);
            // The reward goes out only after video completion, and only for rewarded configs.
            if (adConfig.isRewarded) {
                AdManager.getInstance().adGratified(this.adConfig, amount, adNetworkInfo);
            }

        }
    }

    /**
     * Reads customData "screens_mapping_data", a JSON object keyed by screen name whose value
     * holds "network_screen". For example, the mapping {"Home":{"network_screen":"12345"}} with
     * screenName Home gives "12345". A missing key, invalid JSON or an empty value falls back to
     * screenName.
     */
    private String getSlotId(AdConfig adConfig) {
        String slotId = "";
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject jsonObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = jsonObject.optString(adConfig.screenName);
                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObj = new JSONObject(mapData);
                    slotId = mapObj.optString("network_screen", "").trim();
                }
            } catch (Exception e) {
                Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
            }
        }
        if (slotId.length() == 0) {
            slotId = adConfig.screenName;
        }
        return slotId;
    }

    /**
     * Only the flag and config change, so the ad from a pending load still lands in adMap but
     * nothing is reported.
     */
    public void notifyCachingTimeout() {
        isTimedOut = true;
        String reason = " Time Out In Fetching Ad";
        myTargetAdConfig = null;
        Logger.e(TAG + reason);
    }
}

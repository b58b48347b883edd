/*
 * Adapts an interstitial ad library to the AdNetwork interface. initNetwork checks that the
 * library classes are present, reads an account id and an optional reward amount from the
 * network's custom data, and starts the library once. cacheAd turns an AdConfig into a numeric
 * placement id, either through the "screens_mapping_data" JSON or by parsing the screen name, and
 * loads an interstitial whose listener reports back to the caller and stores the ready ad in
 * adMap. showAd and isAdCached resolve the same placement and look it up in adMap, while listener
 * events forward display, close, reward and skip to AdManager; the shared inmobiAdConfig field
 * marks the one config being served.
 */
package com.tellalin.thirdparty;

import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.sdk.InMobiSdk;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@Keep
public class InMobiNetwork implements AdNetwork {
    private static final String TAG = InMobiNetwork.class.getName();
    /**
     * Set only after InMobiSdk.init returns without throwing, and read and written under the class
     * lock in initNetwork.
     */
    private boolean isInitialized = false;
    private AdNetworkInfo adNetworkInfo = null;
    /**
     * Loaded ads keyed by numeric placement id; an entry is added when a load succeeds and removed
     * on dismissal or display failure, so a present key lets cacheAd report success without
     * loading again.
     */
    private Map<Long, InMobiInterstitial> adMap = new HashMap<>();
    /**
     * Listener of each config whose load is still pending, so notifyCachingTimeout can reach it;
     * entries leave on success, failure, timeout or a throw while starting the load.
     */
    private Map<AdConfig, InMobiAdListener> listenerMap = new HashMap<>();
    private static final String ACCOUNT_ID_KEY = "AccountId";
    private static final String CURRENCY_KEY = "coins";
    /**
     * Reward amount returned by getAdVC for rewarded configs; starts at 0, may be set from custom
     * data at init and is overwritten by the "coins" value of each reward event.
     */
    private double amount = 0;
    private AdConfig inmobiAdConfig;

    @Override
    public void initNetwork(Context context, AdNetworkInfo adNetworkInfo) {
        Logger.i(TAG + " init network called !");
        // The lock is the class object, so init calls on any instance run one at a time, while
        // isInitialized is still kept per instance.
        synchronized (InMobiNetwork.class) {
            if (isInitialized) {
                Logger.i(TAG + " init network already initialized !");

                return;
            }
            // Returning here, before adNetworkInfo is stored, leaves getAdNetworkInfo null and
            // isInitialised false when the library is absent.
            if (!sdkEnabled()) {
                return;
            }

            if (TellalinAds.Debugging.isEnabled()) {
                InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
            } else {
                InMobiSdk.setLogLevel(InMobiSdk.LogLevel.NONE);
            }

            this.adNetworkInfo = adNetworkInfo;
            if (extrasAreValid()) {
                String accountId = this.adNetworkInfo.getCustomData().get(ACCOUNT_ID_KEY);
                // A value that does not parse, such as "abc", is logged and amount keeps its
                // current value (0 on a first init); init still goes on.
                if (this.adNetworkInfo.getCustomData().containsKey(CURRENCY_KEY)) {
                    try {
                        amount = Double.parseDouble(this.adNetworkInfo.getCustomData().get(CURRENCY_KEY));
                    } catch (Exception ex) {
                        Logger.printStackTrace(TAG + " Could not parse currency", ex);
                    }

                }
                try {
                    // Any Throwable from init leaves isInitialized false, so a later initNetwork
                    // call can try again.
                    InMobiSdk.init(context, accountId);
                    Logger.i(TAG + " init network initialized !!");
                    Logger.i(TAG + " SDK version " + InMobiSdk.getVersion());

                    this.isInitialized = true;
                } catch (Throwable th) {
                    Logger.printStackTrace(TAG + " Init Configurations Error !", th);
                }
            } else {
                // With no AccountId the info is stored but the network stays uninitialised.
                Logger.i(TAG + " Init Configurations Error !");
            }
        }
    }

    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    /**
     * Any Throwable from the lookups, including linkage errors, counts as a missing library, so
     * initNetwork returns quietly instead of failing.
     */
    private boolean sdkEnabled() {
        try {
            Class.forName("com.inmobi.ads.InMobiAdRequestStatus");
            Class.forName("com.inmobi.ads.InMobiInterstitial");
            Class.forName("com.inmobi.sdk.InMobiSdk");
            return true;

        } catch (Throwable ignore) {
            Logger.e(TAG + " SDK not found");
            return false;
        }
    }

    /**
     * Only the presence of AccountId is checked, not whether its value is empty.
     */
    private boolean extrasAreValid() {
        return adNetworkInfo != null
                && adNetworkInfo.getCustomData() != null
                && adNetworkInfo.getCustomData().containsKey(
                ACCOUNT_ID_KEY);
    }


    /**
     * Result of the mapping lookup; placementId stays "" when no mapping applies, and callers then
     * fall back to the screen name.
     */
    private class Placement {
        boolean isRewarded;
        boolean isNonRewarded;
        String placementId = "";
    }

    /**
     * Example: with screens_mapping_data {"home":{"network_screen":"123","incent":1}} and
     * screenName "home", the result is placementId "123", isRewarded true, isNonRewarded false.
     * The value under the screen name is read as a string and parsed again, and bad JSON is logged
     * and yields the default Placement.
     */
    private Placement getPlacement(AdConfig adConfig) {
        Placement placementInfo = new Placement();
        if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject jsonObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));

                String mapData = jsonObject.optString(adConfig.screenName);

                if (!TextUtils.isEmpty(mapData)) {
                    JSONObject placementObject = new JSONObject(mapData);
                    placementInfo.placementId = placementObject.optString("network_screen");
                    // optInt gives 0 for a missing key, so both flags default to false.
                    placementInfo.isRewarded = placementObject.optInt("incent") == 1;
                    placementInfo.isNonRewarded = placementObject.optInt("non_incent") == 1;
                }

            } catch (Exception ex) {
                Logger.printStackTrace(TAG + " Invalid Mapping Json", ex);
            }
        }

        return placementInfo;
    }

    @Override
    public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback) {
        Logger.i(TAG + " caching called ! ");
        // Only one AdConfig is served at a time. The first caller's config is cloned into
        // inmobiAdConfig, and any other config is refused until an invalid placement, a load
        // failure, exception, dismissal or display failure sets it back to null.
        if (inmobiAdConfig == null || inmobiAdConfig.equals(adConfig)) {
            try {

                if (inmobiAdConfig == null) {
                    // The clone becomes the config that later calls are compared against with
                    // equals.
                    this.inmobiAdConfig = adConfig.clone();
                }
                Placement placementInfo = getPlacement(adConfig);
                if (placementInfo.placementId.length() > 0) {
                    // A mapped placement must allow the requested kind: a rewarded config needs
                    // "incent" 1, a non-rewarded one needs "non_incent" 1.
                    if (adConfig.isRewarded ? placementInfo.isRewarded : placementInfo.isNonRewarded) {
                        // A non-numeric id such as "abc" throws NumberFormatException, which the
                        // catch below turns into a released claim and a "Caching Failed " report.
                        long placementId = Long.parseLong(placementInfo.placementId);
                        if (adMap.containsKey(placementId)) {
                            // A placement already in adMap counts as cached; every success this
                            // adapter reports carries 0.0.
                            callback.onSuccess(0.0d);
                        } else {
                            startFetchingAd(adConfig, placementId, callback);
                        }
                    } else {
                        Logger.i(TAG + " Invalid Placement Id");
                        inmobiAdConfig = null;
                        callback.onFailure("Invalid Placement Id: Caching Failed ");
                    }


                } else {
                    // With no mapping the screen name itself must be numeric, e.g. "12345" becomes
                    // placement 12345; this branch does not check the incent flags.
                    long placementId = Long.parseLong(adConfig.screenName);
                    if (adMap.containsKey(placementId)) {
                        callback.onSuccess(0.0d);
                    } else {
                        startFetchingAd(adConfig, placementId, callback);
                    }
                }
            } catch (Exception e) {
                inmobiAdConfig = null;
                Logger.printStackTrace(TAG + " Cache Ad failed", e);
                callback.onFailure("Caching Failed ");
            }
        } else {
            // Another config holds the claim, so this one is refused and no state changes.
            callback.onFailure("Cache Ad Failed !");
        }
    }

    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback) {
        Logger.i(TAG + " InMobi show called !");
        try {
            // Unlike cacheAd, a different config is not refused here: the claim is left alone but
            // the ad for this config's own placement is still looked up.
            if (inmobiAdConfig == null || inmobiAdConfig.equals(adConfig)) {

                if (inmobiAdConfig == null) {
                    this.inmobiAdConfig = adConfig.clone();
                }
            }

            String placement;

            Placement placementInfo = getPlacement(adConfig);
            if (placementInfo.placementId.length() == 0) {
                placementInfo.placementId = adConfig.screenName;
            }

            placement = placementInfo.placementId;
            long placementValue = Long.parseLong(placement);
            InMobiInterstitial interstitial = adMap.get(placementValue);

            if (interstitial != null) {
                // A stored ad that is not ready fails the same way as a missing one, through
                // requestFailed, which also releases the claim.
                if (interstitial.isReady()) {
                    // The outcome arrives through the listener: onAdDisplayed, then onAdDismissed
                    // or onAdDisplayFailed, both of which release the claim and drop the ad.
                    interstitial.show();
                } else {
                    Logger.i(TAG + " No interstitial is currently available!!");
                    requestFailed("Ad Not Available !", failureCallback);
                }
            } else {
                Logger.i(TAG + " No interstitial is currently available!!");
                requestFailed("Ad Not Available !", failureCallback);
            }
        } catch (Throwable th) {
            Logger.printStackTrace(TAG + " Play Ad Failed", th);
            requestFailed("Play Ad Failed !", failureCallback);
        }
    }

    /**
     * Nothing is done here; supportsAdConfig accepts only interstitial configs.
     */
    @Override
    public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
    }

    @Override
    public void adClosed(AdConfig adConfig) {

    }

    /**
     * The claim is cleared before the callback runs, so the callback may at once cache another
     * config.
     */
    private void requestFailed(String message, Callbacks.WithOnlyFailure<String> callback) {
        inmobiAdConfig = null;
        callback.onFailure(message);
    }

    @Override
    public boolean isAdCached(AdConfig adConfig) {
        // Read-only: it never claims inmobiAdConfig, and gives false while another config holds
        // the claim, for an unknown or not-ready placement, or on any throw such as a non-numeric
        // id.
        try {
            if (inmobiAdConfig == null || inmobiAdConfig.equals(adConfig)) {
                String placement;
                Placement placementInfo = getPlacement(adConfig);
                if (placementInfo.placementId.length() == 0) {
                    placementInfo.placementId = adConfig.screenName;
                }

                placement = placementInfo.placementId;

                long placementValue = Long.parseLong(placement);
                InMobiInterstitial interstitial = adMap.get(placementValue);


                if (interstitial != null) {
                    if (interstitial.isReady()) {
                        Logger.i(TAG + " ad is available and ready !");
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Throwable th) {
            Logger.printStackTrace(TAG + " Failed to find availability", th);
            return false;
        }
    }

    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign,
            String> callback) {
        // Banners are always refused by this adapter.
        callback.onFailure("Invalid Network !");
    }

    @Override
    public void destroyBannerAd(AdConfig adConfig) {

    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        // Only a config whose load is still pending has a listener; once the load resolves its
        // entry is gone and this does nothing.
        if (listenerMap.get(adConfig) != null) {
            listenerMap.get(adConfig).notifyTimeout();
        }
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        if (adConfig.isRewarded) {
            return amount;
        }

        return 0;

    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        return AdFormat.INTERSTITIAL == adConfig.adFormat;
    }

    @Override
    public boolean isInitialised() {
        return isInitialized;
    }

    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean checkAdAvailability) {
        // Every config passes without any check.
        return true;
    }

    @Override
    public boolean isTellalinNetwork() {
        return false;
    }

    private void startFetchingAd(AdConfig adConfig,
                                 long placement,
                                 Callbacks.WithSuccessAndFailure<Double, String> callback) {

        try {

            // The listener is built first so the interstitial reports to it from the start; the ad
            // is tied to the activity AdManager has assigned.
            InMobiAdListener adListener = new InMobiAdListener(adConfig, placement, callback);
            InMobiInterstitial inmobiInterstitial = new InMobiInterstitial(AdManager.getInstance().getAssignedActivity(),
                    placement,
                    adListener);
            inmobiInterstitial.load();
            // Registered so notifyCachingTimeout can find this listener while the load is pending.
            this.listenerMap.put(adConfig, adListener);

        } catch (Throwable th) {
            // A throw while building or loading releases the claim, reports failure and drops the
            // listener.
            inmobiAdConfig = null;
            Logger.printStackTrace(TAG + " Cache Ad Failed ", th);
            callback.onFailure("Caching Failed ");
            this.listenerMap.remove(adConfig);
        }
    }

    private class InMobiAdListener implements InMobiInterstitial.InterstitialAdListener2 {
        private final long placement;
        private AdConfig adConfig;
        /**
         * Set by whichever comes first of timeout, success or failure, so the caller's callback
         * fires at most once.
         */
        private boolean isTimedOut = false;
        private Callbacks.WithSuccessAndFailure<Double, String> callback;


        InMobiAdListener(AdConfig adConfig,
                         long placement,
                         Callbacks.WithSuccessAndFailure<Double, String> callback) {
            this.adConfig = adConfig;
            this.placement = placement;
            this.callback = callback;
        }

        /**
         * After a timeout the caller hears nothing more from this load, and the claim in
         * inmobiAdConfig is not released here.
         */
        void notifyTimeout() {
            isTimedOut = true;
            String msg = " Time Out In Fetching Ad";
            Logger.e(TAG + msg);

            listenerMap.remove(adConfig);
        }


        //OnSuccess
        @Override
        public void onAdLoadSucceeded(InMobiInterstitial ad) {
            Logger.i(TAG + " onAdLoadSucceeded !");
            if (!isTimedOut) {
                isTimedOut = true;
                listenerMap.remove(adConfig);
                callback.onSuccess(0.0);
            }

            // The ad is stored even after a timeout, so a late load still makes the placement
            // available to isAdCached and showAd.
            adMap.put(placement, ad);
        }

        //onFailure
        @Override
        public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial,
                                   InMobiAdRequestStatus inMobiAdRequestStatus) {
            Logger.i(TAG + " Request status: " + inMobiAdRequestStatus.getMessage() + "code: " + inMobiAdRequestStatus.getStatusCode());
            // A failure after a timeout is only logged, leaving inmobiAdConfig as it is.
            if (!isTimedOut) {
                inmobiAdConfig = null;
                isTimedOut = true;
                listenerMap.remove(adConfig);
                callback.onFailure(inMobiAdRequestStatus.getMessage());
            }
        }

        @Override
        public void onAdReceived(InMobiInterstitial inMobiInterstitial) {
            Logger.i(TAG + " onAdReceived !");
        }

        //onPlayed
        @Override
        public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {
            Logger.i(TAG + " onAdDisplayed !");
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }

        //Ad show failed
        @Override
        public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
            Logger.i(TAG + " onAdDisplayFailed !");
            // A display failure is reported to AdManager as a close; dropping the ad makes the
            // next cacheAd load a fresh one.
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            inmobiAdConfig = null;
            adMap.remove(placement);
        }

        //Ad will be showed
        @Override
        public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {

        }

        //onDismiss
        @Override
        public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
            Logger.i(TAG + " onAdDismissed !");
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            inmobiAdConfig = null;
            // Removing the shown ad means the next cacheAd for this placement loads again instead
            // of reporting success at once.
            adMap.remove(placement);
        }

        //onClick
        @Override
        public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object>
                map) {
            Logger.i(TAG + " onAdInteraction !");
        }

        //onComplete
        @Override
        public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial,
                                              Map<Object, Object> rewards) {
            Logger.i(TAG + " onAdRewardActionCompleted !");
            // Completion and reward are reported only for rewarded configs, with adCompleted
            // before adGratified.
            if (adConfig.isRewarded) {
                AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
                try {
                    // A "coins" value of "10" makes amount 10.0 for adGratified and later getAdVC
                    // calls; a missing or non-string value throws, is logged, and the previous
                    // amount is used.
                    amount = Double.parseDouble((String) rewards.get("coins"));
                } catch (Exception ex) {
                    Logger.printStackTrace(TAG + " Could not parse currency", ex);
                }
                AdManager.getInstance().adGratified(adConfig, amount, adNetworkInfo);
            }

        }

        //User left the application; reported as skipped
        @Override
        public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {
            // This neither releases the claim nor drops the ad; that waits for dismissal.
            AdManager.getInstance().adSkipped(adConfig, adNetworkInfo);
        }
    }
}

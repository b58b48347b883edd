/*
 * Bridges the Tapjoy video SDK into the host ad framework's AdNetwork contract. initNetwork
 * connects the SDK once, using a key read from custom data. cacheAd then requests a placement and
 * stores it in adMap once its content is ready, and showAd plays that stored placement. A single
 * slot, tapjoyAdConfig, ties the adapter to one AdConfig at a time: caching, showing and
 * availability checks for any other config are refused until the slot is released on failure,
 * timeout or dismissal. Each request that reaches the SDK gets its own TapJoyListener, which
 * reports the caching result once and forwards display, completion, reward and close events to
 * AdManager, while lifecycle callbacks pass the start and stop of the initializing activity to the
 * SDK.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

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
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJVideoListener;
import com.tapjoy.Tapjoy;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

/**
 * The <code>TapJoyNetwork</code> class provides bridge to Tapjoy Video Ad SDK.
 */
@RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
@Keep
public class TapJoyNetwork implements AdNetwork,Application.ActivityLifecycleCallbacks{

    private static final String TAG = TapJoyNetwork.class.getName();
    /**
     * Class name of the activity given to initNetwork; the lifecycle callbacks compare against it,
     * so only that activity's start and stop reach the SDK. Stays null until init gets past the
     * context and SDK checks.
     */
    private String activityClassName = null;

    /**
     * Custom data key holding the app key passed to Tapjoy.connect; init stops when the key is
     * absent.
     */
    private final String SDK_KEY = "sdkKey";

    /**
     * Set only from the connect success callback, so it stays false while the connection is
     * pending or after it fails.
     */
    private boolean isInitialized = false;

    /**
     * Placements whose content was reported ready, keyed by config; filled only in onContentReady,
     * and emptied for a config on dismissal or on a failed show. Lookups rely on AdConfig's equals
     * and hashCode.
     */
    private Map<AdConfig, TJPlacement> adMap = new HashMap<>();

    private AdNetworkInfo adNetworkInfo;

    /**
     * Virtual currency value getAdVC returns for rewarded configs; zero unless custom data carries
     * rewardAmount.
     */
    private double rewardAmount=0;

    /**
     * The single config slot: a clone of the first config to cache or show, held until caching
     * fails or times out, a show fails, or the ad is dismissed. While it is set, other configs are
     * refused.
     */
    private AdConfig tapjoyAdConfig;

    /**
     * Listeners whose caching request is still pending, so notifyCachingTimeout can find them; an
     * entry leaves when its listener answers or times out.
     */
    private Map<AdConfig, TapJoyListener> listenerMap = new HashMap<>();

    /*
    Store the AdNetworkInfo and init the network Sdk
     */
    @Override
    public void initNetwork(Context ctx, AdNetworkInfo info) {
        // Stored before the guards, so getAdNetworkInfo returns it even when initialization is
        // refused.
        adNetworkInfo = info;
        // The class-wide lock serializes init calls from every instance of the adapter.
        synchronized (TapJoyNetwork.class) {
            if (isInitialized) {
                Logger.i(TAG + " Already initialized !");
                return;
            }
            // Tapjoy.setActivity and the lifecycle registration below need an Activity, so an
            // application or service context is rejected.
            if (!(ctx instanceof Activity)) {
                Logger.e(TAG
                        + " Init Configurations Error. Needs Activity context");
                return;
            }

            // Probing by reflection first lets a missing SDK end init with a log line instead of a
            // class loading error on the first Tapjoy call.
            if (!sdkEnabled()) {
                Logger.e(TAG + " Init Configurations Error !");
                return;
            }

            // SDK debug logging follows the host SDK's debugging switch.
            Tapjoy.setDebugEnabled(TellalinAds.Debugging.isEnabled());
            Tapjoy.setActivity((Activity) ctx);


            try {
                // Recorded before registration so the lifecycle callbacks can match this activity.
                activityClassName = ((Activity) ctx).getClass().getName();
                // Unregistering first keeps a repeated init, after a failed one, from registering twice.
                ((Activity) ctx).getApplication().unregisterActivityLifecycleCallbacks(this);
                ((Activity) ctx).getApplication().registerActivityLifecycleCallbacks(this);

                String sdkKey = "";
                // Checked after the lifecycle registration, so a missing sdkKey still leaves the
                // callbacks registered; this return skips connect.
                if (!extrasAreValid()) {
                    Logger.i(TAG + " Init Configurations Error!");
                    return;
                }

                sdkKey = adNetworkInfo.getCustomData().get(SDK_KEY);

                // A non-numeric rewardAmount throws NumberFormatException, which the catch below
                // logs, so connect is never attempted.
                String REWARDED_AMOUNT_KEY="rewardAmount";
                if (adNetworkInfo.getCustomData().containsKey(REWARDED_AMOUNT_KEY)) {
                    rewardAmount = Double.parseDouble(adNetworkInfo.getCustomData().get(REWARDED_AMOUNT_KEY));
                }

                // Connect flags turn on SDK logging and pass AdManager's third-party user id as
                // the SDK user id.
                Hashtable<String, Object> connectFlags = new Hashtable<>();
                connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
                connectFlags.put("TJC_OPTION_USER_ID", AdManager.getInstance().getThirdPartyUserId());
                // connect takes the application context and answers asynchronously; initNetwork
                // returns before either callback runs.
                Tapjoy.connect(ctx.getApplicationContext(), sdkKey, connectFlags, new TJConnectListener() {

                    @Override
                    public void onConnectSuccess() {
                        // if connect call succeeds, the SDK is now ready for use
                        isInitialized = true;
                        Logger.i(TAG +
                                " Connection Success");
                    }

                    // Failure leaves isInitialized false, so a later initNetwork call goes on to
                    // connect again.
                    @Override
                    public void onConnectFailure() {
                        // if connect call fails, the SDK is not usable
                        Logger.i(TAG + " Connection failed");
                    }
                });

            } catch (Throwable e) {
                Logger.printStackTrace(TAG
                        + " Init Configurations Error or SDK Error !", e);
            }

        }
    }


    /*
     * Return the stored AdNetworkInfo object
     */
    @Override
    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    /*
     * Check the validity of the extras
     */
    private boolean extrasAreValid() {
        // Only the presence of the sdkKey entry is checked, not its value.
        return adNetworkInfo != null &&
                adNetworkInfo.getCustomData() != null &&
                adNetworkInfo.getCustomData().containsKey(SDK_KEY);
    }

    /*
     * Cache Ad only when its ready, once it is ready to display notify the
     * success to tellalin else notify the failure
     */
    @Override
    public void cacheAd(final AdConfig adConfig, final Callbacks.WithSuccessAndFailure<Double,String> callback) {
        Logger.i(TAG + " Cache Ad Called");
        try {
            // The slot guard: after config A has claimed the slot, caching config B fails here
            // until A is dismissed, fails or times out.
            if(tapjoyAdConfig != null && !tapjoyAdConfig.equals(adConfig)){
                callback.onFailure("Cache Ad Failed !");
                return;
            }

            // The first caller claims the slot; this clone is what later equals checks compare
            // against.
            if(tapjoyAdConfig ==null)
                tapjoyAdConfig = adConfig.clone();

            // A placement already in adMap counts as cached, so success is reported at once
            // without a new request, with the same 0.0 that onContentReady reports.
            if (adMap.containsKey(adConfig)) {
                callback.onSuccess(0.0);
                return;
            }
            // The SDK's own connection state is checked here rather than isInitialized.
            if (Tapjoy.isConnected()) {

                // A fresh listener per request carries this call's callback, so the result goes
                // back to the caller that asked.
                TapJoyListener directPlayListener = new TapJoyListener(adConfig,callback);

                // Name comes from the screen mapping in custom data, falling back to the config's
                // screen name.
                String placementName = getPlacementName(adConfig);
                TJPlacement placement = Tapjoy.getPlacement(placementName, directPlayListener);
                placement.requestContent();

                //set the listeners
                Tapjoy.setEarnedCurrencyListener(directPlayListener);
                // The earned-currency and video listeners are set SDK-wide, so each new request
                // replaces the previous ones and reward and video events are reported against the
                // most recently cached config.
                Tapjoy.setVideoListener(directPlayListener);
                // Kept so a caching timeout can reach this listener.
                listenerMap.put(adConfig,directPlayListener);

            } else {
                // Not connected: the slot is released so another config may try.
                callback.onFailure("Not ready");
                tapjoyAdConfig = null;
            }

        } catch (Throwable e) {
            // Any exception releases the slot and drops the pending listener before reporting
            // failure.
            tapjoyAdConfig = null;
            listenerMap.remove(adConfig);
            Logger.printStackTrace(TAG+" Cache Ad Failed",e);
            callback.onFailure("Caching Failed");
        }
    }


    /*
     * Display the placement cached for the AdConfig in the CacheAd step,
     * notify tellalin in failure case
     */
    @Override
    public void showAd(final AdConfig adConfig, final Callbacks.WithOnlyFailure<String> failureCallback) {

        Logger.i(TAG + " Play Ad Called");
        try {

            // The slot belongs to another config here, so it is left as it is.
            if (tapjoyAdConfig != null && !tapjoyAdConfig.equals(adConfig))
                failureCallback.onFailure("Ad Not Available !");
            else {
                // As in cacheAd, the first config claims the slot even with nothing cached; the
                // failure paths below release it again through requestFailed.
                if(tapjoyAdConfig == null)
                    tapjoyAdConfig = adConfig.clone();
                if (adMap.containsKey(adConfig)) {
                    TJPlacement directPlayPlacement = adMap.get(adConfig);

                    // Content is re-checked at show time rather than trusting the earlier ready
                    // report; outcomes of showContent arrive through the listener's onVideoStart,
                    // onVideoComplete and onContentDismiss.
                    if(directPlayPlacement!= null && directPlayPlacement.isContentAvailable() && directPlayPlacement.isContentReady()){
                        directPlayPlacement.showContent();
                    }
                    else {
                        Logger.i(TAG + " No rewarded ad is currently available!!");
                        // The placement is dropped so the next cacheAd requests a fresh one
                        // instead of reporting immediate success.
                        adMap.remove(adConfig);
                        requestFailed("Registration failed!",failureCallback);
                    }

                } else {
                        Logger.i(TAG + " No rewarded ad is currently available!!");
                        adMap.remove(adConfig);
                        requestFailed("Registration failed!",failureCallback);
                }
            }

        } catch (Throwable e) {
            // Any exception also goes through requestFailed, releasing the slot.
            Logger.printStackTrace(TAG+" Play Ad Failed",e);
            requestFailed("Ad Not Available !",failureCallback);
        }
    }

    @Override
    public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign,String> callback) {

    }

    /*
     * Gets called in case of any ad has to be closed
     */
    @Override
    public void adClosed(AdConfig adConfig){}

    /*
     * Check if the ad exists or not
     */
    @Override
    public boolean isAdCached(AdConfig adConfig) {
        try {

            // Same slot rule as cacheAd and showAd: another config reads as not cached while the
            // slot is held, and a stored placement must still have content available and ready.
            if ((tapjoyAdConfig == null || tapjoyAdConfig.equals(adConfig)) &&
                    adMap.containsKey(adConfig)) {
                TJPlacement directPlayPlacement = adMap.get(adConfig);

                return directPlayPlacement != null && directPlayPlacement.isContentAvailable()
                        && directPlayPlacement.isContentReady();
            } else {
                return false;
            }

        } catch (Throwable t) {
            Logger.printStackTrace(TAG + " No ad available", t);
        }
        return false;
    }

    /**
     * Loading the banner call, not supported by this network
     */
    @Override
    public void loadBannerAd(AdConfig adConfig, BannerUnit adView, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
        // Banners are not offered here; the failure is reported synchronously.
        callbacks.onFailure("Invalid Network !");
    }

    /**
     * Destroy banner unit call
     *
     * @param adConfig config to identify the banner unit
     */
    @Override
    public void destroyBannerAd(AdConfig adConfig) {

    }

    /*
    Called in case of Timeout, so that responses arriving after the timeout
    are ignored
     */
    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        // No entry means the listener already answered, so the timeout has nothing to cancel.
        if (listenerMap.get(adConfig) != null)
            listenerMap.get(adConfig).notifyTimeout();
    }

    /**
     * Return amount of VC Value for the ad config. It will be 0 in non rewarded
     * type of ads
     */
    @Override
    public double getAdVC(AdConfig adConfig) {
        // A rewarded config gets the configured amount, so rewardAmount "10" yields 10.0; any
        // other config gets 0.
        if(adConfig.isRewarded)
            return rewardAmount;

        return 0;
    }

    /*
     * Check if the Ad Type can be supported by the network or not.
     */
    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        // Only video-format configs are accepted by this adapter.
        return AdFormat.VIDEO == adConfig.adFormat;
    }

    @Override
    public void onBackPressed() {}


    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean isCachingAd) {
        return true;
    }

    @Override
    public boolean isInitialised() {
        // True only after the asynchronous connect has succeeded.
        return isInitialized;
    }

    @Override
    public boolean isTellalinNetwork() {
        return false;
    }

    /*
    Internal class to listen to various callbacks coming from Network SDK
     */

    private class TapJoyListener implements TJGetCurrencyBalanceListener, TJPlacementListener, TJEarnedCurrencyListener,TJVideoListener {

        /**
         * A boolean to notify whether the callback has already been notified,
         * and reject the callbacks
         */
        private boolean isTimedOut = false;

        /**
         * The config every forwarded event is reported against.
         */
        private AdConfig adConfig;

        private Callbacks.WithSuccessAndFailure<Double,String> callback;

        TapJoyListener(AdConfig adConfig,Callbacks.WithSuccessAndFailure<Double,String> callback) {
            this.adConfig = adConfig;
            this.callback = callback;
        }

        /**
         * Marks the listener as answered so later SDK results are dropped, and frees the slot and
         * map entry; the caller's callback is not invoked here.
         */
        void notifyTimeout() {
            isTimedOut = true;
            String reason = " Time Out In Fetching Ad";
            Logger.e(TAG + reason);
            listenerMap.remove(adConfig);
            tapjoyAdConfig = null;
        }

        @Override
        public void onGetCurrencyBalanceResponse(String currencyName,
                                                 int balance) {
            // The balance is only logged; it is requested after completion and dismissal.
            Logger.i(TAG + " " + currencyName + " " + balance);
        }

        @Override
        public void onGetCurrencyBalanceResponseFailure(String error) {
        }

        // Called when the content request succeeds.
        @Override
        public void onRequestSuccess(TJPlacement placement) {

            Logger.i(TAG + " on request success, contentAvailable: " + placement.isContentAvailable() + " ready " + placement.isContentReady());

            // Success with no content available counts as a failure; with content available the
            // listener waits for onContentReady to report.
            if(placement!=null && !placement.isContentAvailable() && !isTimedOut) {
                isTimedOut = true;
                listenerMap.remove(adConfig);
                callback.onFailure("Content Not Available");
                tapjoyAdConfig = null;
            }
        }

        //Called when an error occurs while requesting content.
        @Override
        public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
            try {
                Logger.i(TAG + tjError.toString());
                // The flag lets only the first answer, or none after a timeout, reach the
                // callback.
                if(!isTimedOut) {
                    isTimedOut = true;
                    listenerMap.remove(adConfig);
                    callback.onFailure("Content Not Available");
                    tapjoyAdConfig = null;
                }
            }
            catch (Exception e) {
                Logger.printStackTrace(TAG, e);
            }
        }

        //Called when content is ready to be shown.
        @Override
        public void onContentReady(TJPlacement placement) {
            Logger.i(TAG + " onContentReady");
            // Setting the flag first means a later request failure or a repeated ready call for
            // this listener is ignored.
            if (!isTimedOut) {
                isTimedOut = true;
                listenerMap.remove(adConfig);
                // Only a placement whose content is available and ready is stored; the caller can
                // then show it.
                if(placement!=null && placement.isContentAvailable() && placement.isContentReady()) {
                    adMap.put(adConfig,placement);
                    callback.onSuccess(0.0);
                }
                else {
                    Logger.i(TAG + " Content Not Ready");
                    callback.onFailure("Download Failed");
                    tapjoyAdConfig = null;
                }
            }
        }

        //Called when the content is actually displayed.
        @Override
        public void onContentShow(TJPlacement placement) {
            Logger.i(TAG + " onContentShow");
        }

        //Called when the content is dismissed.
        @Override
        public void onContentDismiss(TJPlacement placement) {
            Logger.i(TAG + " onContentDismiss");
            // Dismissal reports the close to AdManager, then frees the placement and the slot so
            // another config can cache.
            Tapjoy.getCurrencyBalance(this);
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            adMap.remove(adConfig);
            tapjoyAdConfig = null;

        }


        //Called when a purchase is requested.
        @Override
        public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
            Logger.i(TAG + " onPurchaseRequest");
        }

        //Called when a virtual currency reward is requested.
        @Override
        public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
            Logger.i(TAG + " onRewardRequest");
        }

        @Override
        public void onEarnedCurrency(String currencyName, int amount) {
            // Only rewarded configs are gratified, with the amount the SDK reports rather than
            // rewardAmount.
            if(adConfig.isRewarded) {
                Logger.i(TAG + " Earned " + amount + " " + currencyName);
                AdManager.getInstance().adGratified(adConfig, amount,adNetworkInfo);
            }
        }

        @Override
        public void onVideoStart() {
            Logger.i(TAG + " video has started");
            // Video start is reported to AdManager as the ad being displayed.
            AdManager.getInstance().adDisplayed(adConfig,adNetworkInfo);
        }

        @Override
        public void onVideoError(int i) {
            Logger.i(TAG + " there was an error with the video: " + i);
            // A video error is reported as a close; adMap and the slot are not touched here.
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
        }

        @Override
        public void onVideoComplete() {
            Logger.i(TAG + " video has completed");
            Tapjoy.getCurrencyBalance(this);
            // Completion is reported separately from the close, which arrives with
            // onContentDismiss.
            AdManager.getInstance().adCompleted(adConfig,adNetworkInfo);
        }
    }

    //notify ad failed for the playAd
    private void requestFailed(String msg,Callbacks.WithOnlyFailure<String> failureCallback) {
        // The slot is freed before the callback runs, so the callback can at once cache or show
        // another config.
        tapjoyAdConfig = null;
        failureCallback.onFailure(msg);
    }

    private String getPlacementName(AdConfig adConfig){
        String placementName =  "";
        // The mapping is a JSON object keyed by screen name whose values are JSON strings holding
        // network_screen: {"home":"{\"network_screen\":\" vid \"}"} with screenName home yields
        // "vid" after trim.
        if(adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject mappingObject = new JSONObject(adNetworkInfo.getCustomData().get("screens_mapping_data"));
                String mapData = mappingObject.optString(adConfig.screenName);
                if(!TextUtils.isEmpty(mapData)) {
                    JSONObject mapObj = new JSONObject(mapData);
                    placementName = mapObj.optString("network_screen", "").trim();
                }
            }
            catch (Exception e) {
                // Malformed mapping JSON is logged and leaves the name empty, so the fallback
                // below applies.
                Logger.printStackTrace(TAG+" Invalid Mapping Json",e);
            }
        }
        // An empty name from a missing key, missing screen entry or bad JSON falls back to the
        // config's screen name.
        if(placementName.length()==0)
            placementName = adConfig.screenName;

        return placementName;
    }

    //Check the existence of the SDK
    private boolean sdkEnabled() {
        try {
            // All three classes must load; any failure, including linkage errors, is caught and
            // reported as a missing SDK.
            Class.forName("com.tapjoy.Tapjoy");
            Class.forName("com.tapjoy.TJVideoListener");
            Class.forName("com.tapjoy.TJPlacement");
            return true;
        } catch (Throwable ignore) {
            Logger.e(TAG + " SDK not found");
        }
        return false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityStarted(Activity activity) {
        try {
            // Matching is by class name, so any instance of the initializing activity's class is
            // forwarded and other activities are ignored.
            if(activity.getClass().getName().equals(activityClassName)) {
                Logger.i(TAG+" Started");
                Tapjoy.onActivityStart(activity);
            }
        } catch (Throwable throwable) {
            Logger.printStackTrace(TAG, throwable);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {
        try {
            // Mirrors onActivityStarted so the SDK sees a matching stop for each start.
            if(activity.getClass().getName().equals(activityClassName)) {
                Logger.i(TAG+" Stopped");
                Tapjoy.onActivityStop(activity);
            }
        } catch (Throwable throwable) {
            Logger.printStackTrace(TAG, throwable);
        }

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

}

/*
 * Bridges the FuseSDK ad SDK to the AdNetwork interface. initNetwork reads appId and zoneId from
 * the network's custom data, starts a FuseSDK session, and registers for activity lifecycle
 * events. cacheVideo preloads the zone's ad and arms a timeout timer; whichever of
 * adAvailabilityResponse or the timer task runs first reports completion or failure through
 * PokktCustomNetworkVideoDelegate, and both run under the instance lock. playVideo shows the
 * zone's ad, and FuseSDK's display, close and reward callbacks are forwarded to the delegate.
 * initNetwork must run first, since every later path reads the context, config, network and zone
 * it stores.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.app.pokktsdk.AdNetwork;
import com.app.pokktsdk.PokktConfig;
import com.app.pokktsdk.PokktManager;
import com.app.pokktsdk.delegates.PokktCustomNetworkVideoDelegate;
import com.app.pokktsdk.model.Network;
import com.fusepowered.FuseError;
import com.fusepowered.FuseSDK;
import com.fusepowered.FuseSDKListener;
import com.fusepowered.IAPOfferInfo;
import com.fusepowered.RewardedInfo;
import com.fusepowered.VGOfferInfo;
import com.fusepowered.util.Player;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Adapts FuseSDK ad zones to the Tellalin AdNetwork interface. It is also the FuseSDK listener and
 * tracks the activity class given to initNetwork.
 */
public class FusePoweredNetwork implements AdNetwork, FuseSDKListener, Application.ActivityLifecycleCallbacks {

    /**
     * Class name of the activity passed to initNetwork; lifecycle callbacks compare against it, so
     * any instance of that class drives the FuseSDK session, not just the original object.
     */
    private String activityClassName = null;
    private Context context = null;
    private PokktConfig tellalinConfig = null;
    private Network network = null;
    private String appId;
    private String zoneId;

    private static final String DEFAULT_APP_ID = "YOUR_FUSE_APP_ID";
    private static final String DEFAULT_ZONE_ID = "YOUR_FUSE_ZONE_ID";
    private static final String TAG = FusePoweredNetwork.class.getName();
    // Network Specific
    public static final String APP_ID_KEY = "appId";
    public static final String ZONE_ID_KEY = "zoneId";
    /**
     * Set only after a successful session start, so a call that throws on bad configuration can be
     * retried.
     */
    private boolean isInitialized = false;
    /**
     * True from a timer expiry until the next startTimer; while set, adAvailabilityResponse no
     * longer reports to the delegate.
     */
    private boolean isTimedOut = false;
    /**
     * Records a positive availability answer that arrived after the timeout, so the next
     * cacheVideo can report success at once.
     */
    private boolean isAdAvailableSinceLastCall = false;
    /**
     * The timer of the latest cache request; the timer task compares itself against this to tell
     * whether it is still current.
     */
    private Timer timer;


    @Override
    public void initNetwork(Context context, PokktConfig tellalinConfig, Network network) throws Exception {
        Log.d(TAG, "FusePowered init network called!!");
        // Assigned before the initialized check, so a repeat call replaces the config while
        // keeping the first context, network and session.
        this.tellalinConfig = tellalinConfig;

        synchronized (FusePoweredNetwork.class) {
            if (isInitialized) {
                Log.d(TAG, "FusePowered init network already initialized!!");
                return;
            }
            this.context = context;
            // The context must be an Activity; any other Context makes this cast throw
            // ClassCastException.
            activityClassName = ((Activity) context).getClass().getName();
            this.network = network;

            // Only the presence of both keys is checked; failing here leaves isInitialized false.
            if (network == null || network.getCustomData() == null || !extrasAreValid(network.getCustomData())) {
                throw new Exception("FusePowered Init Configurations Error!");
            }
            ((Activity) context).getApplication().registerActivityLifecycleCallbacks(this);
            Log.d(TAG, "FusePowered init network initialized !!");
            this.appId = (String) network.getCustomData().get(APP_ID_KEY);
            this.zoneId = (String) network.getCustomData().get(ZONE_ID_KEY);
            // The session is started with the activity as host and this object as listener, so all
            // FuseSDK callbacks below arrive on this instance.
            FuseSDK.startSession(appId, (Activity) context, this, null);
            isInitialized = true;
        }
    }

    private boolean extrasAreValid(Map<String, String> extras) {
        if (extras.containsKey(APP_ID_KEY) && extras.containsKey(ZONE_ID_KEY)) {
            return true;
        }
        return false;
    }

    @Override
    public void cacheVideo(Network network) {
        Log.d(TAG, "FusePowered cache video called!!");
        // A late positive answer from the previous request counts as a cached ad: the flag is
        // consumed and success is reported without a new preload or timer.
        if (isAdAvailableSinceLastCall) {
            isAdAvailableSinceLastCall = false;
            Log.i(TAG, "FusePowered video is cached since last call !!");
            PokktCustomNetworkVideoDelegate.onDownloadCompleted(context, tellalinConfig, network, 0.0f, "0");
            return;
        }

        try {
            // The timer is armed before the preload so a response cannot arrive while no timer is
            // in place.
            startTimer();
            FuseSDK.preloadAdForZoneID(zoneId);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // Cancelling keeps the pending timeout from sending a second failure after this one.
            if (timer != null) {
                timer.cancel();
            }
            isAdAvailableSinceLastCall = false;
            PokktCustomNetworkVideoDelegate.onDownloadFailed(context, tellalinConfig, "Cache Video Failed", network);
        }
        Log.d(TAG, "FusePowered cache video finished!!");
    }

    // Private method to start timer
    private synchronized void startTimer() {
        isTimedOut = false;
        // For example, a duration of 30000 ms means that if no availability response has arrived
        // 30 seconds after this call, the request is reported as failed.
        long duration = PokktManager.getTimeOutDuration(context, network);
        // A daemon timer, so a pending timeout does not keep the process alive.
        final Timer ownTimer = new Timer(true);
        timer = ownTimer;
        TimerTask timertask = new TimerTask() {

            @Override
            public void run() {
                // Each timer runs a single task, so it is cancelled from inside to release its
                // thread whichever branch follows.
                ownTimer.cancel();
                synchronized (FusePoweredNetwork.this) {
                    // a response or a newer cache request has already settled this request
                    if (timer != ownTimer) {
                        return;
                    }
                    //if time exceeds the download time limit
                    isAdAvailableSinceLastCall = false;
                    isTimedOut = true;
                    String reason = "Time Out In Fetching Video";
                    Log.e(TAG, reason);
                    PokktCustomNetworkVideoDelegate.onDownloadFailed(context, tellalinConfig, reason, network);
                }
            }
        };
        timer.schedule(timertask, duration);
    }

    @Override
    public void playVideo() {
        Log.d(TAG, "FusePowered play video called!!");
        // Shows whatever ad FuseSDK holds for the zone; the outcome comes back through adDidShow,
        // adFailedToDisplay, adWillClose and rewardedAdCompleteWithObject.
        FuseSDK.showAdForZoneID(zoneId, null);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "activity created callback for activity " + activity + " and launcher was " + activityClassName);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(TAG, "activity started callback for activity " + activity + " and launcher was " + activityClassName);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        //Add in code to ensure we properly handle cleanup of activities
        Log.d(TAG, "activity resume callback for activity " + activity + " and launcher was " + activityClassName);
        try {
            // Only the activity class recorded at init resumes the session; exceptions from
            // FuseSDK are logged and swallowed so the app's lifecycle dispatch continues.
            if (activity.getClass().getName().equals(activityClassName)) {
                Log.d(TAG, "Resumed  Fuse Session");
                FuseSDK.resumeSession(activity);
            }
        } catch (Exception e) {
            Log.e(TAG, "Resume failed");
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(TAG, "activity pause callback for activity " + activity + " and launcher was " + activityClassName);
        try {
            // Pause mirrors resume and uses the same class-name match.
            if (activity.getClass().getName().equals(activityClassName)) {
                Log.d(TAG, "Paused Fuse Session");
                FuseSDK.pauseSession();
            }
        } catch (Exception e) {
            Log.e(TAG, "Pause failed");
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d(TAG, "activity stopped callback for activity " + activity + " and launcher was " + activityClassName);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.d(TAG, "activity save instance callback for activity " + activity + " and launcher was " + activityClassName);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, "activity destroyed callback for activity " + activity + " and launcher was " + activityClassName);
        try {
            // Destroying an activity of the launcher's class ends the FuseSDK session; nothing
            // here starts it again.
            if (activity.getClass().getName().equals(activityClassName)) {
                Log.d(TAG, "Ended Fuse Session");
                FuseSDK.endSession();
            }
        } catch (Exception e) {
            Log.e(TAG, "Resume failed");
        }
    }

    @Override
    public void sessionStartReceived() {
        Log.i(TAG, "sessionStartReceived");
    }

    @Override
    public void sessionLoginError(FuseError fuseError) {
        Log.i(TAG, "sessionLoginError");
    }

    @Override
    public void gameConfigurationReceived() {
        Log.i(TAG, "gameConfigurationReceived");
    }

    @Override
    public void timeUpdated(Date date) {
    }

    @Override
    public void didRecieveGCMRegistrationToken(String s) {
    }

    @Override
    public void accountLoginComplete(int i, String s) {
        Log.i(TAG, "accountLoginComplete");

    }

    @Override
    public void accountLoginError(String s, FuseError fuseError) {
        Log.i(TAG, "accountLoginError");

    }

    @Override
    public void notificationAction(String s) {
        Log.i(TAG, "notificationAction");

    }

    @Override
    public void notificationWillClose() {
        Log.i(TAG, "notificationWillClose");
    }

    @Override
    public void friendAdded(String s, FuseError fuseError) {
        Log.i(TAG, "friendAdded");
    }

    @Override
    public void friendRemoved(String s, FuseError fuseError) {
        Log.i(TAG, "friendRemoved");
    }

    @Override
    public void friendAccepted(String s, FuseError fuseError) {
        Log.i(TAG, "friendAccepted");
    }

    @Override
    public void friendRejected(String s, FuseError fuseError) {
        Log.i(TAG, "friendRejected");
    }

    @Override
    public void friendsMigrated(String s, FuseError fuseError) {
        Log.i(TAG, "friendsMigrated");
    }

    @Override
    public void friendsListUpdated(ArrayList<Player> arrayList) {
        Log.i(TAG, "friendsListUpdated");
    }

    @Override
    public void friendsListError(FuseError fuseError) {
        Log.i(TAG, "friendsListError");
    }

    @Override
    public void purchaseVerification(int i, String s, String s1) {
        Log.i(TAG, "purchaseVerification");
    }

    @Override
    public synchronized void adAvailabilityResponse(boolean isAvailable, int errorcode) {
        Log.i(TAG, "adAvailabilityResponse " + isAvailable + " errorcode " + errorcode);
        // Within the time limit, the timer is stopped and nulled so a timer task already waiting
        // on the lock sees a mismatch and returns without reporting.
        if (isTimedOut == false) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            // Clears any stale late-arrival flag, so a response settled here is not reported again
            // by the next cacheVideo.
            isAdAvailableSinceLastCall = false;
            if (isAvailable == true) {
                PokktCustomNetworkVideoDelegate.onDownloadCompleted(context, tellalinConfig, network, 0.0f, "0");
            } else {
                PokktCustomNetworkVideoDelegate.onDownloadFailed(context, tellalinConfig, "Error code " + errorcode, network);
            }
        } else {
            // After a timeout, a negative answer is dropped because the failure was already
            // reported; only a positive one is kept for the next cache request.
            if (isAvailable == true) {
                isAdAvailableSinceLastCall = true;
            }
        }
    }

    @Override
    public void adWillClose() {
        Log.i(TAG, "adWillClose");
        // Reported with false for the flag argument, whether or not a reward was granted.
        PokktCustomNetworkVideoDelegate.onVideoClosed(context, tellalinConfig, false, network.getName());
    }

    @Override
    public void adFailedToDisplay() {
        Log.i(TAG, "adFailedToDisplay");
        // A display failure is reported through the download-failure path, since the delegate is
        // given no separate display-error call here.
        PokktCustomNetworkVideoDelegate.onDownloadFailed(context, tellalinConfig, "adFailedToDisplay", network);
    }

    @Override
    public void adDidShow(int i, int i1) {
        Log.i(TAG, "adDidShow");
        PokktCustomNetworkVideoDelegate.onVideoDisplayed(context, tellalinConfig, network.getName());
    }

    @Override
    public void rewardedAdCompleteWithObject(RewardedInfo rewardedInfo) {
        Log.d(TAG, "FusePowered rewarded !!");
        // The reward amount from FuseSDK is passed through unchanged; this depends on network
        // having been set by initNetwork.
        PokktCustomNetworkVideoDelegate.onVideoGratified(context, tellalinConfig,
                rewardedInfo.rewardAmount, network.getName());
    }

    @Override
    public void IAPOfferAcceptedWithObject(IAPOfferInfo iapOfferInfo) {

    }

    @Override
    public void virtualGoodsOfferAcceptedWithObject(VGOfferInfo vgOfferInfo) {

    }
}

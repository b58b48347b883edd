/*
 * Adapts the MoPub SDK to the Pokkt custom-network interface, relaying rewarded-video and
 * interstitial load, show, availability and close events to PokktCustomNetworkAdDelegate.
 * initNetwork must succeed first: it stores the Activity context, registers lifecycle callbacks so
 * MoPub follows the host activity, and makes this object MoPub's rewarded-video listener. Rewarded
 * fetches use MoPub's shared rewarded cache, guarded by a caching-timeout timer; timer,
 * isTimedOut, isAdAvailableSinceLastCall and adConfig are shared between fetchAd, the timer task
 * and the load callbacks under the instance lock. Interstitials are held per ad unit in adMap,
 * filled by MoPubInterstitialListener on load and emptied on dismissal or when found stale.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.app.pokktsdk.AdConfig;
import com.app.pokktsdk.AdNetwork;
import com.app.pokktsdk.PokktConfig;
import com.app.pokktsdk.PokktManager;
import com.app.pokktsdk.delegates.PokktCustomNetworkAdDelegate;
import com.app.pokktsdk.model.Network;
import com.mopub.common.MediationSettings;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MoPubNetwork implements AdNetwork, Application.ActivityLifecycleCallbacks, MoPubRewardedVideoListener {

    private static final String TAG = "TELLALIN_MOPUB";

    private static final String REWARDED_AD_UNIT_ID = "rewardedAdUnitId";

    /**
     * Class name of the activity passed to initNetwork; lifecycle callbacks forward to MoPub only
     * for activities of this class.
     */
    private String activityClassName = null;

    private Context context = null;
    private Network network;

	private boolean isInitialized = false;
	/**
	 * Set by the timer task and cleared by startTimer; the rewarded load callbacks read it to tell
	 * whether the waiting fetch has already been failed.
	 */
	private boolean isTimedOut = false;
	// set when a rewarded video finished loading after the caching timeout; reported on the next fetch
	private boolean isAdAvailableSinceLastCall = false;

    /**
     * Timeout timer of the latest rewarded fetch; replaced by each startTimer and set to null when
     * a load result arrives in time.
     */
    private Timer timer;

    /**
     * Config of the latest rewarded fetch or show; rewarded callbacks report against it because
     * MoPub's listener only passes ad unit ids.
     */
    private AdConfig adConfig;

    /**
     * Loaded interstitials keyed by resolved ad unit id; an entry exists only between a successful
     * load and its dismissal or removal in showAd.
     */
    private Map<String, MoPubInterstitial> adMap = new HashMap<>();



	public void initNetwork(Context context, PokktConfig tellalinConfig, Network network) throws Exception {

        this.network = network;
		// The class-wide lock serializes init calls; isInitialized makes a repeat call on this
		// instance return early, though network was already replaced above.
		synchronized (MoPubNetwork.class) {

			if (isInitialized) {
				Log.d(TAG, "MoPub Network init network already initialized!!");
				return;
			}

			// A non-Activity context is rejected before anything is stored, since MoPub init,
			// interstitial creation and lifecycle registration all cast to Activity.
			if (!(context instanceof Activity)) {
				throw new Exception("MoPub Init Configurations Error!. MoPub Needs Activity context");
			}

			this.context = context;

			if (!sdkEnabled()) {
				throw new Exception("MoPub Init Configurations Error!");
			}

			try {

				activityClassName = ((Activity) context).getClass().getName();

                ((Activity) context).getApplication().registerActivityLifecycleCallbacks(this);

                if (!extrasAreValid(network)) {
                    throw new Exception("MoPub Network Init Configurations Error!");
                }

				MoPub.initializeRewardedVideo((Activity) context, new MediationSettings[0]);
				MoPub.onCreate((Activity) context);
				MoPub.setRewardedVideoListener(this);

				isInitialized = true;

			} catch (final Throwable e) {
				((Activity) context).getApplication().unregisterActivityLifecycleCallbacks(this);
				throw new Exception("MoPub Init Configurations Error or SDK Error!");
			}
		}

	}

	/**
	 * getAdUnitId reads network's custom data without a null check, so init refuses a network
	 * whose custom data is null.
	 */
	private boolean extrasAreValid(Network network) {
		if(network == null  || network.getCustomData() == null)
			return false;
		return true;
	}

    /**
     * Rewarded path: a load that finished after the previous timeout is reported as completed at
     * once and consumed; otherwise a load is requested and the result comes via
     * onRewardedVideoLoadSuccess or Failure, or the timer. Interstitial path: a cached adMap entry
     * reports completion immediately, else a new interstitial loads with a listener bound to this
     * adConfig.
     */
    public void fetchAd(Network network, AdConfig adConfig) throws Exception {
        String adUnitId = getAdUnitId(adConfig);
        if (adConfig.isRewarded()) {
            // Stored before loading so the callbacks and the timeout report against this request's
            // config.
            this.adConfig = adConfig;
            if (isAdAvailableSinceLastCall) {
                isAdAvailableSinceLastCall = false;
                PokktCustomNetworkAdDelegate.onAdCachingCompleted(context, network, 0.0f, "0", adConfig);
            } else {
                try {
                    MoPub.loadRewardedVideo(adUnitId);
                    startTimer();
                } catch (Throwable e) {
                    isAdAvailableSinceLastCall = false;
                    Log.e(TAG, e.getMessage(), e);
                    // Cancels the previous fetch's timer so it cannot fire a second failure after
                    // this one is already reported.
                    if(timer!=null) timer.cancel();
                    PokktCustomNetworkAdDelegate.onAdCachingFailed(context, e.getMessage(), network, adConfig, true, false);
                }
            }
        } else {
            if (adMap.containsKey(adUnitId)) {
                PokktCustomNetworkAdDelegate.onAdCachingCompleted(context, network, 0.0f, "0", adConfig);
            } else {
                try {
                    MoPubInterstitial interstitial = new MoPubInterstitial((Activity) context, adUnitId);
                    interstitial.setInterstitialAdListener(new MoPubInterstitialListener(adConfig));
                    interstitial.load();
                } catch(Throwable e) {
                    Log.e(TAG, e.getMessage(), e);
                    PokktCustomNetworkAdDelegate.onAdCachingFailed(context, e.getMessage(), network, adConfig, true, false);
                }
            }
        }
    }

    private String getAdUnitId(AdConfig config) {
        String adUnitId = "";
        // The mapping holds screen names mapped to objects with "network_screen". Example:
        // {"home":{"network_screen":"unit1"}} with screen "home" gives "unit1"; for an unmapped
        // screen optString yields "", new JSONObject("") throws, the error is logged and the
        // fallback below applies.
        if (network.getCustomData().containsKey("screens_mapping_data")) {
            try {
                JSONObject mappingObject = new JSONObject(network.getCustomData().get("screens_mapping_data"));
                String mapData = mappingObject.optString(config.getScreenName());
                JSONObject mapObj = new JSONObject(mapData);
                adUnitId = mapObj.optString("network_screen");
            } catch (Exception e) {
                Log.e(TAG, "Invalid Mapping Json", e);
            }
        }
        // With no usable mapping the screen name itself is used as the MoPub ad unit id.
        if (adUnitId == null || adUnitId.length() == 0) {
            adUnitId = config.getScreenName();
        }
        return adUnitId;
    }

	/**
	 * Each call cancels and replaces the previous timer and resets isTimedOut. The task runs on the
	 * timer's own daemon thread, not the caller's thread, and does nothing once a load result or a
	 * newer fetch has settled its request.
	 */
	private synchronized void startTimer() {
		if (timer != null) timer.cancel();
		isTimedOut = false;
		// Timer.schedule takes this as a delay in milliseconds.
		long duration = PokktManager.getCachingTimeOutDuration(context, network);
		final Timer ownTimer = new Timer(true);
		timer = ownTimer;
		TimerTask timertask = new TimerTask() {
			@Override
			public void run() {
				// Cancelling its own timer first ends that timer's thread after this single run.
				ownTimer.cancel();
				synchronized (MoPubNetwork.this) {
					// A newer startTimer, or a load callback that set timer to null, makes this
					// task stale, so only the latest fetch can be failed by timeout.
					if (timer != ownTimer) return;
					String reason = null;
					isAdAvailableSinceLastCall = false;
					// From here a late load success is stashed in isAdAvailableSinceLastCall
					// instead of being reported twice.
					isTimedOut = true;
					reason = "Time Out In Fetching Video";
					Log.e(TAG, reason);
					PokktCustomNetworkAdDelegate.onAdCachingFailed(context, "Ad Caching Failed", network, adConfig, true, false);
				}
			}
		};
		timer.schedule(timertask, duration);
	}

    /**
     * The rewarded path shows only when MoPub reports a video for the unit; the interstitial path
     * only when adMap holds a ready entry. Every miss goes through requestFailed, whose callback
     * depends on isCached.
     */
    public void showAd(Network network, AdConfig adConfig, boolean isCached) {
        String adUnitId = getAdUnitId(adConfig);
        if (adConfig.isRewarded()) {
            this.adConfig = adConfig;

            try {
                if (MoPub.hasRewardedVideo(adUnitId)) {
                    MoPub.showRewardedVideo(adUnitId);
                } else {
                    Log.i(TAG, "No Ad is currently available!!");
                    requestFailed("Ad Not Available !", adConfig, isCached);
                }
            } catch (Throwable e) {
                Log.i(TAG, "No Ad is currently available!!");
                requestFailed("Ad Not Available !", adConfig, isCached);
            }
        } else {
            if (adMap.containsKey(adUnitId)) {
                MoPubInterstitial interstitial = adMap.get(adUnitId);
                try {
                    if (interstitial.isReady()) {
                        interstitial.show();
                    } else {
                        Log.i(TAG, "No Interstitial is currently available!!");
                        // The stale entry is dropped and destroyed so the next fetch loads a fresh interstitial.
                        adMap.remove(adUnitId).destroy();
                        requestFailed("Ad Not Available !", adConfig, isCached);
                    }
                } catch (Throwable e) {
                    // After an exception the entry is dropped without destroy.
                    adMap.remove(adUnitId);
                    requestFailed("Ad Not Available !", adConfig, isCached);
                }
            } else {
                requestFailed("Ad Not Available !", adConfig, isCached);
            }
        }
    }

	/**
	 * Each call reports exactly one availability status: true on an early return, otherwise false,
	 * including when the check throws.
	 */
	public void checkAdAvailable(AdConfig adConfig) {
        String adUnitId = getAdUnitId(adConfig);
        if (adConfig.isRewarded()) {
			try {
				if (MoPub.hasRewardedVideo(adUnitId)) {
					PokktCustomNetworkAdDelegate.onAdAvailabilityStatus(context, network, adConfig, true);
					return;
				}
			} catch (Throwable e) {
				Log.e(TAG, "Failed to find availability", e);
			}
			PokktCustomNetworkAdDelegate.onAdAvailabilityStatus(context, network, adConfig, false);
		} else {
            if (adMap.containsKey(adUnitId)) {
                MoPubInterstitial interstitial = adMap.get(adUnitId);
                try {
                    if (interstitial.isReady()) {
                        PokktCustomNetworkAdDelegate.onAdAvailabilityStatus(context, network, adConfig, true);
                        return;
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "Failed to find availability", e);
                }
            }
            PokktCustomNetworkAdDelegate.onAdAvailabilityStatus(context, network, adConfig, false);
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {

	}

	@Override
	public void onActivityStarted(Activity activity) {
		try {
			// Matching by class name rather than instance keeps forwarding working for a recreated
			// activity of the same class; the catch keeps MoPub errors out of the app's lifecycle
			// dispatch.
			if (activity.getClass().getName().equals(activityClassName)) {
				Log.d(TAG, "Started MoPub");
				MoPub.onStart(activity);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		try {
			if (activity.getClass().getName().equals(activityClassName)) {
				Log.d(TAG, "Resumed MoPub");
				MoPub.onResume(activity);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		try {
			if (activity.getClass().getName().equals(activityClassName)) {
				Log.d(TAG, "Paused MoPub");
				MoPub.onPause(activity);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		try {
			if (activity.getClass().getName().equals(activityClassName)) {
				Log.d(TAG, "Stopped MoPub");
				MoPub.onStop(activity);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		try {
			if (activity.getClass().getName().equals(activityClassName)) {
				Log.d(TAG, "Destroyed MoPub");
				MoPub.onDestroy(activity);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
		Log.d(TAG, "onRewardedVideoLoadSuccess");
        if(!isTimedOut) {
            isAdAvailableSinceLastCall = false;
            PokktCustomNetworkAdDelegate.onAdCachingCompleted(context, network, 0.0f, "0", adConfig);
            // Cancelling and clearing the timer makes its pending task stale, so no timeout
            // follows this success.
            if(timer!=null) timer.cancel();
            timer = null;
        } else {
            isAdAvailableSinceLastCall = true;
        }
	}

	@Override
	public synchronized void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
		Log.d(TAG, "onRewardedVideoLoadFailure: " + errorCode.name());
        // After a timeout the failure was already reported, so nothing is sent and any stashed
        // availability is cleared.
        if(!isTimedOut) {
            isAdAvailableSinceLastCall = false;
            PokktCustomNetworkAdDelegate.onAdCachingFailed(context, "Ad Caching Failed", network, adConfig, true, false);
            if(timer!=null) timer.cancel();
            timer = null;
        } else {
            isAdAvailableSinceLastCall = false;
        }
	}

	@Override
	public void onRewardedVideoStarted(@NonNull String adUnitId) {
		Log.d(TAG, "onRewardedVideoStarted");
		// Reports against adConfig as last set by showAd or fetchAd, whichever ran latest.
		PokktCustomNetworkAdDelegate.onAdDisplayed(context, network, adConfig);
	}

	@Override
	public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
		Log.d(TAG, "onRewardedVideoPlaybackError");
	}

	@Override
	public void onRewardedVideoClosed(@NonNull String adUnitId) {
		Log.d(TAG, "onRewardedVideoClosed");
		PokktCustomNetworkAdDelegate.onAdClosed(context, false, network, adConfig);
	}

	@Override
	public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
		Log.d(TAG, "onRewardedVideoCompleted. Rewarded amount: " + reward.getAmount());
		// Completion is reported before gratification, which carries MoPub's reward amount.
		PokktCustomNetworkAdDelegate.onRewardedAdCompleted(context, network, adConfig);
		PokktCustomNetworkAdDelegate.onRewardedAdGratified(context, reward.getAmount(), network, adConfig);
	}

    /**
     * One listener per load, holding its own AdConfig so loads for different screens report
     * against their own config rather than the shared adConfig field.
     */
    class MoPubInterstitialListener implements MoPubInterstitial.InterstitialAdListener {

        private AdConfig config;
        public MoPubInterstitialListener(AdConfig config) {
            this.config = config;
        }

        @Override
        public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
            // The key is recomputed from the config with the same resolution fetchAd used, so
            // showAd and checkAdAvailable find it.
            adMap.put(getAdUnitId(config), moPubInterstitial);
            PokktCustomNetworkAdDelegate.onAdCachingCompleted(context, network, 0.0f, "0", config);
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {
            // Nothing is stored on failure, so the next fetch for this unit starts a fresh load.
            moPubInterstitial.destroy();
            PokktCustomNetworkAdDelegate.onAdCachingFailed(context, moPubErrorCode.name(), network, config, true, false);
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {
            PokktCustomNetworkAdDelegate.onAdDisplayed(context, network, config);
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {}

        @Override
        public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
            PokktCustomNetworkAdDelegate.onAdClosed(context, false, network, config);
            // The entry is removed and destroyed after dismissal, so each loaded interstitial is
            // shown at most once.
            adMap.remove(getAdUnitId(config));
            moPubInterstitial.destroy();
        }

    }

    /**
     * A failure during a show of a cached ad is reported as a close; otherwise as a caching
     * failure, with its fourth flag false unlike the fetch-time failures.
     */
    private void requestFailed(String msg, AdConfig adConfig, boolean isCached) {
        if (isCached) {
            PokktCustomNetworkAdDelegate.onAdClosed(context, false, network, adConfig);
        } else {
            PokktCustomNetworkAdDelegate.onAdCachingFailed(context, msg, network, adConfig, false, false);
        }
    }

    /**
     * Probes for MoPub classes by reflection; catching Throwable covers ClassNotFoundException and
     * linkage errors alike, turning an absent SDK into false.
     */
    private boolean sdkEnabled() {
        try {
            Class.forName("com.mopub.common.MoPub");
            Class.forName("com.mopub.common.MoPubReward");
            Class.forName("com.mopub.mobileads.MoPubErrorCode");
            return true;
        } catch (Throwable ignore) {
            Log.e(TAG, "MoPub SDK not found");
            return false;
        }
    }
}

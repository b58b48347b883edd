/*
 * Adapts the NativeX MonetizationManager to the host AdNetwork contract. initNetwork checks that
 * the SDK classes load and that an Activity is at hand, reads appId and an optional amount from
 * the custom data, and starts a session whose result arrives through createSessionCompleted.
 * cacheAd turns a config into a placement and then either reports an ad that is already ready or
 * starts a fetch whose AdListener is kept in listenerMap, so that notifyCachingTimeout can reach
 * it. A single adConfig slot decides which config may show a ready ad. showAd installs a reward
 * listener and passes display, close and conversion events to AdManager, freeing the slot when the
 * ad ends.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.business.reward.Reward;
import com.nativex.monetization.communication.RedeemRewardData;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.listeners.RewardListener;
import com.nativex.monetization.listeners.SessionListener;
import com.nativex.monetization.mraid.AdInfo;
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
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@Keep
public class NativeXNetwork implements AdNetwork, SessionListener {

	private static final String APP_ID_KEY = "appId";
	/**
	 * Custom-data key whose numeric value sets the starting amount returned by getAdVC for
	 * rewarded configs.
	 */
	private static final String CURRENCY_KEY = "amount";
	private static final String TAG = NativeXNetwork.class.getName();
	private Context context = null;
	/**
	 * Three states: -1 means not started, 0 means createSession was requested, 1 means the session
	 * was created. Only a successful createSessionCompleted moves it to 1; a failed one moves it
	 * back to -1, so a later initNetwork call can try again.
	 */
	private int initialized = -1;
	private AdNetworkInfo adNetworkInfo = null;
    /**
     * Reward amount reported by getAdVC. It is set from the custom data at init and then
     * overwritten by each redeem with the amount of the last reward.
     */
    private double amount = 0.0;
	/**
	 * The config that owns the current cache slot. cacheAd, showAd and isAdCached compare against
	 * it. It is cleared on its own fetch failure or timeout, close or conversion.
	 */
	private AdConfig adConfig;
	/**
	 * Holds at most one pending fetch listener per config, matched by AdConfig equality. An entry
	 * is removed once its fetch ends, times out or throws.
	 */
	private Map<AdConfig, AdListener> listenerMap = new HashMap();

	@Override
	public void initNetwork(Context context, AdNetworkInfo campaignInfo) {
		Logger.i(TAG + " init network called !");
		// Locks on the class object, so concurrent calls on any instance are serialised while
		// initialized is read and set.
		synchronized (NativeXNetwork.class) {

			// 1 = initialized, 0 = session creation in progress
			if (initialized == 1 ||
                    initialized == 0 ) {
				Logger.i(TAG + " network already initialized or initializing !");
				return;
			}

			if (!sdkEnabled()) {
				Logger.i(TAG + "  Init Error !");
				return;
			}

			// Stored before getSuitableActivity runs, because that method falls back to this
			// context.
			this.context = context;

			if (getSuitableActivity() == null) {
				Logger.i(TAG+" Activity Init Error!");
				return;
			}

			MonetizationManager.enableLogging(TellalinAds.Debugging.isEnabled());
			adNetworkInfo = campaignInfo;

			// When appId is missing, adNetworkInfo stays set but initialized stays -1, so a later
			// call can retry.
			if (extrasAreValid()) {
				String appId = adNetworkInfo.getCustomData().get(APP_ID_KEY);
				if(adNetworkInfo.getCustomData().containsKey(CURRENCY_KEY)) {
                    try {
						// A non-numeric value is logged and leaves the previous
						// amount, 0.0 on first init.
						amount = Double.parseDouble(adNetworkInfo.getCustomData().get(CURRENCY_KEY));
					} catch (Exception e) {
                        Logger.printStackTrace(TAG + " Could not parse currency", e);
					}
                }
				try {
					// If this call throws, the method returns before initialized is set to 0, so
					// the state stays -1.
					MonetizationManager.createSession(context, appId, this);
				} catch (Throwable e) {
					Logger.printStackTrace(TAG + " Init Configurations Error ", e);
					return;
				}
				Logger.i(TAG + " network initialized !");
				Logger.i(TAG + " SDK version " + MonetizationManager.getSDKVersion());
				// Marks the session as requested, so repeat calls return early until
				// createSessionCompleted resolves it.
				initialized = 0;
			} else {
				Logger.e(TAG + " Init Configurations Error !");
			}
		}
	}

	/**
	 * Prefers the Activity assigned in AdManager and then the init context when that is an
	 * Activity. A null result makes caching, showing and availability checks fail.
	 */
	private Activity getSuitableActivity(){
		if(AdManager.getInstance().getAssignedActivity()!=null){
			return AdManager.getInstance().getAssignedActivity();
		}
		if(context instanceof Activity) {
			return  (Activity)context;
		}
		return null;
	}

	@Override
	public AdNetworkInfo getAdNetworkInfo() {
		return adNetworkInfo;
	}

	@Override
	public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean preCachedFetch) {
		// Accepts every campaign; cache ownership is enforced instead by the adConfig slot.
		return true;
	}

	@Override
	public boolean isTellalinNetwork() {
		return false;
	}

	/**
	 * Probes the classes by name, Gson included, so a missing dependency gives false here rather
	 * than an error inside a NativeX call.
	 */
	private boolean sdkEnabled() {
		try {
			Class.forName("com.nativex.monetization.MonetizationManager");
			Class.forName("com.nativex.monetization.enums.AdEvent");
			Class.forName("com.nativex.monetization.enums.NativeXAdPlacement");
			Class.forName("com.google.gson.Gson");
			return true;
		} catch (Throwable ignore) {
			Logger.e(TAG + " SDK not found");
		}
		return false;
	}
	private boolean extrasAreValid() {
		return adNetworkInfo != null && adNetworkInfo.getCustomData() != null
				&& adNetworkInfo.getCustomData().containsKey(APP_ID_KEY);
	}

	@Override
	public void createSessionCompleted(boolean success, boolean isOfferWallEnabled, String message) {
		if (success) {
			initialized = 1;
		} else {
			initialized = -1;
		}
	}

	/**
	 * Maps the Tellalin screen to a NativeX placement through "screens_mapping_data". Example:
	 * {"home":{"incent":1,"network_screen":"Main"}} with a rewarded config on "home" gives "Main".
	 * Malformed JSON, an unmapped screen or a blank network_screen falls back to the screen name.
	 */
	private String getPlacement(AdConfig adConfig) {
		String screenName = "";
		if (adNetworkInfo.getCustomData().containsKey("screens_mapping_data")) {
			try {
				JSONObject mappingObject = new JSONObject (
						adNetworkInfo.getCustomData().get("screens_mapping_data"));
				String mapData = mappingObject.optString(adConfig.screenName, "");
				if (!TextUtils.isEmpty(mapData)) {
					JSONObject mapObj = new JSONObject(mapData);
					// optInt gives 0 for a missing flag, so an absent incent or non_incent entry
					// counts as disabled.
					int non_incent = mapObj.optInt("non_incent");
					int incent = mapObj.optInt("incent");
					if ((non_incent == 1 && !adConfig.isRewarded)
							|| (incent == 1 && adConfig.isRewarded)) {
						screenName = mapObj.optString("network_screen", "").trim();
					} else {
						// a mapped screen not enabled for this incentive type yields no placement
						return screenName;
					}
				}
			} catch (Exception e) {
				Logger.printStackTrace(TAG + " Invalid Mapping Json", e);
			}
		}
		if (screenName.length() == 0) {
			screenName = adConfig.screenName;
		}
		return screenName;
	}
	@Override
	public void cacheAd(final AdConfig config, final Callbacks.WithSuccessAndFailure<Double,String> callbacks) {
		Logger.i(TAG+" caching called !");
		try {
			if (getSuitableActivity()!=null) {
				String placement = getPlacement(config);
				if (!TextUtils.isEmpty(placement)) {
					// A ready ad counts only if the slot is free or held by an equal config. For
					// example, with the slot held by "home", a ready "level" placement reports
					// failure.
					if (MonetizationManager.isAdReady(placement)) {
						if ((adConfig == null || config.equals(adConfig))) {
							callbacks.onSuccess(0.0);
							if (adConfig == null) {
								// Claims the slot after reporting success, so a later showAd or
								// isAdCached with an equal config passes the ownership check.
								adConfig = config.clone();
							}
						} else {
							callbacks.onFailure("Caching Failed.");
						}
					} else {
						// The slot is claimed before the fetch result is known; AdListener frees
						// it if this fetch fails. If another config already holds the slot, the
						// fetch still runs, but showAd for this config will fail the ownership
						// check.
						if (adConfig == null) {
							adConfig = config.clone();
						}
						AdListener listener = new AdListener(config, callbacks);
						// put replaces any earlier listener for an equal config, and
						// notifyCachingTimeout then reaches only the newest one.
						listenerMap.put(config,listener);
						MonetizationManager.fetchAd(getSuitableActivity(),
								placement, listener);
					}
				} else {
					callbacks.onFailure("Caching Failed. Invalid placement.");
				}
			} else {
				callbacks.onFailure("Caching Failed. Activity needed.");
			}
		} catch (Throwable e) {
			// Releases the slot whatever config holds it, and drops this config's listener so a
			// later cacheAd can start over.
			adConfig = null;
			Logger.printStackTrace(TAG + " cache ad failed ",e);
			listenerMap.remove(config);
			callbacks.onFailure("Caching Failed");
		}
	}

	@Override
	public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {

	}

	@Override
	public void showAd(final AdConfig config, final Callbacks.WithOnlyFailure<String> failureCallback) {
		Logger.i(TAG+"  show called !");
		try {
			if (getSuitableActivity()!=null) {
				String placement = getPlacement(config);
				if (!TextUtils.isEmpty(placement)) {
					// Showing needs both a ready placement and ownership of the slot by an equal
					// config.
					if (MonetizationManager.isAdReady(placement)
							&& config.equals(adConfig)) {
						// Set on each show, so the listener from the latest showAd receives the
						// redeem.
						MonetizationManager.setRewardListener(new RewardListener() {
							@Override
							public void onRedeem(RedeemRewardData redeemRewardData) {
								// Non-rewarded configs ignore the redeem. For rewarded ones,
								// rewards [5, 10] leave amount at 10, and an empty list leaves it
								// at 0.0, which both adGratified and getAdVC then see.
								if (config.isRewarded) {
								    amount = 0.0;
									List<Reward> rewards = redeemRewardData.getRewards();
									for (Reward reward : rewards) {
                                        amount = reward.getAmount();
									}
									AdManager.getInstance().adGratified(config,amount,adNetworkInfo);
								}
							}
						});
						MonetizationManager.showReadyAd(
								getSuitableActivity(), placement, new OnAdEventV2() {
									@Override
									public void onEvent(
											AdEvent adEvent, AdInfo adInfo, String message) {
										// DISPLAYED keeps the slot. ERROR, EXPIRED and DISMISSED
										// free it and report a close, and AD_CONVERTED frees it
										// and reports completion.
										switch (adEvent) {
											case ERROR:
												Logger.i(TAG + " Error !");
												adConfig = null;
												AdManager.getInstance().adClosed(config, adNetworkInfo);
												break;
											case DISPLAYED:
												Logger.i(TAG + " onAdDisplayed !");
												AdManager.getInstance().adDisplayed(config,adNetworkInfo);
												break;
											case EXPIRED:
												Logger.i(TAG + " Expired !");
												adConfig = null;
												AdManager.getInstance().adClosed(config,adNetworkInfo);
												break;
											case DISMISSED:
												Logger.i(TAG + " onAdDismissed !");
												adConfig = null;
												AdManager.getInstance().adClosed(config,adNetworkInfo);
												break;
											case AD_CONVERTED:
												Logger.i(TAG + " AD CONVERTED !");
												adConfig = null;
												AdManager.getInstance().adCompleted(config,adNetworkInfo);
												break;
											default:
												break;
										}
									}
								}
						);
					} else {
						requestFailed("Show Failed.Ad not available.", failureCallback);
					}
				} else {
					requestFailed("Show Failed.Invalid Placement.", failureCallback);
				}
			} else {
				requestFailed("Show Failed.Activity needed.", failureCallback);
			}
		} catch (Throwable e) {
			adConfig = null;
			Logger.printStackTrace(TAG + " Play Ad Failed", e);
			requestFailed("Play Ad Failed !", failureCallback);
		}
	}

	@Override
	public boolean isAdCached(AdConfig config) {
		try {
			if (getSuitableActivity() != null) {
				String placement = getPlacement(config);
				if (!TextUtils.isEmpty(placement)) {
					// Same test as showAd, so a true result means showAd will go past its
					// availability check.
					if (MonetizationManager.isAdReady(placement) && config.equals(adConfig)) {
						return true;
					}
				}
			}
		} catch (Throwable e) {
			Logger.printStackTrace(TAG + " Failed to find availability", e);
		}
		return false;
	}

	@Override
	public void adClosed(AdConfig adConfig) {

	}

	@Override
	public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit,
							 Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks)
	{
		// Every banner request fails; supportsAdConfig also rejects BANNER.
		callbacks.onFailure("Invalid Network !");
	}

	@Override
	public void destroyBannerAd(AdConfig adConfig) {

	}

	@Override
	public void notifyCachingTimeout(AdConfig adConfig) {
		// A config with no pending fetch, or one whose fetch has already ended, is ignored.
		if(listenerMap.get(adConfig)!=null){
			listenerMap.get(adConfig).notifyTimeout();
		}
	}

	@Override
	public double getAdVC(AdConfig adConfig) {
		if(adConfig.isRewarded) {
			return amount;
		}
		return 0;
	}

	@Override
	public boolean supportsAdConfig(AdConfig adConfig) {
		// Only BRANDING and BANNER are refused; every other format is offered to cacheAd.
		if(AdFormat.BRANDING == adConfig.adFormat) {
			return false;
		}
		if(AdFormat.BANNER == adConfig.adFormat) {
			return false;
		}
		return true;
	}

	@Override
	public boolean isInitialised() {
		// A session still in progress (0) counts as not initialised.
		return initialized == 1;
	}

	@Override
	public void onBackPressed() {

	}

	private void requestFailed(String msg,Callbacks.WithOnlyFailure<String> failureCallback) {
		failureCallback.onFailure(msg);
	}

	/**
	 * Tracks one fetch. isTimedOut works as a done flag: the first terminal event or timeout wins,
	 * and later events are ignored.
	 */
	private class AdListener implements OnAdEventV2 {

		private Callbacks.WithSuccessAndFailure<Double, String> callback;
		private AdConfig config;
		private boolean isTimedOut;

		AdListener(final AdConfig config, Callbacks.WithSuccessAndFailure<Double, String> callback) {
			this.config = config;
			this.callback = callback;
		}

		/**
		 * Calls neither callback, so the caller learns of the timeout only through its own
		 * notifyCachingTimeout path.
		 */
		void notifyTimeout() {
			isTimedOut = true;
			Logger.i(TAG + " Time Out In Fetching Ad");
			listenerMap.remove(config);
			// Frees the slot, if this fetch owns it, so the next cacheAd can claim it.
			if (config.equals(adConfig)) adConfig = null;
		}

		@Override
		public void onEvent(AdEvent adEvent, AdInfo adInfo, String message) {
			switch (adEvent) {
				case NO_AD:
				case ERROR:
					if (!isTimedOut) {
						isTimedOut = true;
						// Only the owner's failure frees the slot; another config's ready ad keeps it.
						if (config.equals(adConfig)) adConfig = null;
						callback.onFailure("No Ad Available");
						listenerMap.remove(config);
					}
					break;
				case ALREADY_FETCHED:
					Logger.i(TAG + " already fetched !");
					if (!isTimedOut) {
						isTimedOut = true;
						// Only interstitials, or videos that play audio, are accepted. A VIDEO
						// whose adInfo reports no audio fails and frees the slot. Success leaves
						// the slot as cacheAd claimed it.
						if ((config.adFormat == AdFormat.VIDEO && adInfo.willPlayAudio()) || config.adFormat == AdFormat.INTERSTITIAL) {
							callback.onSuccess(0.0);
							listenerMap.remove(config);
						} else {
							callback.onFailure("No Ad Available. Invalid Ad Format");
							if (config.equals(adConfig)) adConfig = null;
							listenerMap.remove(config);
						}
					}
					break;
				// Uses the same format test and slot handling as ALREADY_FETCHED.
				case FETCHED:
					Logger.i(TAG + " onAdLoadSucceeded !");
					if (!isTimedOut) {
						isTimedOut = true;
						if ((config.adFormat == AdFormat.VIDEO && adInfo.willPlayAudio()) || config.adFormat == AdFormat.INTERSTITIAL) {
							callback.onSuccess(0.0);
							listenerMap.remove(config);
						} else {
							callback.onFailure("No Ad Available.  Invalid Ad Format");
							if (config.equals(adConfig)) adConfig = null;
							listenerMap.remove(config);
						}
					}
					break;
				default:
					break;
			}
		}
	}

}

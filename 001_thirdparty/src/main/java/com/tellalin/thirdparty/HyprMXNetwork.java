/*
 * Adapts the HyprMX mediation SDK to the AdNetwork interface for video ads. initNetwork reads the
 * API token and an optional reward amount from the network's custom data, then starts the SDK with
 * the inner listener; isInitialized turns true only when that listener hears the SDK's
 * init-complete callback. cacheAd pins one AdConfig, stores the caller's callback and asks the SDK
 * to check inventory, and the listener's availability callback answers that stored callback once,
 * gated by isTimedOut. showAd plays only after the listener has reported an ad, and display,
 * reward and close events go to AdManager with the listener's config.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.hyprmx.mediate.HyprMediate;
import com.hyprmx.mediate.HyprMediateError;
import com.hyprmx.mediate.HyprMediateListenerWithInit;
import com.hyprmx.mediate.HyprMediateReward;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.utils.TellalinStorage;

@Keep
public class HyprMXNetwork implements AdNetwork {

	private AdNetworkInfo adNetworkInfo;

	private final static String TAG = HyprMXNetwork.class.getName();

	/*
	 * API token key for mediate
	 */
	private final static String API_TOKEN = "apiToken";

	/*
	 * Reward Amount Key
	 */
	private final static String CURRENCY_KEY = "amount";

	/*
	 * Initialized variable
	 */
	private boolean isInitialized = false;

	/*
	 * AdConfig
	 */
	private AdConfig adConfig;

	/*
	 * reward Amount
	 */
	private double rewardAmount = 00000000.0;

	/*
	 * boolean to check if ad is cached.
	 */
	private boolean isAdAvailable = false;

	/*
	 * Hypr Rewarded Ad Listener
	 */
	private AdListener listener;

	/*
	 * boolean which tells whether ad caching is timed out.
	 */
	private boolean isTimedOut = false;

	private Callbacks.WithSuccessAndFailure<Double, String> callback;

	@Override
	public void initNetwork(Context context, AdNetworkInfo adNetworkInfo) {

		// Stored before the lock and before any check, so getAdNetworkInfo returns it even when
		// initialization stops early.
		this.adNetworkInfo = adNetworkInfo;

		// The lock is the class object, so concurrent initNetwork calls on any instance run one at
		// a time.
		synchronized (HyprMXNetwork.class) {
			// The flag is set only by the SDK's init-complete callback, so a call made before that
			// callback arrives passes this check.
			if (isInitialized) {
				Logger.d(TAG + " init network already initialized!!");
				return;
			}

			if (!(context instanceof Activity)) {
				Logger.d(TAG + " Init Configurations Error!. Needs Activity context");
				return;
			}

			if (!sdkEnabled()) {
				Logger.d(TAG + " Init Configurations Error!");
				return;
			}

			// Stays empty when custom data lacks apiToken; the else branch below only logs, and
			// initialization still goes on.
			String hyprAPIToken = "";

			if (this.adNetworkInfo != null && this.adNetworkInfo.getCustomData() != null
					&& this.adNetworkInfo.getCustomData().containsKey(API_TOKEN)) {
				hyprAPIToken = this.adNetworkInfo.getCustomData().get(API_TOKEN);

				// The amount is optional and parsed as a double, so "2.5" gives 2.5; a parse
				// failure keeps the earlier value, 0 at first.
				if (this.adNetworkInfo.getCustomData().containsKey(CURRENCY_KEY)) {

					try {
						rewardAmount = Double
								.parseDouble(this.adNetworkInfo.getCustomData().get(CURRENCY_KEY));
					} catch (Exception e) {
						Logger.printStackTrace(TAG + "Could not parse amount", e);
					}
				}
			} else {
				Logger.e(TAG + " Init Configurations Error !");
			}

			// TextUtils.isEmpty covers both null and "", so either falls back to the ad id held in
			// TellalinStorage.
			String hyprUserId = AdManager.getInstance().getThirdPartyUserId();
			if (TextUtils.isEmpty(hyprUserId)) {
				hyprUserId = TellalinStorage.getStore(context).getAdId();
			}

			try {
				listener = new AdListener();
				HyprMediate.getInstance().initialize((Activity) context, hyprAPIToken, hyprUserId, listener);
			} catch (Throwable e) {
				Logger.printStackTrace(TAG + " SDK Init Error", e);
			}
		}

	}

	@Override
	public AdNetworkInfo getAdNetworkInfo() {
		return adNetworkInfo;
	}

	@Override
	public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {

		Logger.d(TAG + " Cache Ad Called");
		try {
			// One AdConfig is served at a time; a different one fails until the pin is cleared by
			// a failure, timeout, close or error.
			if (this.adConfig != null && !this.adConfig.equals(adConfig)) {
				callbacks.onFailure("Cache Ad Failed !");
				return;
			}

			if (this.adConfig == null) {
				this.adConfig = adConfig.clone();
			}

			// The callback must be stored before checkInventory so the listener's availability
			// answer can reach it.
			this.callback = callbacks;
			HyprMediate.getInstance().checkInventory();
			// If initNetwork never created the listener, this throws and the catch below reports
			// failure.
			listener.setAdConfig(adConfig);
			// Reopens the one-shot gate so the next availability callback answers this request.
			isTimedOut = false;

		} catch (Throwable e) {
			// Closing the gate here keeps a late availability callback from calling the callback
			// of a failed request.
			this.adConfig = null;
			isTimedOut = true;
			Logger.printStackTrace(TAG + e.getLocalizedMessage(), e);
			callbacks.onFailure("Ad Caching Failed");
		}

	}

	@Override
	public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback) {

		Logger.d(TAG + " Play Ad Called");

		try {

			if (this.adConfig != null && !adConfig.equals(this.adConfig)) {
				failureCallback.onFailure("Fetch Ad Failed. Wrong AdConfig.");
				return;
			}

			if (this.adConfig == null) {
				this.adConfig = adConfig.clone();
			}

			// Holds the last value the SDK reported to hyprMediateCanShowAd, and is reset to false
			// after a close or an error.
			if (isAdAvailable) {
				HyprMediate.getInstance().showAd();
			} else {
				Logger.d(TAG + "Rewarded Ad is currently not available!!");
				requestFailed("Ad Not Available !", failureCallback);
			}
		} catch (Throwable e) {
			requestFailed("Ad Not Available !", failureCallback);
		}
	}

	@Override
	public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {

	}

	@Override
	public void adClosed(AdConfig adConfig) {

	}

	/*
	 * failed request at particular point
	 * @param e
	 * @param failureCallback
	 */
	private void requestFailed(String e, Callbacks.WithOnlyFailure<String> failureCallback) {
		// Clearing the pin lets a different AdConfig be cached next.
		this.adConfig = null;
		failureCallback.onFailure(e);
	}

	@Override
	public boolean isAdCached(AdConfig adConfig) {
		try {
			// Checked before the pin, so an interstitial config reports false and logs even when
			// no config is pinned.
			if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
				Logger.e("Interstitial is not supported.");
				return false;
			}

			if (this.adConfig != null && !adConfig.equals(this.adConfig)) {
				Logger.e(TAG + " Fetch Ad Failed. Wrong AdConfig.");
				return false;
			}

			if (!isAdAvailable) {
				return false;
			}

			return true;
        }catch (Throwable e){

            Logger.printStackTrace(TAG + "Failed to find availability",e);
        }
        return false;
	}

	@Override
	public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {
		callbacks.onFailure("Invalid Network !");
	}

	@Override
	public void destroyBannerAd(AdConfig adConfig) {

	}

	@Override
	public void notifyCachingTimeout(AdConfig adConfig) {
		// A late availability callback still updates isAdAvailable but, with the gate closed, does
		// not call the stored callback.
		isTimedOut = true;
		String caching = " Time Out In Fetching Ad";
		this.adConfig = null;
		Logger.e(TAG + caching);
	}

	@Override
	public double getAdVC(AdConfig adConfig) {
		if (adConfig.isRewarded) {
			// Starts as the configured amount and is replaced by the amount of the last delivered
			// reward.
			return rewardAmount;
		}
		return 0d;
	}

	@Override
	public boolean supportsAdConfig(AdConfig adConfig) {
		// Only the format is checked; the rewarded flag is not.
		return (AdFormat.VIDEO == adConfig.adFormat);
	}

	@Override
	public boolean isInitialised() {
		return isInitialized;
	}

	/*
	 * tells whether it is tellalin network or not
	 */
	@Override
	public boolean isTellalinNetwork() {
		return false;
	}

	/*
	 * verifies campaign against the adconfig
	 * @param adconfig
	 * @param isCache
	 */
	@Override
	public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean isCache) {
		return true;
	}

	@Override
	public void onBackPressed() {

	}

	/*
	 * Checks if SDK is enabled or not by checking some
	 * important classes which should be present in SDK
	 */
	private boolean sdkEnabled() {
		// Any Throwable from loading either class, such as ClassNotFoundException or
		// NoClassDefFoundError, makes this return false.
		boolean flag = false;

		try {
			Class.forName("com.hyprmx.mediate.HyprMediate");
			Class.forName("com.hyprmx.mediate.HyprMediateListener");
			flag = true;

		} catch (Throwable ignore) {
			Logger.e(TAG + " SDK not found");
		}

		return flag;
	}

	/*
	 * Hypr Rewarded Ad Listener
	 */
	private class AdListener implements HyprMediateListenerWithInit {

		private AdConfig config;

		/**
		 * Answers the stored callback only for the first report after cacheAd. Success passes 0d,
		 * and failure also clears the pin so another config can be cached.
		 */
		public void hyprMediateCanShowAd(boolean canShowAd) {

			isAdAvailable = canShowAd;

			if (!isTimedOut) {

				isTimedOut = true;
				if (callback != null) {

					if (isAdAvailable) {
						callback.onSuccess(0d);
					} else {
						callback.onFailure("No Ad Available");
						adConfig = null;
					}
				}
			}

		}

		@Override
		public void hyprMediateRewardDelivered(HyprMediateReward hyprMediateReward) {
			Logger.d(TAG + " Ad Rewarded");
			// config is the one given in the latest cacheAd call; the delivered amount becomes
			// what getAdVC returns afterwards.
			if (config.isRewarded) {
				rewardAmount = hyprMediateReward.virtualCurrencyAmount();
				AdManager.getInstance().adGratified(config, rewardAmount, adNetworkInfo);
			}
		}

		@Override
		public void hyprMediateErrorOccurred(HyprMediateError hyprMediateError) {
			Logger.d(TAG + " Ad Closed : Error");
			// An SDK error is reported to AdManager as a close, and then the ad is marked as gone.
			AdManager.getInstance().adClosed(config, adNetworkInfo);

			isAdAvailable = false;
			adConfig = null;
		}

		@Override
		public void hyprMediateStartedDisplaying() {
			Logger.d(TAG + " Ad Displayed");
			AdManager.getInstance().adDisplayed(config, adNetworkInfo);

		}

		@Override
		public void hyprMediateFinishedDisplaying() {
			Logger.d(TAG + " Ad Closed");
			// Completion is reported before the close, then availability and the pin are reset for
			// the next cacheAd.
			AdManager.getInstance().adCompleted(config, adNetworkInfo);
			AdManager.getInstance().adClosed(config, adNetworkInfo);

			isAdAvailable = false;
			adConfig = null;
		}

		public void setAdConfig(AdConfig config) {
			this.config = config;
		}

		@Override
		public void hyprMediateInitializationComplete() {
			// The only place the flag becomes true, so isInitialised stays false until the SDK
			// reports init complete.
			isInitialized = true;
		}
	}
}

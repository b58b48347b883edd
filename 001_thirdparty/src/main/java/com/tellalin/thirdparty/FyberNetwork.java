package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Keep;

import com.fyber.Fyber;
import com.fyber.utils.FyberLogger;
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
import com.tellalin.thirdparty.Fyber.FyberBannerManager;
import com.tellalin.thirdparty.Fyber.FyberInterstitialManager;
import com.tellalin.thirdparty.Fyber.FyberVideoAdManager;

import java.io.Serializable;

/**
 * Adapter between the AdNetwork contract and the Fyber SDK. Video is served only when rewarded,
 * interstitial only when not rewarded, and banners through their own manager.
 */
@Keep
public class FyberNetwork
		implements AdNetwork, Serializable {
	
	/*
	 * TAG
	 */
	public static final String TAG = FyberNetwork.class.getName();

	static final int REWARDED_VIDEO_REQUEST_CODE = 8796;

	private Context context = null;

	/*
	 * App Id Key
	 */
	private static final String APP_ID = "AppKey";

	/*
	 * Security Token Key
	 */
	private static final String SECURITY_TOKEN = "security_token";

	private AdNetworkInfo adNetworkInfo;

	private boolean isInitialized = false;

	/**
	 * Static, so every instance shares these managers, and the static getIntent/setIntent can
	 * reach them. Each successful initNetwork on any instance replaces them.
	 */
	private static FyberVideoAdManager fyberVideoAdManager;

	private static FyberInterstitialManager fyberInterstitialManager;
	private FyberBannerManager fyberBannerManager;

	private double amount = 0d;



	/*
	 * Gets intent for particular adConfig
	 * @param adConfig
	 * @return Intent
	 */
	static Intent getIntent(AdConfig adConfig) {
		// Only valid after initNetwork has succeeded; before that both managers are null. Every
		// format other than VIDEO goes to the interstitial manager.
		if (AdFormat.VIDEO == adConfig.adFormat) {
			return fyberVideoAdManager.getIntent();
		} else {
			return fyberInterstitialManager.getIntent();
		}
	}
	
	/*
	 * Sets intent for particular adConfig
	 * @param intent
	 * @param adConfig
	 */
	static void setIntent(Intent intent, AdConfig adConfig) {
		if (AdFormat.VIDEO == adConfig.adFormat) {
			fyberVideoAdManager.setIntent(intent);
		} else {
			fyberInterstitialManager.setIntent(intent);
		}
	}

	
	/*
	 * Starts SDK initialisation with the security token
	 * @param context
	 */
	@Override
	public void initNetwork(Context context, AdNetworkInfo adNetworkInfo) {
		// Locks on the class because the managers above are static. isInitialized is per instance,
		// so each instance still runs its own start.
		synchronized (FyberNetwork.class) {

			if (isInitialized) {
				Logger.d(TAG + " Network already initialized !");
				return;
			}

			// Fyber.with below needs an Activity, and the cast there relies on this check.
			if (!(context instanceof Activity)) {
				Logger.d(TAG + " Init Configurations Error ! Needs Activity context");
				return;
			}


			// Runs before any Fyber call, so an app without the SDK returns here instead of
			// failing inside it.
			if (!sdkEnabled()) {
				Logger.d(TAG + " Init Error !");
				return;
			}

			this.context = context;

			String fyberAppId = null;
			String fyberSecurityToken = null;


			this.adNetworkInfo = adNetworkInfo;

			FyberLogger.enableLogging(TellalinAds.Debugging.isEnabled());

			// Needs an app key under "AppKey" or "appKey" plus "security_token". If either is
			// missing, the method returns and the network stays uninitialised.
			if (adNetworkInfo != null && adNetworkInfo.getCustomData() != null
					&& ((adNetworkInfo.getCustomData().containsKey(APP_ID) 
							|| (adNetworkInfo.getCustomData().containsKey("appKey")))
					&& adNetworkInfo.getCustomData().containsKey(SECURITY_TOKEN))) {

				fyberAppId = adNetworkInfo.getCustomData().get(APP_ID);

				// containsKey can pass while the value is null, so fall back to the lower-case
				// key. "AppKey" wins when both are set.
				if(fyberAppId == null) {
					fyberAppId = adNetworkInfo.getCustomData().get("appKey");
				}

				fyberSecurityToken = adNetworkInfo.getCustomData().get(SECURITY_TOKEN);

				// "amount" is optional. It is parsed as a double, so "0.1" stays 0.1. A parse
				// failure leaves the earlier amount, 0 at first.
				String amountStr = adNetworkInfo.getCustomData().get("amount");
				try {
					if (amountStr != null)
						amount = Double.parseDouble(amountStr);
				}catch (Exception e){
					Logger.printStackTrace(TAG + " Failed to find currency ", e);
				}

			} else {
				Logger.e(TAG + " Init Configurations Error or SDK Error!");
				return;
			}

			// Any Throwable from the SDK or a manager constructor is logged. isInitialized is set
			// only after all three managers exist.
			try {
				customiseFyberSettings(Fyber
						.with(fyberAppId, (Activity) context)
						.withSecurityToken(fyberSecurityToken)
						.withUserId(AdManager.getInstance().getThirdPartyUserId())
						.start());


				fyberVideoAdManager = new FyberVideoAdManager(adNetworkInfo);

				fyberInterstitialManager = new FyberInterstitialManager(adNetworkInfo);

				fyberBannerManager = new FyberBannerManager();

				isInitialized = true;

			} catch (Throwable e) {

				Logger.printStackTrace(TAG + " Init Configurations Error !", e);
				return;
			}


		}
	}

	private void customiseFyberSettings(Fyber.Settings fyberSettings) {
		fyberSettings.notifyUserOnReward(false).notifyUserOnCompletion(true);
	}


	/*
	 * Caches Ad for the particular adConfig
	 * @param adConfig
	 */
	@Override
	public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callbacks) {

		Logger.d(TAG + " Cache Ad Called");
		// Every format other than VIDEO, banners included, is fetched through the interstitial
		// manager.
		if (AdFormat.VIDEO == adConfig.adFormat) {

			fyberVideoAdManager.fetchAd(adConfig, callbacks, context);

		} else {
			fyberInterstitialManager.fetchAd(adConfig, callbacks, context);
		}

	}

	/*
	 * Shows the Ad for a particular adConfig
	 * @param adConfig
	 */
	@Override
	public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> failureCallback) {

		Logger.d(TAG + " Play Ad Called");

		if (AdFormat.VIDEO == adConfig.adFormat) {

			fyberVideoAdManager.showAd(adConfig, failureCallback, context);

		} else {
			fyberInterstitialManager.showAd(adConfig, failureCallback, context);
		}
	}

	@Override
	public void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {

	}

	@Override
	public void adClosed(AdConfig adConfig) {

	}

	/*
	 * tells whether ad is available or not for the particular adConfig
	 * @param adConfig
	 */
	@Override
	public boolean isAdCached(AdConfig adConfig) {
        // Throwables are swallowed and reported as false, including a call made before
        // initNetwork, when the managers are still null.
        try {
            if (AdFormat.VIDEO == adConfig.adFormat) {

                return fyberVideoAdManager.checkAdAvailable(adConfig);
            } else if (AdFormat.INTERSTITIAL == adConfig.adFormat) {

                return fyberInterstitialManager.checkAdAvailable(adConfig);
            }
            // Banners and other formats never count as cached here.
            return false;
        }catch (Throwable e){

            Logger.printStackTrace(TAG + " Failed to find availability", e);
        }
        return false;
	}

	@Override
	public void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit, Callbacks.WithSuccessAndFailure<AdCampaign, String> callbacks) {

		fyberBannerManager.loadBanner(adConfig,bannerUnit,callbacks,context);
	}

	@Override
	public void destroyBannerAd(AdConfig adConfig) {
		fyberBannerManager.destroyBanner(adConfig);
	}


	/*
	 * Notifies the ad manager of the adconfig's format that
	 * ad caching timed out
	 */
	@Override
	public void notifyCachingTimeout(AdConfig adConfig) {

		if (AdFormat.VIDEO == adConfig.adFormat) {
			fyberVideoAdManager.notifyCachingTimeout();
		}else if (AdFormat.INTERSTITIAL == adConfig.adFormat) {
			fyberInterstitialManager.notifyCachingTimeout();
		} else if (AdFormat.BANNER == adConfig.adFormat) {
			fyberBannerManager.notifyCachingTimeout();
		}
	}

	/*
	 * It gives amount reward for the ad for a particular adconfig
	 * @param adconfig
	 */
	@Override
	public double getAdVC(AdConfig adConfig) {
		// Every rewarded config reports the single amount read at init.
		if(adConfig.isRewarded){
			return amount;
		}
		return 0d;
	}

	/*
	 * tells whether it supports the adconfig
	 * @param adconfig
	 */
	@Override
	public boolean supportsAdConfig(AdConfig adConfig) {
		
		// Accepted: rewarded video, non-rewarded interstitial, and any other format except
		// BRANDING, whether rewarded or not.
		if (AdFormat.BRANDING == adConfig.adFormat) {
			return false;
		}

		
		if (AdFormat.INTERSTITIAL == adConfig.adFormat &&  adConfig.isRewarded) {
			return false;
		}
		
		if (AdFormat.VIDEO == adConfig.adFormat && !adConfig.isRewarded) {
			return false;
		}
		return true;
	}

	/*
	 * tells whether network is initialised or not
	 */
	@Override
	public boolean isInitialised() {
		return isInitialized;
	}


	/*
	 * tells whether it is a tellalin network or not
	 */
	@Override
	public boolean isTellalinNetwork() {
		return false;
	}

	/*
	 * verifies the campaign according to the adconfig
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
		// Probes for a few SDK classes by name, so a missing SDK shows up as false instead of a
		// class-loading error later.
		try {
			Class.forName("com.fyber.ads.AdFormat");
			Class.forName("com.fyber.requesters.RequestError");
			Class.forName("com.fyber.requesters.RequestCallback");
		} catch (Throwable ignore) {
			Logger.e(TAG + " SDK not found");
			return false;
		}
		return true;
	}


	@Override
	public AdNetworkInfo getAdNetworkInfo() {
		return adNetworkInfo;
	}

}

/*
 * Routes commands from JavaScript into the SDK and sends SDK events back. NotifyNative compares
 * the operation name against a chain of exact, case-sensitive strings. Setter names write into one
 * shared static config, and action names hand that same config to TellalinManagerHandler. Because
 * the config is shared and never reset, every value set earlier stays in effect for later calls.
 * Setters therefore have to run before the action that needs them, for example the security key
 * and application id before "initTellalin". NotifyTitanium goes the other way and forwards events
 * to TitaniumandroidModule.
 */
package com.tellalin.titaniumandroid;

import android.app.Activity;
import android.util.Log;

import com.app.pokktsdk.PokktConfig;
import com.app.pokktsdk.enums.AnalyticsType;
import com.app.pokktsdk.enums.PokktIntegrationType;
import com.app.pokktsdk.util.Logger;

import org.appcelerator.titanium.TiApplication;

public class TellalinNativeExtension 
{
	//save the tellalin configuration in this object
	protected static final PokktConfig config = new PokktConfig(); 
	
	/**
	 * Every SDK call and toast uses this activity; TellalinManagerHandler's UI helper logs and
	 * skips its work when it is null.
	 */
	protected static Activity getActivity() {
		return TiApplication.getAppRootOrCurrentActivity();
	}

	/**
	 * Pass data of operation to JS for processing
	 * @param operation
	 * @param params
	 */
	public static void NotifyTitanium(String operation, String params) {
		// This only logs and forwards; delivery depends on a callback registered through the
		// module.
		Logger.d("[TELLALIN-JAVA] NotifyTitanium ==> operation: " + operation + ", params: " + params);
		TitaniumandroidModule.invokeNotifyJS(operation, params);
	}

	public static void NotifyNative(String operation, String params) {
		Log.i("", "[TELLALIN-JAVA] operation: " + operation + ", params: " + params);

		// The first matching name wins, and an unmatched name falls through to the log at the end.
		if(operation.equals("setDebug"))
		{
			// params is ignored and true is always passed.
			TellalinManagerHandler.setDebug(true);
		}
		else if(operation.equals("showLog"))
		{
			TellalinManagerHandler.showLog(params);
		}
		else if(operation.equals("showToast"))
		{
			TellalinManagerHandler.showToast(params);
		}
		else if(operation.equals("exportLog"))
		{
			TellalinManagerHandler.exportLog();
		}
		else if (operation.equals("setThirdPartyUserId")) {
			// Setters like this one only change the shared config; the SDK sees the value on the
			// next action that passes config.
			config.setThirdPartyUserId(params);
		}
		else if (operation.equals("setSecurityKey")) {
			config.setSecurityKey(params);
		}
		else if (operation.equals("setApplicationId")) {
			config.setApplicationId(params);
		}
		else if (operation.equals("setIntegrationType")) {
			// Integer.parseInt throws NumberFormatException on text such as "two"; the exception
			// propagates to the module's notifyNative, which logs it.
			config.setIntegrationType(PokktIntegrationType.tryParse(Integer.parseInt(params)));
		}
		else if (operation.equals("setAutoCaching")) {
			// Boolean.valueOf yields true only for "true" in any case; "yes" or "1" gives false.
			config.setAutoCacheVideo(Boolean.valueOf(params));
		}
		else if(operation.equals("initTellalin"))
		{
			// initTellalin returns without initializing if the key or application id set earlier
			// is empty.
			TellalinManagerHandler.initTellalin(config);
		}
		else if(operation.equals("sendAppInfo"))
		{
			TellalinManagerHandler.sendAppInfo(config);
		}
		else if(operation.equals("startSession"))
		{
			TellalinManagerHandler.startSession(config);
		}
		else if(operation.equals("endSession"))
		{
			TellalinManagerHandler.endSession();
		}
		else if (operation.equals("setCloseOnSuccessFlag")) {
			config.setCloseOnSuccessFlag(Boolean.valueOf(params));
		}		
		else if(operation.equals("getCoins"))
		{
			// For this operation, params carries the offerwall asset value.
			showOfferwall(params);
		}
		else if(operation.equals("getPendingCoins"))
		{
			TellalinManagerHandler.getPendingCoins(config);
		}
		else if(operation.equals("checkOfferWallCampaign"))
		{
			TellalinManagerHandler.checkOfferWallCampaign(config);
		}
		else if(operation.equals("getVideo"))
		{
			// params is the screen name; "getVideoNonIncent" takes the same path with incentivised
			// set to false.
			playVideo(params, true);
		} 
		else if (operation.equals("getVideoNonIncent")) {
			playVideo(params, false);
		}
		else if(operation.equals("cacheVideoCampaign"))
		{
			TellalinManagerHandler.cacheVideoCampaign(config);
		}
		else if (operation.equals("setSkipEnabled")){
			config.setSkipEnabled(Boolean.valueOf(params));
		}
		else if (operation.equals("setDefaultSkipTime")) {
			// Integer.valueOf throws on non-numeric text, just as parseInt does above.
			config.setDefaultSkipTime(Integer.valueOf(params));
		}
		else if (operation.equals("setCustomSkipMessage")){
			config.setCustomSkipMessage(params);
		}
		else if (operation.equals("setBackButtonDisabled")){
			config.setBackButtonDisabled(Boolean.valueOf(params));
		}
		else if (operation.equals("setName")) {
			config.setName(params);
		} 
		else if (operation.equals("setAge")) {
			config.setAge(params);
		}
		else if (operation.equals("setSex")) {
			config.setSex(params);
		}
		else if (operation.equals("setMobileNo")) {
			config.setMobileNo(params);
		}
		else if (operation.equals("setEmailAddress")) {
			config.setEmailAddress(params);
		}
		else if (operation.equals("setLocation")) {
			config.setLocation(params);
		}
		else if (operation.equals("setBirthday")) {
			config.setBirthday(params);
		}
		else if (operation.equals("setMaritalStatus")) {
			config.setMaritalStatus(params);
		}
		else if (operation.equals("setFacebookId")) {
			config.setFacebookId(params);
		}
		else if (operation.equals("setTwitterHandle")) {
			config.setTwitterHandle(params);
		}
		else if (operation.equals("setEducation")) {
			config.setEducation(params);
		}
		else if (operation.equals("setNationality")) {
			config.setNationality(params);
		}
		else if (operation.equals("setEmployment")) {
			config.setEmployment(params);
		}
		else if (operation.equals("setMaturityRating")) {
			config.setMaturityRating(params);
		}
		else if (operation.equals("setGoogleAnalyticsID")) {
			config.setGoogleAnalyticsID(params);
		}
		else if (operation.equals("setMixPanelProjectToken")) {
			config.setMixPanelProjectToken(params);
		}
		else if (operation.equals("setFlurryApplicationKey")) {
			config.setFlurryApplicationKey(params);
		}
		else if(operation.equals("setSelectedAnalyticsType"))
		{
			// AnalyticsType.valueOf needs the exact constant name and throws
			// IllegalArgumentException otherwise.
			config.setSelectedAnalyticsType(AnalyticsType.valueOf(params));
		}
		else{
			// An unknown operation is only logged, and the config is left unchanged.
			Logger.d("Unknown operation requested : "+operation +", with param: "+params);
		}
	}

	/**
	 * These three static wrappers return the same values as the module's Kroll methods.
	 */
	public static boolean isVideoAvailable() 
	{
		return TellalinManagerHandler.isVideoAvailable();
	}
	
	public static float getVideoVc() 
	{
		return TellalinManagerHandler.getVideoVc();
	}
	
	public static String getTellalinSDKVersion() 
	{
		return TellalinManagerHandler.getSDKVersion();
	}
	
	/**
	 * The config is updated before getVideo queues the UI-thread call, so that call reads these
	 * values. They also remain set for any later action that uses the config.
	 */
	private static void playVideo(String screenName, Boolean incentivised) {
		
		// sets video screen name
		config.setScreenName(screenName);
		
		config.setIncentivised(incentivised);
		
		// play the video here
		TellalinManagerHandler.getVideo(config);
	}
	
	/**
	 * The asset value stays in the shared config after this call, just like the screen name in
	 * playVideo.
	 */
	private static void showOfferwall(String offerWallAssetValue) {
		
		// set asset value
		config.setOfferWallAssetValue(offerWallAssetValue);
		
		// get the coins here
		TellalinManagerHandler.getCoins(config);
	}
}

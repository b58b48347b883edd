package com.tellalin.titaniumandroid;

import android.app.Activity;
import android.widget.Toast;

import com.app.pokktsdk.PokktConfig;
import com.app.pokktsdk.PokktManager;
import com.app.pokktsdk.util.Logger;
import com.app.pokktsdk.util.PokktUtils;

/**
 * Static wrappers around PokktManager calls, each using the activity from TellalinNativeExtension and
 * the config passed in.
 */
public class TellalinManagerHandler
{
	interface IUIHelperFunction
	{
		void execute();
	}
	
	/**
	 * Posts func to the UI thread of the current activity. With no activity the call is dropped
	 * and only logged; nothing is queued for later.
	 */
	private static void runOnUiHelper(final IUIHelperFunction func) {
		Activity activity = TellalinNativeExtension.getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					func.execute();
				}
			});
		}
		else {
			Logger.e("activity not found!");
		}
	}
	
	// initialize Tellalin with the given config
	public static void initTellalin(PokktConfig config) {
		
		Logger.d("initTellalin method Called");
		try
		{
			PokktManager.setVideoCampaignDelegate(new VideoEventsHandler());
			PokktManager.setOfferwallCampaignDelegate(new OfferwallEventsHandler());
			// if the configuration is invalid, return.
			if(config == null || config.getSecurityKey().length() == 0 || config.getApplicationId().length() == 0)
			{
				Logger.d("cannot initialize tellalin, invalid configuration!");
				return;
			}	
										
			PokktManager.initTellalin(TellalinNativeExtension.getActivity(), config);
		}
		catch(Exception e){
			Logger.printStackTrace("Exception occured in initTellalin ",e);
		}
	}
	
	/** Toggle debugging in Tellalin
	 * @param debug
	*/
	public static void setDebug(boolean debug)
	{
		Logger.d("set DEBUG method Called");
		// NotifyNative always passes true, so debugging is never turned off from JavaScript.
		PokktManager.setDebug(TellalinNativeExtension.getActivity(), debug); // toggle debugging in Tellalin
	}
	
	//logs the message on console
	public static void showLog(String msg)
	{
		Logger.d("showLog method Called");
		Logger.e(msg);
	}
	
	//shows the message as a toast on the screen
	public static void showToast(final String msg)
	{
		Logger.d("showToast method Called");
		// Toasts must be created on the UI thread.
		runOnUiHelper(new IUIHelperFunction() {
			public void execute() {
				Toast.makeText(TellalinNativeExtension.getActivity(), msg, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	//starts the Tellalin session
	public static void startSession(PokktConfig config)
	{
		Logger.d("startSession method Called");
		// Runs on the calling thread, unlike the UI-posted calls; the same holds for endSession
		// and sendAppInfo.
		PokktManager.startSession(TellalinNativeExtension.getActivity(), config);
	} 
	
	//ends the Tellalin session
	public static void endSession()
	{
		Logger.d("endSession method Called");
		PokktManager.endSession();
	}
	
	//Open offerwall
	public static void getCoins(final PokktConfig config)
	{
		Logger.d("getCoins method Called");
		runOnUiHelper(new IUIHelperFunction() {
			public void execute() {
				PokktManager.getCoins(TellalinNativeExtension.getActivity(), config);
			}
		});
	}
	
	//Check for pending coins
	public static void getPendingCoins(final PokktConfig config)
	{
		Logger.d("getPendingCoins method Called");
		runOnUiHelper(new IUIHelperFunction() {
			public void execute() {
				PokktManager.getPendingCoins(TellalinNativeExtension.getActivity(), config);
			}
		});
	}
	
	//Check for offerwall campaign
	public static void checkOfferWallCampaign(final PokktConfig config)
	{
		Logger.d("checkOfferWallCampaign method Called");
		runOnUiHelper(new IUIHelperFunction() {
			public void execute() {
				PokktManager.checkCampaignAvailable(TellalinNativeExtension.getActivity(), config);
			}
		});
	}
	
	//play video
	public static void getVideo(final PokktConfig config)
	{
		Logger.d("getVideo method Called");
		runOnUiHelper(new IUIHelperFunction() {
			public void execute() {
				// Availability is checked when the posted task runs, not when getVideo is called.
				// If no video is available, nothing is sent to JavaScript.
				if (PokktManager.isVideoAvailable())
				{
					PokktManager.playVideoCampaign(TellalinNativeExtension.getActivity(), config);
				}
				else
				{
					if(Logger.getShouldLog())
					{
						Toast.makeText(TellalinNativeExtension.getActivity(), "No Videos Available Right Now!!",
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}
	
	//cache the video
	public static void cacheVideoCampaign(final PokktConfig config)
	{
		Logger.d("cacheVideoCampaign method Called");
		runOnUiHelper(new IUIHelperFunction() {
			public void execute() {
				PokktManager.cacheVideoCampaign(TellalinNativeExtension.getActivity(), config);
			}
		});
	}
	
	/**
	 * Sends the app info to Tellalin.
	 */
	public static void sendAppInfo(PokktConfig config)
	{
		Logger.d("sendAppInfo method Called");
		PokktManager.sendAppInfo(TellalinNativeExtension.getActivity(), config);
	}
	
	/**
	 * Exports the Tellalin logs.
	 */
	public static void exportLog()
	{
		Logger.d("exportLog method Called");
		runOnUiHelper(new IUIHelperFunction() {
			public void execute() {
				PokktManager.exportLog(TellalinNativeExtension.getActivity());
			}
		});
	}
	
	//checks the availability of a video
	public static boolean isVideoAvailable()
	{
		Logger.d("isVideoAvailable method Called");
		return PokktManager.isVideoAvailable();
	}

	//gets the value of the video
	public static float getVideoVc()
	{
		Logger.d("getVideoVC method Called");
		return PokktManager.getVideoVc(TellalinNativeExtension.getActivity());
	}
	
	//gets the tellalin SDK version
	public static String getSDKVersion()
	{
		Logger.d("getSDKVersion method Called");
		return PokktUtils.getSdkVersion();
	}
}

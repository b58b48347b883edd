/*
 * Bridges Titanium JavaScript and the native extension. JavaScript first calls registerCallbacks
 * to store a notifyJS function. After that, notifyNative forwards "operation" and "params" to
 * TellalinNativeExtension. SDK events come back through invokeNotifyJS, which calls the stored
 * function with a map holding the same two keys. Both the callback and the module instance are
 * static, so the most recently constructed module and the most recently registered function are
 * the ones used.
 */
package com.tellalin.titaniumandroid;

import android.util.Log;

import com.app.pokktsdk.util.Logger;

import java.util.HashMap;

import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.titanium.TiApplication;

@Kroll.module(name = "Titaniumandroid", id = "com.tellalin.titaniumandroid")
public class TitaniumandroidModule extends KrollModule
{
	private static KrollFunction notifyJS = null;
	/**
	 * The constructor sets this field, and invokeNotifyJS uses it as the receiver for callback
	 * calls.
	 */
	private static TitaniumandroidModule module = null;

	public TitaniumandroidModule()
	{
		super();
		module = this;
	}
	
	public static void onAppCreate(TiApplication app) {
		Log.d("TitaniumandroidModule", "inside onAppCreate");
	}
	
	/**
	 * Pass data of operation back to JS.
	 * 
	 * @param nativeOperation
	 * @param nativeParams
	 */
	public static void invokeNotifyJS(String nativeOperation, String nativeParams) {

		Logger.d("notifying JS of operation: " + nativeOperation + " with params: " + nativeParams);
		// Events that arrive before registerCallbacks are dropped, not queued.
		if (notifyJS == null) {
			Log.e("", "notifyJS is null!");
			return;
		}
		if (module == null) {
			Log.e("", "module is null!");
			return;
		}

		try {

			HashMap<String, String> event = new HashMap<String, String>();
			event.put("operation", nativeOperation);
			event.put("params", nativeParams);
			// The callback is invoked with this module's Kroll object as its receiver.
			notifyJS.call(module.getKrollObject(), event);
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
	}

	@Kroll.method
	public void registerCallbacks(HashMap args) {
		Logger.d("registerCallbacks called");
		try {

			if (args.containsKey("notifyJS")) {
				Object callback = args.get("notifyJS");
				// A value that is not a function is ignored, and any earlier callback stays
				// registered.
				if (callback instanceof KrollFunction) {
					notifyJS = (KrollFunction) callback;
				}
			}
			Logger.d("Callbacks registered");
		} catch (Exception ex) {
			Logger.printStackTrace(ex);
		}
	}
	
	@Kroll.method
	public void notifyNative(HashMap args) {
		try {
			// A missing key makes get return null, so toString throws; the catch below logs it,
			// and nothing is dispatched.
			String operation = args.get("operation").toString();
			String params = args.get("params").toString();

			TellalinNativeExtension.NotifyNative(operation, params);
		} catch (Exception ex) {
			Logger.printStackTrace(ex);

		}
	}
	
	@Kroll.method
	public Boolean isVideoAvailable() {
		return TellalinManagerHandler.isVideoAvailable();
	}
	
	@Kroll.method
	public float getVideoVc() {
		return TellalinManagerHandler.getVideoVc();
	}
	
	@Kroll.method
	public String getTellalinSDKVersion() {
		return TellalinManagerHandler.getSDKVersion();
	}
}

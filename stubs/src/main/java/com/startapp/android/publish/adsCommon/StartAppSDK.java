// Stand-in for the StartApp SDK's StartAppSDK: init keeps the app id that later ad loads need.
package com.startapp.android.publish.adsCommon;

import android.app.Activity;

public class StartAppSDK {

    static String appId;

    /**
     * The activity and returnAdsEnabled are ignored here; in the StartApp SDK the flag turns
     * return ads on or off.
     */
    public static void init(Activity activity, String appId, boolean returnAdsEnabled) {
        StartAppSDK.appId = appId;
    }
}

// Stand-in for the AerServ SDK's AerServSdk: initialises the SDK for an app id.
package com.aerserv.sdk;

import android.app.Activity;

public class AerServSdk {

    private static String appId;

    public static void init(Activity activity, String appId) {
        AerServSdk.appId = appId;
    }
}

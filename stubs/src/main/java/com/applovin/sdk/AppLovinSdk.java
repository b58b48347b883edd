// Stand-in for the AppLovin SDK's AppLovinSdk: one SDK instance, holding its settings and ad service.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {

    private static AppLovinSdk instance;
    private AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final AppLovinAdService adService = new AppLovinAdService();

    public static AppLovinSdk getInstance(AppLovinSdkSettings settings, Context context) {
        getInstance(context).settings = settings;
        return instance;
    }

    public static AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    /**
     * This only creates the shared instance in this stub, unlike the AppLovin SDK, where it also
     * starts the SDK's initialisation.
     */
    public static void initializeSdk(Context context) {
        getInstance(context);
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinAdService getAdService() {
        return adService;
    }
}

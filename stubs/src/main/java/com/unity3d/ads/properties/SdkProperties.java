// Stand-in for the Unity Ads SDK's SdkProperties: whether the SDK is initialised.
package com.unity3d.ads.properties;

import com.unity3d.ads.UnityAds;

public class SdkProperties {

    public static boolean isInitialized() {
        return UnityAds.isInitialized();
    }
}

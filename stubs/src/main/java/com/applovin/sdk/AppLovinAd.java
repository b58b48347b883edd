// Stand-in for the AppLovin SDK's AppLovinAd: a loaded ad, passed between the SDK and its listeners.
package com.applovin.sdk;

public class AppLovinAd {
}

// Stand-in for the Flurry ads SDK's FlurryAdInterstitialListener: fetch and display events.
package com.flurry.android.ads;

public interface FlurryAdInterstitialListener {

    void onFetched(FlurryAdInterstitial ad);

    void onDisplay(FlurryAdInterstitial ad);

    void onClose(FlurryAdInterstitial ad);

    void onError(FlurryAdInterstitial ad, FlurryAdErrorType errorType, int errorCode);
}

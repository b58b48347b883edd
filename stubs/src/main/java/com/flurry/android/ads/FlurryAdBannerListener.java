// Stand-in for the Flurry ads SDK's FlurryAdBannerListener: fetch results of a banner.
package com.flurry.android.ads;

public interface FlurryAdBannerListener {

    void onFetched(FlurryAdBanner ad);

    void onError(FlurryAdBanner ad, FlurryAdErrorType errorType, int errorCode);
}

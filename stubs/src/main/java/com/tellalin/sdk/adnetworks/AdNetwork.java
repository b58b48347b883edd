// Stand-in for the Tellalin ads SDK's adapter interface: what the host calls on each network adapter.
package com.tellalin.sdk.adnetworks;

import android.content.Context;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

public interface AdNetwork {

    void initNetwork(Context context, AdNetworkInfo adNetworkInfo);

    boolean isInitialised();

    AdNetworkInfo getAdNetworkInfo();

    boolean supportsAdConfig(AdConfig adConfig);

    void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback);

    boolean isAdCached(AdConfig adConfig);

    void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> callback);

    void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback);

    void loadBannerAd(AdConfig adConfig, BannerUnit bannerUnit,
                      Callbacks.WithSuccessAndFailure<AdCampaign, String> callback);

    void destroyBannerAd(AdConfig adConfig);

    void notifyCachingTimeout(AdConfig adConfig);

    void adClosed(AdConfig adConfig);

    double getAdVC(AdConfig adConfig);

    boolean isTellalinNetwork();

    boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean isAvailability);

    void onBackPressed();
}

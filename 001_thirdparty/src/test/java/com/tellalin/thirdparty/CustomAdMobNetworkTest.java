/*
 * Robolectric tests for the custom AdMob adapter. They repeat the AdMob scenarios with shared
 * helpers from AdMobNetworkTest, but all adapter settings arrive as one JSON string under
 * "extra_param" rather than as separate keys. These settings include the screen mapping and the
 * reward amount. The tests cover supported configs, the need for an Activity, resolving a screen
 * to an ad unit, holding one video config at a time, timeout suppression, the reward amount, and
 * replacing a banner after leaving the app.
 */
package com.tellalin.thirdparty;

import static com.tellalin.sdk.adnetworks.AdFormat.*;
import static com.tellalin.thirdparty.AdMobNetworkTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomAdMobNetworkTest {

    /**
     * extraParam is a JSON object string. "{}" gives an adapter with no mapping and no amount.
     */
    private CustomAdMobNetwork network(String extraParam) {
        CustomAdMobNetwork network = new CustomAdMobNetwork();
        network.initNetwork(activity(), info("extra_param", extraParam));
        return network;
    }

    @Test
    public void supportsRewardedVideoPlainInterstitialAndBanner() {
        CustomAdMobNetwork n = new CustomAdMobNetwork();
        assertTrue(n.supportsAdConfig(video("s")));
        assertFalse(n.supportsAdConfig(ad(VIDEO, false, "s")));
        assertTrue(n.supportsAdConfig(ad(INTERSTITIAL, false, "s")));
        assertFalse(n.supportsAdConfig(ad(INTERSTITIAL, true, "s")));
        assertTrue(n.supportsAdConfig(ad(BANNER, false, "s")));
        assertFalse(n.supportsAdConfig(ad(BRANDING, false, "s")));
    }

    @Test
    public void initNeedsAnActivity() {
        CustomAdMobNetwork n = new CustomAdMobNetwork();
        n.initNetwork(RuntimeEnvironment.getApplication(), info());
        assertFalse(n.isInitialised());
    }

    @Test
    public void videoAdUnitComesFromTheIncentMappingInExtraParamElseTheScreenName() {
        // The mapping sits nested inside the extra_param JSON under "screens_mapping_data", using
        // the same MAP as the AdMob tests.
        CustomAdMobNetwork n = network("{\"screens_mapping_data\":" + MAP + "}");
        assertEquals("[onFailure Ad Caching Failed]", cache(n, video("N")));
        assertEquals("[onSuccess 0.0]", cache(n, video("R")));
        // A timeout after success keeps the ad. R2 shares unit "u" with R and reports cached,
        // while unmapped X does not.
        n.notifyCachingTimeout(video("R"));
        assertTrue(n.isAdCached(video("R2")));
        assertFalse(n.isAdCached(video("X")));
    }

    @Test
    public void anotherVideoConfigIsRefusedUntilTheFirstIsClosed() {
        CustomAdMobNetwork n = network("{}");
        assertEquals("[onSuccess 0.0]", cache(n, video("A")));
        assertEquals("[onFailure Fetch Ad Failed. Wrong AdConfig.]", cache(n, video("B")));
        // Showing the held config A and draining the looper releases it, so B is then accepted.
        n.showAd(video("A"), new Recorder<Void>());
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertEquals("[onSuccess 0.0]", cache(n, video("B")));
    }

    @Test
    public void cachingTimeoutSuppressesTheLateResult() {
        CustomAdMobNetwork n = network("{}");
        Recorder<Double> recorder = new Recorder<>();
        n.cacheAd(video("A"), recorder);
        // The timeout arrives before the looper delivers the load result, so nothing is recorded.
        n.notifyCachingTimeout(video("A"));
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertEquals("[]", recorder.results.toString());
    }

    @Test
    public void adVcIsTheExtraParamAmountForRewardedAdsOnly() {
        // The amount is read from the extra_param JSON as the number 2.5 and applies only to the
        // rewarded video.
        CustomAdMobNetwork n = network("{\"amount\":2.5}");
        assertEquals(2.5, n.getAdVC(video("A")), 0);
        assertEquals(0, n.getAdVC(ad(INTERSTITIAL, false, "A")), 0);
    }

    @Test
    public void bannerDestroyedOnLeavingTheAppIsNotReportedAsCached() {
        bannerLeftAppIsLoadedAnew(network("{}"));
    }
}

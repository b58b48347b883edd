/*
 * Robolectric tests for the AerServ adapter. They cover support for interstitials of both kinds
 * and banners, and the need for an Activity and an appId. They also cover how the incent mapping
 * decides which interstitial kind a screen serves, the reward amount, holding one interstitial
 * config at a time, and timeouts. For banners, a timeout cancels only the config it names while
 * other banners keep loading.
 */
package com.tellalin.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AerServNetworkTest {

    /**
     * One Activity per test instance, shared as the context and the banner parent.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AdConfig rewarded = new AdConfig(AdFormat.INTERSTITIAL, true, "s");
    private final AdConfig plain = new AdConfig(AdFormat.INTERSTITIAL, false, "s");

    /**
     * Initialises a fresh adapter from key/value pairs. Called with only a context, as in
     * init(activity), it passes an empty data map, unlike the no-argument init().
     */
    private AerServNetwork init(Context context, String... data) {
        Map<String, String> customData = new HashMap<>();
        for (int i = 0; i < data.length; i += 2) customData.put(data[i], data[i + 1]);
        AerServNetwork network = new AerServNetwork();
        network.initNetwork(context, new AdNetworkInfo("AerServ", customData));
        return network;
    }

    private AerServNetwork init() {
        // Default setup: appId "1", reward amount 10, and screen "s" mapped only as incent to
        // network screen "p".
        return init(activity, "appId", "1", "amount", "10", "screens_mapping_data",
                "{\"s\":{\"incent\":1,\"network_screen\":\"p\"}}");
    }

    private static void loop() {
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
    }

    @Test
    public void supportsInterstitialsAndBanner() {
        AerServNetwork network = new AerServNetwork();
        assertTrue(network.supportsAdConfig(rewarded));
        assertTrue(network.supportsAdConfig(plain));
        assertTrue(network.supportsAdConfig(new AdConfig(AdFormat.BANNER, false, "b")));
        assertFalse(network.supportsAdConfig(new AdConfig(AdFormat.VIDEO, true, "v")));
    }

    @Test
    public void initNeedsActivityAndAppId() {
        // An Application context fails even with an appId, and an Activity fails without one.
        assertFalse(init(RuntimeEnvironment.getApplication(), "appId", "1").isInitialised());
        assertFalse(init(activity).isInitialised());
        assertTrue(init(activity, "appId", "1").isInitialised());
    }

    @Test
    public void placementFollowsIncentFlagAndRewardedGetsAmount() {
        AerServNetwork network = init();
        Recorder<Double> plainResult = new Recorder<>();
        Recorder<Double> rewardedResult = new Recorder<>();
        network.cacheAd(plain, plainResult);
        network.cacheAd(rewarded, rewardedResult);
        loop();
        // Screen "s" is mapped only as incent, so the plain interstitial on it fails and the
        // rewarded one succeeds with the configured amount 10.0.
        assertEquals(Arrays.asList("onFailure Ad Caching Failed"), plainResult.results);
        assertEquals(Arrays.asList("onSuccess 10.0"), rewardedResult.results);
        assertEquals(10.0, network.getAdVC(rewarded), 0);
        // getAdVC returns the amount only for the rewarded config and 0 for the plain one.
        assertEquals(0.0, network.getAdVC(plain), 0);
    }

    @Test
    public void oneConfigAtATime() {
        AerServNetwork network = init();
        Recorder<Double> other = new Recorder<>();
        network.cacheAd(rewarded, new Recorder<Double>());
        // The first, rewarded config is still held, so a plain interstitial on another screen is
        // refused and never reported cached.
        network.cacheAd(new AdConfig(AdFormat.INTERSTITIAL, false, "other"), other);
        loop();
        assertEquals(Arrays.asList("onFailure Fetch Ad Failed. Wrong AdConfig."), other.results);
        assertFalse(network.isAdCached(new AdConfig(AdFormat.INTERSTITIAL, false, "other")));
    }

    @Test
    public void interstitialTimeoutSuppressesLateLoad() {
        AerServNetwork network = init();
        Recorder<Double> recorder = new Recorder<>();
        network.cacheAd(rewarded, recorder);
        // The timeout lands before the looper runs, so the late load result is dropped.
        network.notifyCachingTimeout(rewarded);
        loop();
        assertEquals(Collections.emptyList(), recorder.results);
    }

    @Test
    public void bannerTimeoutSettlesOnlyItsOwnConfig() {
        AerServNetwork network = init();
        TellalinBannerView timedOut = new TellalinBannerView(activity);
        TellalinBannerView loaded = new TellalinBannerView(activity);
        Recorder<AdCampaign> recorder = new Recorder<>();
        AdConfig first = new AdConfig(AdFormat.BANNER, false, "a");
        // Both banners share one recorder. A single "onSuccess null" therefore shows that only
        // banner "b" reported, and the timed-out banner "a" reported nothing.
        network.loadBannerAd(first, new BannerUnit(timedOut), recorder);
        network.loadBannerAd(new AdConfig(AdFormat.BANNER, false, "b"), new BannerUnit(loaded), recorder);
        network.notifyCachingTimeout(first);
        loop();
        assertEquals(Arrays.asList("onSuccess null"), recorder.results);
        // The timed-out container receives no view, while the other gets its banner as its only
        // child.
        assertEquals(0, timedOut.getChildCount());
        assertEquals(1, loaded.getChildCount());
    }
}

/*
 * Robolectric tests check the MyTarget adapter's support for video of both kinds, plain
 * interstitials and banners, and that it needs an Activity. They also cover the reported amount
 * for rewarded caching, slot lookup for interstitials and banners, the one-config rule, and
 * timeouts and failures for banners. The network helper initialises from an Activity with key and
 * value pairs passed through the fixture info. Tests use a Recorder per kind of answer and drain
 * the main looper with loop before asserting posted results.
 */
package com.tellalin.thirdparty;

import static com.tellalin.thirdparty.AdapterFixtures.info;
import static com.tellalin.thirdparty.AdapterFixtures.loop;
import static com.tellalin.thirdparty.AdapterFixtures.supported;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyTargetNetworkTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private MyTargetNetwork network(String... keyValues) {
        MyTargetNetwork network = new MyTargetNetwork();
        network.initNetwork(activity, info("MyTarget", keyValues));
        return network;
    }

    @Test
    public void supportsPlainInterstitialAnyVideoAndBanner() {
        assertEquals("VIDEO VIDEO+r INTERSTITIAL BANNER BANNER+r", supported(new MyTargetNetwork()));
    }

    @Test
    public void initNeedsActivityAndRewardedCacheReportsAmount() {
        MyTargetNetwork refused = new MyTargetNetwork();
        refused.initNetwork(activity.getApplication(), info("MyTarget"));
        // An Application context is refused, so this network stays uninitialised.
        assertFalse(refused.isInitialised());
        MyTargetNetwork network = network("amount", "5");
        Recorder<Double> recorder = new Recorder<>();
        network.cacheAd(new AdConfig(AdFormat.VIDEO, true, "1"), recorder);
        loop();
        // The second request for the same rewarded config is answered without draining the looper,
        // and both answers report the configured amount of 5 as 5.0.
        network.cacheAd(new AdConfig(AdFormat.VIDEO, true, "1"), recorder);
        assertEquals(asList("onSuccess 5.0", "onSuccess 5.0"), recorder.results);
    }

    @Test
    public void slotIdsMustBeNumbersAndBannersNeedNonIncent() {
        // Only screen b is mapped, to network screen 3, and the mapping has no incent flags.
        MyTargetNetwork network = network("screens_mapping_data", "{\"b\":{\"network_screen\":\"3\"}}");
        Recorder<Double> cache = new Recorder<>();
        // menu is not mapped, so the plain interstitial fails during cacheAd.
        network.cacheAd(new AdConfig(AdFormat.INTERSTITIAL, false, "menu"), cache);
        Recorder<AdCampaign> banner = new Recorder<>();
        BannerUnit unit = new BannerUnit(new TellalinBannerView(activity));
        // b is answered with the invalid-slot-id failure and home with the caching failure that
        // has a leading space, both without loop.
        network.loadBannerAd(new AdConfig(AdFormat.BANNER, false, "b"), unit, banner);
        network.loadBannerAd(new AdConfig(AdFormat.BANNER, false, "home"), unit, banner);
        assertEquals(asList("onFailure Ad Caching Failed"), cache.results);
        assertEquals(asList("onFailure Invalid Slot id :", "onFailure  Ad Caching Failed"), banner.results);
    }

    @Test
    public void oneConfigAtATime() {
        MyTargetNetwork network = network();
        Recorder<Double> recorder = new Recorder<>();
        network.cacheAd(new AdConfig(AdFormat.INTERSTITIAL, false, "1"), recorder);
        // The plain video arrives while the interstitial is held and is refused at once, ahead of
        // the interstitial's success.
        network.cacheAd(new AdConfig(AdFormat.VIDEO, false, "2"), recorder);
        loop();
        assertEquals(asList("onFailure Fetch Ad Failed. Wrong AdConfig.", "onSuccess 0.0"), recorder.results);
    }

    @Test
    public void timeoutSuppressesLateResult() {
        MyTargetNetwork network = network();
        Recorder<Double> recorder = new Recorder<>();
        AdConfig config = new AdConfig(AdFormat.VIDEO, true, "1");
        network.cacheAd(config, recorder);
        // The timeout precedes loop, so the late rewarded result reaches no recorder.
        network.notifyCachingTimeout(config);
        loop();
        assertEquals(Collections.emptyList(), recorder.results);
    }

    @Test
    public void bannerViewThatFailsOrTimesOutLeavesTheContainer() {
        MyTargetNetwork network = network();
        TellalinBannerView container = new TellalinBannerView(activity);
        Recorder<AdCampaign> banner = new Recorder<>();
        // Screen 0 is answered after loop with the no-slot-id failure, and the failed banner view
        // is not left in the container.
        network.loadBannerAd(new AdConfig(AdFormat.BANNER, false, "0"), new BannerUnit(container), banner);
        loop();
        assertEquals(asList("onFailure Ad Load Failed No slot id"), banner.results);
        assertEquals(0, container.getChildCount());
        AdConfig late = new AdConfig(AdFormat.BANNER, false, "1");
        network.loadBannerAd(late, new BannerUnit(container), banner);
        // The timeout before loop keeps the recorder at its single earlier answer and leaves the
        // container empty.
        network.notifyCachingTimeout(late);
        loop();
        assertEquals(1, banner.results.size());
        assertEquals(0, container.getChildCount());
    }
}

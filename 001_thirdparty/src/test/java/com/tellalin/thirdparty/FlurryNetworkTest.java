/*
 * Robolectric tests drive a FlurryNetwork adapter from a real Activity and check which ad configs
 * it accepts, that init needs an ApiKey, and how cache, show and banner requests are answered.
 * Each test builds the adapter through init, which turns alternating key and value arguments into
 * the network's custom data. It then calls cacheAd, showAd or loadBannerAd with a Recorder and,
 * where answers are posted, drains the main looper with loop before asserting. Failures the
 * adapter detects up front are recorded without draining, while asynchronous successes appear only
 * after loop runs.
 */
package com.tellalin.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

@RunWith(RobolectricTestRunner.class)
public class FlurryNetworkTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AdConfig home = new AdConfig(AdFormat.INTERSTITIAL, false, "home");
    private final AdConfig banner = new AdConfig(AdFormat.BANNER, false, "footer");

    /**
     * Arguments are read in pairs, key then value, so init("ApiKey", "key") gives the map
     * {ApiKey=key}; an odd count makes data[i + 1] run past the end and throw.
     */
    private FlurryNetwork init(String... data) {
        Map<String, String> customData = new HashMap<>();
        for (int i = 0; i < data.length; i += 2) customData.put(data[i], data[i + 1]);
        FlurryNetwork network = new FlurryNetwork();
        network.initNetwork(activity, new AdNetworkInfo("Flurry", customData));
        return network;
    }

    /**
     * Runs every task queued on the paused main looper, so callbacks the adapter posts reach the
     * recorders before the assertions read them.
     */
    private static void loop() {
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
    }

    @Test
    public void supportsPlainInterstitialAndBannerOnly() {
        FlurryNetwork network = new FlurryNetwork();
        assertTrue(network.supportsAdConfig(home));
        assertTrue(network.supportsAdConfig(banner));
        // A rewarded interstitial and a video are both refused, so only the plain interstitial and
        // the banner configs pass.
        assertFalse(network.supportsAdConfig(new AdConfig(AdFormat.INTERSTITIAL, true, "r")));
        assertFalse(network.supportsAdConfig(new AdConfig(AdFormat.VIDEO, false, "v")));
    }

    @Test
    public void initNeedsApiKey() {
        assertFalse(init().isInitialised());
        assertTrue(init("ApiKey", "key").isInitialised());
    }

    @Test
    public void onlyInterstitialsAreCachedAndShown() {
        FlurryNetwork network = init("ApiKey", "key");
        Recorder<Double> cache = new Recorder<>();
        Recorder<Void> show = new Recorder<>();
        // Neither banner call is followed by loop, so the format check must fail both calls
        // synchronously for these assertions to see the failure.
        network.cacheAd(banner, cache);
        network.showAd(banner, show);
        assertEquals(Arrays.asList("onFailure Invalid Ad Format"), cache.results);
        assertEquals(Arrays.asList("onFailure Invalid Ad Format"), show.results);
    }

    @Test
    public void mappedScreenOnlyWithNonIncentAndOneConfigAtATime() {
        FlurryNetwork network = init("ApiKey", "key", "screens_mapping_data",
                "{\"rv\":{\"incent\":1,\"network_screen\":\"s\"},\"home\":{\"non_incent\":1,\"network_screen\":\"s\"}}");
        Recorder<Double> rv = new Recorder<>();
        Recorder<Double> first = new Recorder<>();
        Recorder<Double> other = new Recorder<>();
        // rv maps only an incent screen, so this plain interstitial fails, and that failure does
        // not claim the single config slot because home still succeeds afterwards. other is
        // unmapped but arrives while home is held, so it gets the wrong-config failure instead.
        network.cacheAd(new AdConfig(AdFormat.INTERSTITIAL, false, "rv"), rv);
        network.cacheAd(home, first);
        network.cacheAd(new AdConfig(AdFormat.INTERSTITIAL, false, "other"), other);
        loop();
        assertEquals(Arrays.asList("onFailure Ad Caching Failed"), rv.results);
        assertEquals(Arrays.asList("onSuccess 0.0"), first.results);
        assertEquals(Arrays.asList("onFailure Fetch Ad Failed. Wrong AdConfig."), other.results);
    }

    @Test
    public void bannerTimeoutSuppressesLateBanner() {
        FlurryNetwork network = init("ApiKey", "key");
        TellalinBannerView container = new TellalinBannerView(activity);
        Recorder<AdCampaign> recorder = new Recorder<>();
        network.loadBannerAd(banner, new BannerUnit(container), recorder);
        // The timeout is signalled before the looper runs, so the banner finished later must
        // neither call the recorder nor be added to the container.
        network.notifyCachingTimeout(banner);
        loop();
        assertEquals(Collections.emptyList(), recorder.results);
        assertEquals(0, container.getChildCount());
    }
}

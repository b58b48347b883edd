/*
 * Robolectric tests for the AdMob adapter that also hold the static helpers used by the AdColony
 * and custom AdMob tests. These helpers build configs and network info, give a set-up Activity,
 * cache an ad and drain the main looper, and run a banner scenario. The tests cover supported
 * configs, initialisation requirements, resolving a screen to an ad unit, holding one video config
 * at a time, suppressing results after a timeout, the reward amount, and replacing a banner after
 * the user leaves the app.
 */
package com.tellalin.thirdparty;

import static com.tellalin.sdk.adnetworks.AdFormat.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.ads.AdView;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdMobNetworkTest {

    /**
     * Screen mapping JSON. R and R2 are incent screens and N is a non_incent screen, all pointing
     * at the same network screen "u".
     */
    static final String MAP = "{\"R\":{\"incent\":1,\"network_screen\":\"u\"},\"R2\":{\"incent\":1,\"network_screen\":\"u\"},"
            + "\"N\":{\"non_incent\":1,\"network_screen\":\"u\"}}";

    static AdConfig ad(AdFormat format, boolean rewarded, String screen) {
        return new AdConfig(format, rewarded, screen);
    }

    static AdConfig video(String screen) {
        return ad(VIDEO, true, screen);
    }

    /**
     * Pairs arguments as key, value into a map under the network name "Net". An odd number of
     * arguments makes keyValues[i + 1] throw ArrayIndexOutOfBoundsException. A repeated key keeps
     * its last value.
     */
    static AdNetworkInfo info(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        return new AdNetworkInfo("Net", data);
    }

    static Activity activity() {
        // setup() drives the Activity through create, start and resume, so adapters that require a
        // live Activity accept it.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Caches one config with a fresh recorder and drains the main looper, so callbacks posted
     * asynchronously are recorded. It returns the recorder's results as a string such as
     * "[onSuccess 0.0]".
     */
    static String cache(AdNetwork network, AdConfig config) {
        Recorder<Double> recorder = new Recorder<>();
        network.cacheAd(config, recorder);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        return recorder.results.toString();
    }

    /** Loads a banner, leaves the app from it, loads the same config again; a new view must be shown. */
    static void bannerLeftAppIsLoadedAnew(AdNetwork network) {
        TellalinBannerView container = new TellalinBannerView(activity());
        AdConfig config = ad(BANNER, false, "u");
        Recorder<AdCampaign> recorder = new Recorder<>();
        network.loadBannerAd(config, new BannerUnit(container), recorder);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        // Assumes the adapter added a Google AdView as the container's first child. Its listener
        // is then driven directly to simulate leaving the app.
        AdView first = (AdView) container.getChildAt(0);
        first.getAdListener().onAdLeftApplication();
        network.loadBannerAd(config, new BannerUnit(container), recorder);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        // One recorder is shared by both loads, so two successes with a null campaign are
        // expected.
        assertEquals("[onSuccess null, onSuccess null]", recorder.results.toString());
        assertNotSame(first, container.getChildAt(0));
    }

    private AdMobNetwork network(String... keyValues) {
        AdMobNetwork network = new AdMobNetwork();
        network.initNetwork(activity(), info(keyValues));
        return network;
    }

    @Test
    public void supportsRewardedVideoPlainInterstitialAndBanner() {
        AdMobNetwork n = new AdMobNetwork();
        assertTrue(n.supportsAdConfig(video("s")));
        assertFalse(n.supportsAdConfig(ad(VIDEO, false, "s")));
        assertTrue(n.supportsAdConfig(ad(INTERSTITIAL, false, "s")));
        assertFalse(n.supportsAdConfig(ad(INTERSTITIAL, true, "s")));
        assertTrue(n.supportsAdConfig(ad(BANNER, false, "s")));
        assertFalse(n.supportsAdConfig(ad(BRANDING, false, "s")));
    }

    @Test
    public void initNeedsAnActivityAndCustomData() {
        AdMobNetwork n = new AdMobNetwork();
        // Neither an Application context with empty data nor an Activity with a null data map may
        // initialise the adapter.
        n.initNetwork(RuntimeEnvironment.getApplication(), info());
        n.initNetwork(activity(), new AdNetworkInfo("Net", null));
        assertFalse(n.isInitialised());
    }

    @Test
    public void videoAdUnitComesFromTheIncentMappingElseTheScreenName() {
        AdMobNetwork n = network("screens_mapping_data", MAP);
        // N is mapped only as non_incent, so a rewarded video fails. Here the message differs from
        // the AdColony adapter's.
        assertEquals("[onFailure Ad Caching Failed]", cache(n, video("N")));
        assertEquals("[onSuccess 0.0]", cache(n, video("R")));
        // A timeout after a successful cache does not drop the ad. R2 resolves to the same unit
        // "u" and reports cached, while the unmapped X, which uses its own name, does not.
        n.notifyCachingTimeout(video("R"));
        assertTrue(n.isAdCached(video("R2")));
        assertFalse(n.isAdCached(video("X")));
    }

    @Test
    public void anotherVideoConfigIsRefusedUntilTheFirstIsClosed() {
        AdMobNetwork n = network();
        assertEquals("[onSuccess 0.0]", cache(n, video("A")));
        // The second video config is refused while A is held. After A is shown and the looper
        // drains, B is accepted.
        assertEquals("[onFailure Fetch Ad Failed. Wrong AdConfig.]", cache(n, video("B")));
        n.showAd(video("A"), new Recorder<Void>());
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertEquals("[onSuccess 0.0]", cache(n, video("B")));
    }

    @Test
    public void cachingTimeoutSuppressesTheLateResult() {
        AdMobNetwork n = network();
        Recorder<Double> recorder = new Recorder<>();
        n.cacheAd(video("A"), recorder);
        n.notifyCachingTimeout(video("A"));
        // The timeout is sent before the looper runs, so the pending caching result is swallowed.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertEquals("[]", recorder.results.toString());
    }

    @Test
    public void adVcIsTheAmountForRewardedAdsOnly() {
        AdMobNetwork n = network("amount", "2.5");
        assertEquals(2.5, n.getAdVC(video("A")), 0);
        assertEquals(0, n.getAdVC(ad(INTERSTITIAL, false, "A")), 0);
    }

    @Test
    public void bannerDestroyedOnLeavingTheAppIsNotReportedAsCached() {
        bannerLeftAppIsLoadedAnew(network());
    }
}

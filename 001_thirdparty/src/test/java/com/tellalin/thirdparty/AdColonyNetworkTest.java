/*
 * Robolectric tests for the AdColony adapter, reusing the static helpers imported from
 * AdMobNetworkTest. The tests check which configs it accepts and what initialisation needs. They
 * also check how a screen resolves to a zone, that only one video config is held until the ad is
 * shown, that a timeout silences a late caching result, and that the reward amount applies only to
 * rewarded ads. Asynchronous callbacks are drained from the main looper before results are read.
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
public class AdColonyNetworkTest {

    /**
     * Builds an initialised adapter from the caller's key/value pairs plus a fixed appId and
     * allZoneIds, which initialisation requires.
     */
    private AdColonyNetwork network(String... keyValues) {
        AdColonyNetwork network = new AdColonyNetwork();
        // copyOf pads the array with four nulls, which arraycopy then overwrites. For example,
        // network("amount", "2.5") becomes amount, 2.5, appId, app, allZoneIds, u. Because the
        // defaults come last and info() fills a HashMap in order, a caller cannot override appId
        // or allZoneIds.
        String[] data = java.util.Arrays.copyOf(keyValues, keyValues.length + 4);
        System.arraycopy(new String[] {"appId", "app", "allZoneIds", "u"}, 0, data, keyValues.length, 4);
        network.initNetwork(activity(), info(data));
        return network;
    }

    @Test
    public void supportsRewardedVideoAndPlainInterstitialOnly() {
        AdColonyNetwork n = new AdColonyNetwork();
        assertTrue(n.supportsAdConfig(video("s")));
        assertFalse(n.supportsAdConfig(ad(VIDEO, false, "s")));
        assertTrue(n.supportsAdConfig(ad(INTERSTITIAL, false, "s")));
        assertFalse(n.supportsAdConfig(ad(INTERSTITIAL, true, "s")));
        assertFalse(n.supportsAdConfig(ad(BANNER, false, "s")));
        assertFalse(n.supportsAdConfig(ad(BRANDING, false, "s")));
    }

    @Test
    public void initNeedsAnActivityAnAppIdAndTheZoneIds() {
        // One instance is initialised three times, each time missing one requirement: an Activity,
        // the appId or the zone ids. The final check holds only if none of these calls left it
        // initialised.
        AdColonyNetwork n = new AdColonyNetwork();
        n.initNetwork(RuntimeEnvironment.getApplication(), info("appId", "app", "allZoneIds", "u"));
        n.initNetwork(activity(), info("allZoneIds", "u"));
        n.initNetwork(activity(), info("appId", "app"));
        assertFalse(n.isInitialised());
    }

    @Test
    public void videoZoneComesFromTheIncentMappingElseTheScreenName() {
        // In MAP, N is mapped only as non_incent, so a rewarded video on N is rejected. R is
        // mapped as incent and succeeds. X is not mapped at all and still succeeds, so the screen
        // name itself is used as the zone.
        assertEquals("[onFailure Fetch Ad Failed. Invalid AdConfig]", cache(network("screens_mapping_data", MAP), video("N")));
        assertEquals("[onSuccess 0.0]", cache(network("screens_mapping_data", MAP), video("R")));
        assertEquals("[onSuccess 0.0]", cache(network("screens_mapping_data", MAP), video("X")));
    }

    @Test
    public void anotherVideoConfigIsRefusedUntilTheFirstIsClosed() {
        AdColonyNetwork n = network();
        assertEquals("[onSuccess 0.0]", cache(n, video("A")));
        // While A is held, any other video config is refused without being loaded.
        assertEquals("[onFailure Fetch Ad Failed. Wrong AdConfig.]", cache(n, video("B")));
        // Showing A and draining the looper releases the held config, so B can then be cached.
        n.showAd(video("A"), new Recorder<Void>());
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertEquals("[onSuccess 0.0]", cache(n, video("B")));
    }

    @Test
    public void cachingTimeoutSuppressesTheLateResult() {
        AdColonyNetwork n = network();
        Recorder<Double> recorder = new Recorder<>();
        n.cacheAd(video("A"), recorder);
        // The timeout arrives before the looper runs, so the pending success is never delivered
        // and the recorder stays empty.
        n.notifyCachingTimeout(video("A"));
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertEquals("[]", recorder.results.toString());
    }

    @Test
    public void adVcIsTheAmountForRewardedAdsOnly() {
        AdColonyNetwork n = network("amount", "2.5");
        assertEquals(2.5, n.getAdVC(video("A")), 0);
        assertEquals(0, n.getAdVC(ad(INTERSTITIAL, false, "A")), 0);
    }
}

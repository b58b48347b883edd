/*
 * Exercises the NativeX adapter under Robolectric: which ad configs it accepts, when
 * initialisation counts as done, how a placement is resolved through the screens mapping, and that
 * one config at a time owns the fetch slot. Each test builds a fresh adapter with init from
 * AdapterFixtures and a key/value list, queues cacheAd or showAd calls, and checks the recorded
 * answers only after loop(). The tests share AdManager's singleton, so the initialisation test
 * sets the assigned activity itself rather than relying on what an earlier test left there.
 */
package com.tellalin.thirdparty;

import static com.tellalin.sdk.adnetworks.AdFormat.*;
import static com.tellalin.thirdparty.AdapterFixtures.*;
import static java.util.Collections.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.nativex.monetization.MonetizationManager;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeXNetworkTest {

    /**
     * Built and taken through setup per test instance, so every test passes its own freshly
     * created activity as context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void supportsVideoAndInterstitialRewardedOrNot() {
        NativeXNetwork network = new NativeXNetwork();
        // The third AdConfig argument is only a screen name here; the outcome depends on format
        // and rewarded flag, and BANNER is the only format of the three checked that is refused.
        assertTrue(network.supportsAdConfig(new AdConfig(VIDEO, true, "s")));
        assertTrue(network.supportsAdConfig(new AdConfig(VIDEO, false, "s")));
        assertTrue(network.supportsAdConfig(new AdConfig(INTERSTITIAL, true, "s")));
        assertTrue(network.supportsAdConfig(new AdConfig(INTERSTITIAL, false, "s")));
        assertFalse(network.supportsAdConfig(new AdConfig(BANNER, false, "s")));
    }

    @Test
    public void initNeedsAnActivityAndAppId() {
        android.content.Context application = RuntimeEnvironment.getApplication();
        // With no assigned activity and only the application as context, the first init fails; the
        // second has an activity but no appId key, so it fails too.
        AdManager.getInstance().setAssignedActivity(null);
        assertFalse(init(new NativeXNetwork(), application, "appId", "app").isInitialised());
        assertFalse(init(new NativeXNetwork(), activity, "amount", "5").isInitialised());
        AdManager.getInstance().setAssignedActivity(activity);
        // Once AdManager has an assigned activity, the same application-context init succeeds, so
        // the adapter can take its activity from AdManager rather than from the context passed in.
        assertTrue(init(new NativeXNetwork(), application, "appId", "app").isInitialised());
    }

    @Test
    public void placementComesFromTheMappingForTheIncentiveType() {
        // "home" has only an incent entry, mapped to "Main Menu", and "shop" has only a non_incent
        // entry; both requests below are rewarded VIDEO, so only "home" resolves.
        NativeXNetwork network = init(new NativeXNetwork(), activity, "appId", "app", "screens_mapping_data",
                "{\"home\":{\"incent\":1,\"network_screen\":\"Main Menu\"},\"shop\":{\"non_incent\":1,\"network_screen\":\"Shop\"}}");
        Recorder<Double> home = new Recorder<>(), shop = new Recorder<>();
        // "shop" is requested first to show that its failure does not block the later "home"
        // request.
        network.cacheAd(new AdConfig(VIDEO, true, "shop"), shop);
        network.cacheAd(new AdConfig(VIDEO, true, "home"), home);
        loop();
        assertEquals(singletonList("onFailure Caching Failed. Invalid placement."), shop.results);
        assertEquals(singletonList("onSuccess 0.0"), home.results);
        // Readiness is checked under the mapped network screen name, not under the host's screen
        // name "home".
        assertTrue(MonetizationManager.isAdReady("Main Menu"));
    }

    @Test
    public void onlyTheFirstConfigCanShow() {
        NativeXNetwork network = init(new NativeXNetwork(), activity, "appId", "app");
        AdConfig first = new AdConfig(VIDEO, false, "first"), second = new AdConfig(INTERSTITIAL, false, "second");
        network.cacheAd(first, new Recorder<>());
        network.cacheAd(second, new Recorder<>());
        Recorder<Void> show = new Recorder<>();
        loop();
        network.showAd(second, show);
        // first took the slot before second was requested, so showing second fails, second is not
        // cached, and first stays cached.
        assertFalse(network.isAdCached(second));
        assertTrue(network.isAdCached(first));
        assertEquals(singletonList("onFailure Show Failed.Ad not available."), show.results);
    }

    @Test
    public void timeoutSuppressesTheLateFetchAndFreesTheSlot() {
        NativeXNetwork network = init(new NativeXNetwork(), activity, "appId", "app");
        AdConfig config = new AdConfig(VIDEO, true, "late");
        Recorder<Double> late = new Recorder<>();
        network.cacheAd(config, late);
        // The timeout is reported before loop(), so the fetch answers only after the adapter has
        // given up on this config: nothing is recorded and the config is not cached.
        network.notifyCachingTimeout(config);
        loop();
        assertEquals(emptyList(), late.results);
        assertFalse(network.isAdCached(config));
    }

    @Test
    public void aFailedSessionCanBeRetried() {
        // An empty appId value fails initialisation just as a missing key does.
        NativeXNetwork network = init(new NativeXNetwork(), activity, "appId", "");
        assertFalse(network.isInitialised());
        // The same instance is initialised again with a valid id; the failed attempt leaves
        // nothing that blocks the retry.
        init(network, activity, "appId", "app");
        assertTrue(network.isInitialised());
    }

    @Test
    public void anotherConfigsEndedFetchLeavesTheOwnersReadyAd() {
        NativeXNetwork network = init(new NativeXNetwork(), activity, "appId", "app");
        AdConfig owner = new AdConfig(INTERSTITIAL, false, "owner"), other = new AdConfig(VIDEO, false, "other");
        network.cacheAd(owner, new Recorder<>());
        loop();
        network.cacheAd(other, new Recorder<>());
        // owner's ad is already ready before other starts; other's timeout ends only other's fetch
        // and must not clear owner's cached ad.
        network.notifyCachingTimeout(other);
        loop();
        assertTrue(network.isAdCached(owner));
    }
}

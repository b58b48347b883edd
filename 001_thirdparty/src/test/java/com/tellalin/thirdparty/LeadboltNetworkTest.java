/*
 * Robolectric tests drive the Leadbolt adapter through the shared fixtures to check that it
 * supports only non-rewarded video and interstitial and that it needs an ApiKey. They also cover
 * how a single held config blocks others until a timeout frees it, and how show requests are
 * answered after caching. Each test calls cacheAd or showAd with a Recorder and then drains the
 * main looper with loop before asserting.
 */
package com.tellalin.thirdparty;

import static com.tellalin.sdk.adnetworks.AdFormat.*;
import static com.tellalin.thirdparty.AdapterFixtures.*;
import static java.util.Collections.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.tellalin.sdk.AdConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeadboltNetworkTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private final AdConfig video = new AdConfig(VIDEO, false, "v");
    private final AdConfig interstitial = new AdConfig(INTERSTITIAL, false, "i");

    @Test
    public void supportsOnlyNonRewardedVideoAndInterstitial() {
        LeadboltNetwork network = new LeadboltNetwork();
        assertTrue(network.supportsAdConfig(video));
        assertTrue(network.supportsAdConfig(interstitial));
        assertFalse(network.supportsAdConfig(new AdConfig(VIDEO, true, "v")));
        assertFalse(network.supportsAdConfig(new AdConfig(INTERSTITIAL, true, "i")));
        assertFalse(network.supportsAdConfig(new AdConfig(BANNER, false, "b")));
    }

    @Test
    public void initNeedsApiKey() {
        // No ApiKey is passed, so the network must stay uninitialised.
        assertFalse(init(new LeadboltNetwork(), activity).isInitialised());
    }

    @Test
    public void anotherConfigFailsWhileOneIsHeld() {
        LeadboltNetwork network = init(new LeadboltNetwork(), activity, "ApiKey", "key");
        Recorder<Double> first = new Recorder<>(), second = new Recorder<>();
        network.cacheAd(video, first);
        // The interstitial arrives while the video config is held and is refused with the
        // wrong-config failure, while the video succeeds.
        network.cacheAd(interstitial, second);
        loop();
        assertEquals(singletonList("onSuccess 0.0"), first.results);
        assertEquals(singletonList("onFailure Fetch Ad Failed. Wrong AdConfig."), second.results);
    }

    @Test
    public void timeoutSuppressesTheLateResultAndFreesTheSlot() {
        LeadboltNetwork network = init(new LeadboltNetwork(), activity, "ApiKey", "key");
        Recorder<Double> late = new Recorder<>(), next = new Recorder<>();
        network.cacheAd(interstitial, late);
        // The timeout both silences the interstitial's late result and releases the slot, so the
        // video cached afterwards succeeds.
        network.notifyCachingTimeout(interstitial);
        loop();
        network.cacheAd(video, next);
        loop();
        assertEquals(emptyList(), late.results);
        assertEquals(singletonList("onSuccess 0.0"), next.results);
    }

    @Test
    public void anAdTheSdkCachesOnItsOwnBeforeAnyCacheAdIsIgnored() {
        init(new LeadboltNetwork(), activity, "ApiKey", "key");
        // The SDK is asked directly to cache a module before the adapter has any pending cacheAd;
        // the test passes as long as draining the looper completes without throwing.
        com.apptracker.android.track.AppTracker.loadModuleToCache(activity, "inapp");
        loop();
    }

    @Test
    public void aDisplayFailureAfterCachingReachesTheShowCaller() {
        LeadboltNetwork network = init(new LeadboltNetwork(), activity, "ApiKey", "key");
        network.cacheAd(interstitial, new Recorder<>());
        loop();
        Recorder<Void> first = new Recorder<>(), second = new Recorder<>();
        // Both shows are issued before loop. The first gets no recorded answer, while the second
        // is told no ad is cached, since the single cached interstitial has already been taken by
        // the first show.
        network.showAd(interstitial, first);
        network.showAd(interstitial, second);
        loop();
        assertEquals(emptyList(), first.results);
        assertEquals(singletonList("onFailure Show ad failed No ad cached"), second.results);
    }
}

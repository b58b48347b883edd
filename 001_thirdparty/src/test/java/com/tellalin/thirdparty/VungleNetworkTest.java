/*
 * Tests the Vungle adapter: video-only support, initialisation requirements, refusal of a screen
 * mapped only as incent, the rule that a second config fails once one is held, timeout
 * suppression, and that a late update from a timed-out request does not answer a newer one.
 * Adapters come from init in AdapterFixtures against the shared activity, and answers are read
 * after loop() or after single main-looper tasks.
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
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VungleNetworkTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void supportsOnlyVideo() {
        VungleNetwork network = new VungleNetwork();
        assertTrue(network.supportsAdConfig(new AdConfig(VIDEO, true, "s")));
        assertTrue(network.supportsAdConfig(new AdConfig(VIDEO, false, "s")));
        assertFalse(network.supportsAdConfig(new AdConfig(INTERSTITIAL, false, "s")));
    }

    @Test
    public void initNeedsAnActivityAndAppId() {
        assertFalse(init(new VungleNetwork(), RuntimeEnvironment.getApplication(), "appId", "app").isInitialised());
        // Neither an application context with an appId nor an activity without one initialises.
        assertFalse(init(new VungleNetwork(), activity).isInitialised());
    }

    @Test
    public void mappedScreenMustBeNonIncent() {
        VungleNetwork network = init(new VungleNetwork(), activity, "appId", "app",
                "screens_mapping_data", "{\"home\":{\"incent\":1,\"network_screen\":\"REWARDED\"}}");
        Recorder<Double> home = new Recorder<>();
        network.cacheAd(new AdConfig(VIDEO, true, "home"), home);
        // Even a rewarded request is refused for a screen whose mapping has only an incent entry,
        // and the failure is recorded without any loop.
        assertEquals(singletonList("onFailure Fetch Ad Failed. Invalid AdConfig"), home.results);
    }

    @Test
    public void anotherConfigFailsOnceOneIsHeld() {
        VungleNetwork network = init(new VungleNetwork(), activity, "appId", "app");
        AdConfig first = new AdConfig(VIDEO, true, "held");
        Recorder<Double> second = new Recorder<>();
        network.cacheAd(first, new Recorder<>());
        loop();
        // Requesting the held config again is accepted; only a config different from it is
        // refused.
        network.cacheAd(first, new Recorder<>());
        network.cacheAd(new AdConfig(VIDEO, false, "other"), second);
        assertEquals(singletonList("onFailure Cache Ad Failed !"), second.results);
    }

    @Test
    public void timeoutSuppressesTheLateResult() {
        VungleNetwork network = init(new VungleNetwork(), activity, "appId", "app");
        AdConfig config = new AdConfig(VIDEO, true, "late");
        Recorder<Double> late = new Recorder<>();
        network.cacheAd(config, late);
        // The timeout comes before loop(), so nothing reaches the recorder.
        network.notifyCachingTimeout(config);
        loop();
        assertEquals(emptyList(), late.results);
    }

    @Test
    public void anotherPlacementsUpdateDoesNotAnswerTheCacheRequest() {
        VungleNetwork network = init(new VungleNetwork(), activity, "appId", "app");
        AdConfig first = new AdConfig(VIDEO, true, "timed-out"), second = new AdConfig(VIDEO, true, "requested");
        Recorder<Double> recorder = new Recorder<>();
        network.cacheAd(first, new Recorder<>());
        // first times out before second is requested, so second may take the slot.
        network.notifyCachingTimeout(first);
        network.cacheAd(second, recorder);
        // After one queued task second's recorder is still empty: whatever that task delivers does
        // not answer second's request.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        assertEquals(emptyList(), recorder.results);
        loop();
        // Once the queue is drained, second gets its own single success and is cached.
        assertEquals(singletonList("onSuccess 0.0"), recorder.results);
        assertTrue(network.isAdCached(second));
    }
}

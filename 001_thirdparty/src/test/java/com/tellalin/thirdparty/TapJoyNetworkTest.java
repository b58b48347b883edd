/*
 * Tests the TapJoy adapter's video-only support, its initialisation requirements, the rule that
 * one fetch is in flight at a time, and timeout suppression. A @Before sets a third-party user id
 * on AdManager before each test; adapters are built with init from AdapterFixtures against the
 * shared activity, and answers are read after loop().
 */
package com.tellalin.thirdparty;

import static com.tellalin.sdk.adnetworks.AdFormat.*;
import static com.tellalin.thirdparty.AdapterFixtures.*;
import static java.util.Collections.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TapJoyNetworkTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Before
    public void userId() {
        // Every test sees the same user id on the shared AdManager, whatever order the tests run
        // in.
        AdManager.getInstance().setThirdPartyUserId("user");
    }

    @Test
    public void supportsOnlyVideo() {
        TapJoyNetwork network = new TapJoyNetwork();
        assertTrue(network.supportsAdConfig(new AdConfig(VIDEO, true, "s")));
        assertTrue(network.supportsAdConfig(new AdConfig(VIDEO, false, "s")));
        assertFalse(network.supportsAdConfig(new AdConfig(INTERSTITIAL, false, "s")));
    }

    @Test
    public void initNeedsAnActivityAndSdkKey() {
        // An application context with an sdkKey fails, and so does an activity with only
        // rewardAmount.
        assertFalse(init(new TapJoyNetwork(), RuntimeEnvironment.getApplication(), "sdkKey", "key").isInitialised());
        assertFalse(init(new TapJoyNetwork(), activity, "rewardAmount", "5").isInitialised());
    }

    @Test
    public void anotherConfigFailsWhileOneIsInFlight() {
        TapJoyNetwork network = init(new TapJoyNetwork(), activity, "sdkKey", "key");
        Recorder<Double> first = new Recorder<>(), second = new Recorder<>();
        network.cacheAd(new AdConfig(VIDEO, true, "first"), first);
        // second differs from first in both rewarded flag and screen, yet is refused because first
        // is still in flight.
        network.cacheAd(new AdConfig(VIDEO, false, "second"), second);
        loop();
        assertEquals(singletonList("onSuccess 0.0"), first.results);
        assertEquals(singletonList("onFailure Cache Ad Failed !"), second.results);
    }

    @Test
    public void timeoutSuppressesTheLateResult() {
        TapJoyNetwork network = init(new TapJoyNetwork(), activity, "sdkKey", "key");
        AdConfig config = new AdConfig(VIDEO, true, "late");
        Recorder<Double> late = new Recorder<>();
        network.cacheAd(config, late);
        // The timeout comes before loop(), so the late result is dropped, nothing is recorded, and
        // the config is not cached.
        network.notifyCachingTimeout(config);
        loop();
        assertEquals(emptyList(), late.results);
        assertFalse(network.isAdCached(config));
    }
}

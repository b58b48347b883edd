/*
 * Checks Unity3DAdNetwork's video-only support, its initialisation requirements, that a mapped
 * placement must match the request's incentive type, that a second config fails while one is held,
 * and that a configured reward amount applies to rewarded configs only. A reflection step before
 * each test resets UnityAds's static initialized flag, so every test's init starts the SDK again.
 */
package com.tellalin.thirdparty;

import static com.tellalin.sdk.adnetworks.AdFormat.*;
import static com.tellalin.thirdparty.AdapterFixtures.*;
import static java.util.Collections.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.tellalin.sdk.AdConfig;
import com.unity3d.ads.UnityAds;

import java.lang.reflect.Field;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Unity3DAdNetworkTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Unity Ads is initialised once per process: each test starts as a fresh process. */
    @Before
    public void freshSdk() throws Exception {
        // The flag is static, so it is written with a null target; setAccessible lets reflection
        // write it regardless of its declared access.
        Field initialized = UnityAds.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
    }

    @Test
    public void supportsOnlyVideo() {
        Unity3DAdNetwork network = new Unity3DAdNetwork();
        assertTrue(network.supportsAdConfig(new AdConfig(VIDEO, true, "s")));
        assertTrue(network.supportsAdConfig(new AdConfig(VIDEO, false, "s")));
        assertFalse(network.supportsAdConfig(new AdConfig(INTERSTITIAL, false, "s")));
    }

    @Test
    public void initNeedsAnActivityAndGameId() {
        assertFalse(init(new Unity3DAdNetwork(), RuntimeEnvironment.getApplication(), "gameId", "game").isInitialised());
        assertFalse(init(new Unity3DAdNetwork(), activity, "rewardAmount", "5").isInitialised());
    }

    @Test
    public void mappedPlacementMustMatchTheIncentiveType() {
        // "home" has only an incent entry, mapped to "rewardedVideo".
        Unity3DAdNetwork network = init(new Unity3DAdNetwork(), activity, "gameId", "game",
                "screens_mapping_data", "{\"home\":{\"incent\":1,\"network_screen\":\"rewardedVideo\"}}");
        Recorder<Double> plain = new Recorder<>(), rewarded = new Recorder<>();
        network.cacheAd(new AdConfig(VIDEO, false, "home"), plain);
        network.cacheAd(new AdConfig(VIDEO, true, "home"), rewarded);
        // No loop runs, so both answers are recorded within cacheAd: the plain request on an
        // incent-only screen fails, the rewarded one succeeds.
        assertEquals(singletonList("onFailure Ad Caching Failed"), plain.results);
        assertEquals(singletonList("onSuccess 0.0"), rewarded.results);
    }

    @Test
    public void anotherConfigFailsWhileOneIsHeld() {
        Unity3DAdNetwork network = init(new Unity3DAdNetwork(), activity, "gameId", "game");
        Recorder<Double> second = new Recorder<>();
        // first is held as soon as cacheAd returns, so second, with a different flag, is refused
        // without any loop.
        network.cacheAd(new AdConfig(VIDEO, true, "first"), new Recorder<>());
        network.cacheAd(new AdConfig(VIDEO, false, "second"), second);
        assertEquals(singletonList("onFailure Cache Ad Failed !"), second.results);
    }

    @Test
    public void rewardAmountOutlastsANonRewardedAd() {
        Unity3DAdNetwork network = init(new Unity3DAdNetwork(), activity, "gameId", "game", "rewardAmount", "25");
        AdConfig plain = new AdConfig(VIDEO, false, "plain");
        network.cacheAd(plain, new Recorder<>());
        // The plain ad is cached, shown and run to completion before the amounts are read.
        network.showAd(plain, new Recorder<Void>());
        loop();
        // The rewarded config was never cached, yet still gets the configured 25.0, so showing a
        // plain ad does not overwrite the amount; the plain config reports 0.0.
        assertEquals(25.0, network.getAdVC(new AdConfig(VIDEO, true, "rewarded")), 0);
        assertEquals(0.0, network.getAdVC(plain), 0);
    }
}

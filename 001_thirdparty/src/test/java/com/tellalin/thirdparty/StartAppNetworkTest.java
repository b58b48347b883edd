/*
 * Checks the StartApp adapter's accepted configs, its initialisation requirements, how a mapped
 * screen limits video to its incentive type, and that a second interstitial config is refused
 * until the first times out. The local init builds an AdNetworkInfo from alternating key/value
 * strings and initialises a new adapter with the given context. Tests drain the main looper with
 * Robolectric's runToEndOfTasks before reading what each Recorder collected.
 */
package com.tellalin.thirdparty;

import static com.tellalin.sdk.adnetworks.AdFormat.BANNER;
import static com.tellalin.sdk.adnetworks.AdFormat.INTERSTITIAL;
import static com.tellalin.sdk.adnetworks.AdFormat.VIDEO;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartAppNetworkTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private StartAppNetwork init(Context context, String... keyValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments must come in key/value pairs: with an odd count the last key reads past the
        // array end and throws.
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        StartAppNetwork network = new StartAppNetwork();
        network.initNetwork(context, new AdNetworkInfo("StartApp", data));
        return network;
    }

    @Test
    public void supportsPlainInterstitialAndAnyVideo() {
        StartAppNetwork network = new StartAppNetwork();
        assertTrue(network.supportsAdConfig(new AdConfig(INTERSTITIAL, false, "s")));
        // A rewarded interstitial is refused, while video is accepted with either flag.
        assertFalse(network.supportsAdConfig(new AdConfig(INTERSTITIAL, true, "s")));
        assertTrue(network.supportsAdConfig(new AdConfig(VIDEO, true, "s")));
        assertTrue(network.supportsAdConfig(new AdConfig(VIDEO, false, "s")));
        assertFalse(network.supportsAdConfig(new AdConfig(BANNER, false, "s")));
    }

    @Test
    public void initNeedsAnActivityAndAnAppId() {
        // An application context with an appId fails, and so does an activity with no keys at all.
        assertFalse(init(activity.getApplication(), "appId", "1").isInitialised());
        assertFalse(init(activity).isInitialised());
    }

    @Test
    public void mappedScreenGivesVideoOnlyOfItsIncentKind() {
        // "s" has only a non_incent entry and no network_screen.
        StartAppNetwork network = init(activity, "appId", "1", "screens_mapping_data", "{\"s\":{\"non_incent\":1}}");
        Recorder<Double> rewarded = new Recorder<>();
        Recorder<Double> plain = new Recorder<>();
        network.cacheAd(new AdConfig(VIDEO, true, "s"), rewarded);
        network.cacheAd(new AdConfig(VIDEO, false, "s"), plain);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        // The rewarded request on a non_incent-only screen fails and the plain one succeeds; each
        // recorder gets exactly one answer.
        assertEquals(asList("onFailure Ad Caching Failed"), rewarded.results);
        assertEquals(asList("onSuccess 0.0"), plain.results);
    }

    @Test
    public void oneInterstitialConfigAtATimeUntilTimeout() {
        StartAppNetwork network = init(activity, "appId", "1");
        AdConfig first = new AdConfig(INTERSTITIAL, false, "a");
        Recorder<Double> late = new Recorder<>();
        Recorder<Double> other = new Recorder<>();
        network.cacheAd(first, late);
        // b is requested while a holds the slot, so it fails at once; a's timeout comes only
        // afterwards and frees the slot.
        network.cacheAd(new AdConfig(INTERSTITIAL, false, "b"), other);
        network.notifyCachingTimeout(first);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        // a's answer, arriving after its timeout, is suppressed.
        assertEquals(asList(), late.results);
        // The retried b now gets the slot, so other holds b's earlier failure first and this
        // success second.
        network.cacheAd(new AdConfig(INTERSTITIAL, false, "b"), other);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertEquals(asList("onFailure Fetch Ad Failed. Wrong AdConfig.", "onSuccess 0.0"), other.results);
    }
}

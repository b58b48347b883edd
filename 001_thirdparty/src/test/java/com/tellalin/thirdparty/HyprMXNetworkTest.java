/*
 * Robolectric tests check that the HyprMX adapter supports only video, that it initialises only
 * from an Activity with an apiToken once the SDK completes, and how cacheAd, timeouts and a
 * finished show behave. The init helper builds custom data from key=value strings and drains the
 * main looper so the SDK's asynchronous completion is delivered before isInitialised is read.
 * Later tests call cacheAd or showAd and drain again before reading the Recorder.
 */
package com.tellalin.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HyprMXNetworkTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AdConfig home = new AdConfig(AdFormat.VIDEO, true, "home");

    private HyprMXNetwork init(Context context, String... data) {
        Map<String, String> customData = new HashMap<>();
        // Each entry is split on '=', so "amount=5" gives key amount and value 5; an entry without
        // '=' has no index 1 and throws.
        for (String entry : data) customData.put(entry.split("=")[0], entry.split("=")[1]);
        HyprMXNetwork network = new HyprMXNetwork();
        network.initNetwork(context, new AdNetworkInfo("HyprMX", customData));
        // Draining here lets an initialisation that finishes on the looper take effect before the
        // network is returned.
        loop();
        return network;
    }

    private static void loop() {
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
    }

    @Test
    public void supportsVideoOnly() {
        HyprMXNetwork network = new HyprMXNetwork();
        // Video is accepted whether rewarded or not, and a plain interstitial is refused.
        assertTrue(network.supportsAdConfig(home) && network.supportsAdConfig(new AdConfig(AdFormat.VIDEO, false, "s")));
        assertFalse(network.supportsAdConfig(new AdConfig(AdFormat.INTERSTITIAL, false, "s")));
    }

    @Test
    public void initNeedsAnActivityAndTheSdksCompletion() {
        assertFalse(init(activity.getApplication(), "apiToken=t").isInitialised());
        assertFalse(init(activity, "amount=5").isInitialised()); // no token: the SDK never completes
    }

    @Test
    public void oneConfigAtATime() {
        HyprMXNetwork network = init(activity, "apiToken=t");
        Recorder<Double> recorder = new Recorder<>();
        network.cacheAd(home, recorder);
        // The shop request fails at once while home is held, so its failure precedes home's
        // success, which only arrives after loop.
        network.cacheAd(new AdConfig(AdFormat.VIDEO, true, "shop"), recorder);
        loop();
        assertEquals("[onFailure Cache Ad Failed !, onSuccess 0.0]", recorder.results.toString());
    }

    @Test
    public void timeoutSuppressesALateCacheResult() {
        HyprMXNetwork network = init(activity, "apiToken=t");
        Recorder<Double> recorder = new Recorder<>();
        network.cacheAd(home, recorder);
        // Signalling the timeout before loop means the later cache result must reach no recorder.
        network.notifyCachingTimeout(home);
        loop();
        assertTrue(recorder.results.isEmpty());
    }

    @Test
    public void theDeliveredRewardBecomesTheAdVC() {
        HyprMXNetwork network = init(activity, "apiToken=t", "amount=5");
        network.cacheAd(home, new Recorder<Double>());
        loop();
        // The asserted 10.0 differs from the configured amount of 5, so getAdVC reflects what the
        // show produced after caching and not the amount read at init.
        network.showAd(home, new Recorder<Void>());
        loop();
        assertEquals(10.0, network.getAdVC(home), 0);
    }
}

/*
 * Robolectric tests for the AppLovin adapter. They cover support for rewarded video and plain
 * interstitial only, the need for an Activity, and passing the debugging flag through to the
 * AppLovin SDK's verbose logging. They also check that a mapped screen serves only the incent kind
 * it is mapped for, and that one video config is held at a time until a caching timeout releases
 * it.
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

import com.applovin.sdk.AppLovinSdk;
import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLovinNetworkTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The data map holds only the screen mapping, so these tests need no app key.
     */
    private AppLovinNetwork init(Context context, String mapping) {
        AppLovinNetwork network = new AppLovinNetwork();
        network.initNetwork(context, new AdNetworkInfo("AppLovin", Collections.singletonMap("screens_mapping_data", mapping)));
        return network;
    }

    @Test
    public void supportsRewardedVideoAndPlainInterstitialOnly() {
        AppLovinNetwork network = new AppLovinNetwork();
        assertTrue(network.supportsAdConfig(new AdConfig(VIDEO, true, "s")));
        assertFalse(network.supportsAdConfig(new AdConfig(VIDEO, false, "s")));
        assertTrue(network.supportsAdConfig(new AdConfig(INTERSTITIAL, false, "s")));
        assertFalse(network.supportsAdConfig(new AdConfig(INTERSTITIAL, true, "s")));
        assertFalse(network.supportsAdConfig(new AdConfig(BANNER, false, "s")));
    }

    @Test
    public void initNeedsAnActivity() {
        assertFalse(init(activity.getApplication(), "{}").isInitialised());
    }

    @Test
    public void initHandsDebugLoggingToTheSdk() {
        // The debugging flag is global static state. The finally block turns it off again so it
        // does not leak into other tests.
        TellalinAds.Debugging.setEnabled(true);
        try {
            assertTrue(init(activity, "{}").isInitialised());
            // Reads the SDK's settings for the same Activity to confirm initialisation turned
            // verbose logging on.
            assertTrue(AppLovinSdk.getInstance(activity).getSettings().isVerboseLoggingEnabled());
        } finally {
            TellalinAds.Debugging.setEnabled(false);
        }
    }

    @Test
    public void mappedScreenServesOnlyItsIncentKind() {
        // Screen "s" is mapped only as non_incent, so the rewarded video on it fails and the plain
        // interstitial succeeds.
        AppLovinNetwork network = init(activity, "{\"s\":{\"non_incent\":1,\"network_screen\":\"zone\"}}");
        Recorder<Double> video = new Recorder<>();
        Recorder<Double> interstitial = new Recorder<>();
        network.cacheAd(new AdConfig(VIDEO, true, "s"), video);
        network.cacheAd(new AdConfig(INTERSTITIAL, false, "s"), interstitial);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertEquals(asList("onFailure Ad Caching Failed"), video.results);
        assertEquals(asList("onSuccess 0.0"), interstitial.results);
    }

    @Test
    public void oneVideoConfigAtATimeUntilTimeout() {
        AppLovinNetwork network = init(activity, "{}");
        AdConfig first = new AdConfig(VIDEO, true, "a");
        Recorder<Double> late = new Recorder<>();
        Recorder<Double> other = new Recorder<>();
        network.cacheAd(first, late);
        // Issued while "a" is held, this is refused. Its failure is the first entry of `other`.
        network.cacheAd(new AdConfig(VIDEO, true, "b"), other);
        // The timeout on "a" comes before the looper runs, so "a"'s late result never reaches
        // `late`, and the held video config is released.
        network.notifyCachingTimeout(first);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertEquals(asList(), late.results);
        network.cacheAd(new AdConfig(VIDEO, true, "b"), other);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        // The second attempt on "b" is now accepted, so `other` holds the earlier refusal followed
        // by a success.
        assertEquals(asList("onFailure Fetch Ad Failed. Wrong AdConfig.", "onSuccess 0.0"), other.results);
    }
}

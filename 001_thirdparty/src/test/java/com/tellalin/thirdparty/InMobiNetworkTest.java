/*
 * Robolectric tests exercise the InMobi adapter's interstitial-only support, its AccountId
 * requirement, placement lookup through screen mappings, and the one-config rule. The init helper
 * registers the activity with the AdManager singleton before creating the adapter, then passes
 * key=value custom data built from the arguments. Placement failures are answered during cacheAd,
 * while successes need the main looper drained. The timeout test shows that a timed-out request
 * stays cached even though its caller hears nothing.
 */
package com.tellalin.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InMobiNetworkTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private InMobiNetwork init(String... data) {
        Map<String, String> customData = new HashMap<>();
        // Splitting only at the first '=' keeps the rest of the value whole, so "AccountId=a"
        // gives key AccountId and value a, and a JSON value keeps any later '=' it contains.
        for (String entry : data) customData.put(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
        // The assigned activity is set on AdManager before initNetwork runs, so the adapter can
        // find it during init and later caching.
        AdManager.getInstance().setAssignedActivity(activity);
        InMobiNetwork network = new InMobiNetwork();
        network.initNetwork(activity, new AdNetworkInfo("InMobi", customData));
        return network;
    }

    private static AdConfig interstitial(boolean rewarded, String screen) {
        return new AdConfig(AdFormat.INTERSTITIAL, rewarded, screen);
    }

    @Test
    public void supportsInterstitialOnly() {
        InMobiNetwork network = new InMobiNetwork();
        assertTrue(network.supportsAdConfig(interstitial(true, "1")) && network.supportsAdConfig(interstitial(false, "1")));
        assertFalse(network.supportsAdConfig(new AdConfig(AdFormat.VIDEO, true, "1")));
    }

    @Test
    public void initNeedsAnAccountId() {
        // With only coins set and no AccountId, the network must stay uninitialised.
        assertFalse(init("coins=5").isInitialised());
    }

    @Test
    public void placementMustFitTheMappingOrBeTheScreenName() {
        InMobiNetwork network = init("AccountId=a", "screens_mapping_data={\"shop\":{\"network_screen\":\"1\",\"non_incent\":1}}");
        Recorder<Double> recorder = new Recorder<>();
        // shop maps to placement 1 only as non_incent, so the rewarded request fails with the
        // invalid-placement message. Unmapped home falls back to its own screen name and fails
        // with the plain caching message. Both answers come without loop, and the trailing spaces
        // are part of the strings.
        network.cacheAd(interstitial(true, "shop"), recorder);
        network.cacheAd(interstitial(false, "home"), recorder);
        assertEquals("[onFailure Invalid Placement Id: Caching Failed , onFailure Caching Failed ]", recorder.results.toString());
    }

    @Test
    public void oneConfigAtATime() {
        InMobiNetwork network = init("AccountId=a");
        Recorder<Double> recorder = new Recorder<>();
        network.cacheAd(interstitial(false, "1"), recorder);
        // Screen 2 is refused at once while screen 1 is held, so its failure is recorded before
        // screen 1's success, which is delivered by draining the looper.
        network.cacheAd(interstitial(false, "2"), recorder);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertEquals("[onFailure Cache Ad Failed !, onSuccess 0.0]", recorder.results.toString());
    }

    @Test
    public void timeoutSuppressesALateResultButKeepsTheAd() {
        InMobiNetwork network = init("AccountId=a");
        Recorder<Double> recorder = new Recorder<>();
        network.cacheAd(interstitial(false, "1"), recorder);
        // After the timeout no callback arrives, yet isAdCached still reports the ad, so the
        // timeout silences the caller without dropping what was loaded.
        network.notifyCachingTimeout(interstitial(false, "1"));
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertTrue(recorder.results.isEmpty());
        assertTrue(network.isAdCached(interstitial(false, "1")));
    }
}

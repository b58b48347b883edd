/*
 * Robolectric tests for the Chartboost adapter. They cover its support matrix, the need for an
 * Activity plus both appId and appSignature, passing a load failure's reason to the cache
 * callback, and suppressing a late caching result after a timeout. Each init registers the test
 * Activity with the AdManager singleton first and drains the main looper afterwards, so SDK
 * start-up has run before any test calls the adapter.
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
public class ChartboostNetworkTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private ChartboostNetwork init(Context context, String... data) {
        Map<String, String> customData = new HashMap<>();
        // Each entry is "key=value" split on '='. A value containing '=' keeps only the text
        // before the second '=', and an entry without '=' throws ArrayIndexOutOfBoundsException.
        for (String entry : data) customData.put(entry.split("=")[0], entry.split("=")[1]);
        // The assigned Activity is always the test Activity, even when the context passed in is
        // the Application.
        AdManager.getInstance().setAssignedActivity(activity);
        ChartboostNetwork network = new ChartboostNetwork();
        network.initNetwork(context, new AdNetworkInfo("Chartboost", customData));
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        return network;
    }

    @Test
    public void supportsRewardedVideoAndPlainInterstitialOnly() {
        String supported = "";
        for (AdFormat format : AdFormat.values()) {
            for (boolean rewarded : new boolean[]{false, true}) {
                // Appends "1" or "0" per combination.
                supported += new ChartboostNetwork().supportsAdConfig(new AdConfig(format, rewarded, "s")) ? 1 : 0;
            }
        }
        // For example, VIDEO plain gives 0 and rewarded 1, INTERSTITIAL plain 1 and rewarded 0,
        // and BANNER and BRANDING give 0 and 0.
        assertEquals("01100000", supported); // VIDEO, INTERSTITIAL, BANNER, BRANDING; plain then rewarded
    }

    @Test
    public void initNeedsAnActivityAndBothKeys() {
        assertFalse(init(activity.getApplication(), "appId=a", "appSignature=s").isInitialised());
        assertFalse(init(activity, "appId=a").isInitialised());
    }

    @Test
    public void loadFailureReachesTheCacheCallback() {
        Recorder<Double> recorder = new Recorder<>();
        // An empty screen name makes the load fail. The failure reason INVALID_LOCATION is passed
        // through unchanged as the callback message.
        init(activity, "appId=a", "appSignature=s").cacheAd(new AdConfig(AdFormat.VIDEO, true, ""), recorder);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertEquals("[onFailure INVALID_LOCATION]", recorder.results.toString());
    }

    @Test
    public void timeoutSuppressesALateCacheResult() {
        ChartboostNetwork network = init(activity, "appId=a", "appSignature=s");
        AdConfig adConfig = new AdConfig(AdFormat.INTERSTITIAL, false, "late");
        Recorder<Double> recorder = new Recorder<>();
        network.cacheAd(adConfig, recorder);
        // The timeout comes before the looper runs, so the caching result never arrives.
        network.notifyCachingTimeout(adConfig);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertTrue(recorder.results.isEmpty());
    }
}

/*
 * Exercises the Supersonic adapter: which format and rewarded combinations it accepts,
 * initialisation requirements, that only one screen name (matched ignoring case) can be cached at
 * a time, that an interstitial can be cached and shown again after closing, and that the adapter
 * does not keep a recreated activity alive. The local init parses "key=value" strings into the
 * AdNetworkInfo data. Event checks compare only the part of AdManager's shared event list added
 * during the test.
 */
package com.tellalin.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SupersonicNetworkTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private SupersonicNetwork init(Context context, String... data) {
        Map<String, String> customData = new HashMap<>();
        // Each entry is split on "="; an entry without "=" throws ArrayIndexOutOfBoundsException,
        // and any text after a second "=" is dropped.
        for (String entry : data) customData.put(entry.split("=")[0], entry.split("=")[1]);
        SupersonicNetwork network = new SupersonicNetwork();
        network.initNetwork(context, new AdNetworkInfo("Supersonic", customData));
        return network;
    }

    @Test
    public void supportsRewardedVideoAndPlainInterstitialOnly() {
        String supported = "";
        for (AdFormat format : AdFormat.values()) {
            for (boolean rewarded : new boolean[]{false, true}) {
                // Appends 1 or 0 per config, so for example the leading "01" means plain VIDEO is
                // refused and rewarded VIDEO accepted.
                supported += new SupersonicNetwork().supportsAdConfig(new AdConfig(format, rewarded, "s")) ? 1 : 0;
            }
        }
        assertEquals("01100000", supported); // VIDEO, INTERSTITIAL, BANNER, BRANDING; plain then rewarded
    }

    @Test
    public void initNeedsAnActivityAndAnAppKey() {
        // An application context with an appKey fails, and so does an activity without one.
        assertFalse(init(activity.getApplication(), "appKey=k").isInitialised());
        assertFalse(init(activity, "amount=5").isInitialised());
    }

    @Test
    public void oneScreenAtATimeIgnoringCase() {
        SupersonicNetwork network = init(activity, "appKey=k");
        Recorder<Double> recorder = new Recorder<>();
        // No loop runs here, so all three answers are recorded within the cacheAd calls; "HOME"
        // matches the held "home" ignoring case and succeeds, while "shop" is refused.
        network.cacheAd(new AdConfig(AdFormat.VIDEO, true, "home"), recorder);
        network.cacheAd(new AdConfig(AdFormat.VIDEO, true, "shop"), recorder);
        network.cacheAd(new AdConfig(AdFormat.VIDEO, true, "HOME"), recorder);
        assertEquals("[onSuccess 0.0, onFailure Ad Caching Failed !, onSuccess 0.0]", recorder.results.toString());
    }

    @Test
    public void interstitialIsLoadedCachedAndShownAgainAfterClose() {
        SupersonicNetwork network = init(activity, "appKey=k");
        // Running queued work before reading seen keeps any events from initialisation out of the
        // checked range.
        AdapterFixtures.loop();
        List<String> events = AdManager.getInstance().getEvents();
        int seen = events.size();
        AdConfig config = new AdConfig(AdFormat.INTERSTITIAL, false, "level");
        Recorder<Double> recorder = new Recorder<>();
        // The second round on the same config succeeding shows that closing the first ad lets the
        // config be cached and shown again.
        for (int i = 0; i < 2; i++) {
            network.cacheAd(config, recorder);
            // The recorder ends with only the two caching successes, so showAd sent neither a
            // success nor a failure to it.
            network.showAd(config, recorder);
            AdapterFixtures.loop();
        }
        assertEquals("[onSuccess 0.0, onSuccess 0.0]", recorder.results.toString());
        String shown = "adDisplayed level INTERSTITIAL Supersonic, adClosed level INTERSTITIAL Supersonic";
        assertEquals("[" + shown + ", " + shown + "]", events.subList(seen, events.size()).toString());
    }

    @Test
    public void recreatedActivityIsNotKept() {
        // A separately controlled activity, so it can be recreated and its old instance watched.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        WeakReference<Activity> old = new WeakReference<>(controller.get());
        init(controller.get(), "appKey=k"); // the adapter stays registered on the application
        controller.recreate();
        // System.gc is only a request, so it is repeated up to 20 times, stopping as soon as the
        // reference clears.
        for (int i = 0; i < 20 && old.get() != null; i++) System.gc();
        // The old activity must be collectable after recreate, so nothing the adapter leaves
        // reachable holds it strongly.
        assertNull(old.get());
    }
}

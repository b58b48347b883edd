/*
 * Robolectric tests check that the LoopMe adapter supports interstitials of either kind and
 * banners but not video, and that it needs an Activity and an AppKey. They also cover how an empty
 * AppKey and screen mappings fail a load, and how one banner config at a time is enforced until a
 * timeout releases it. The init helper takes key and value arguments in pairs. Each test drains
 * the main looper before reading the recorders, so posted answers appear in order after any
 * synchronous failures.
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
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoopMeNetworkTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private LoopMeNetwork init(Context context, String... keyValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments are consumed in pairs, so an odd count throws on keyValues[i + 1].
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        LoopMeNetwork network = new LoopMeNetwork();
        network.initNetwork(context, new AdNetworkInfo("LoopMe", data));
        return network;
    }

    @Test
    public void supportsInterstitialsAndBanners() {
        LoopMeNetwork network = new LoopMeNetwork();
        assertTrue(network.supportsAdConfig(new AdConfig(INTERSTITIAL, false, "s")));
        assertTrue(network.supportsAdConfig(new AdConfig(INTERSTITIAL, true, "s")));
        assertTrue(network.supportsAdConfig(new AdConfig(BANNER, false, "s")));
        assertFalse(network.supportsAdConfig(new AdConfig(VIDEO, true, "s")));
    }

    @Test
    public void initNeedsAnActivityAndAnAppKey() {
        // An AppKey does not initialise from an Application context, and an Activity with no
        // AppKey stays uninitialised too.
        assertFalse(init(activity.getApplication(), "AppKey", "k").isInitialised());
        assertFalse(init(activity).isInitialised());
    }

    @Test
    public void emptyAppKeyFailsTheLoad() {
        Recorder<Double> recorder = new Recorder<>();
        // The AppKey is present but empty, and the resulting cache attempt is answered after the
        // looper runs with the wrong-app-key failure.
        init(activity, "AppKey", "").cacheAd(new AdConfig(INTERSTITIAL, false, "s"), recorder);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertEquals(asList("onFailure Ad Load Failed ! Wrong app key"), recorder.results);
    }

    @Test
    public void mappedScreenGivesInterstitialOnlyOfItsIncentKind() {
        // Screen s is mapped only as incent.
        LoopMeNetwork network = init(activity, "AppKey", "k", "screens_mapping_data", "{\"s\":{\"incent\":1}}");
        Recorder<Double> plain = new Recorder<>();
        Recorder<Double> rewarded = new Recorder<>();
        // The plain request fails because s has no non_incent mapping, and the rewarded request
        // then succeeds, so the failed plain request does not hold the config slot.
        network.cacheAd(new AdConfig(INTERSTITIAL, false, "s"), plain);
        network.cacheAd(new AdConfig(INTERSTITIAL, true, "s"), rewarded);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertEquals(asList("onFailure Ad Caching Failed"), plain.results);
        assertEquals(asList("onSuccess 0.0"), rewarded.results);
    }

    @Test
    public void oneBannerConfigAtATimeUntilTimeout() {
        LoopMeNetwork network = init(activity, "AppKey", "k");
        AdConfig first = new AdConfig(BANNER, false, "a");
        TellalinBannerView container = new TellalinBannerView(activity);
        Recorder<AdCampaign> late = new Recorder<>();
        Recorder<AdCampaign> other = new Recorder<>();
        network.loadBannerAd(first, new BannerUnit(container), late);
        // Banner b is refused immediately while a is held.
        network.loadBannerAd(new AdConfig(BANNER, false, "b"), new BannerUnit(container), other);
        // Timing out a before the looper runs means its late banner reaches no recorder and is
        // never added to the container, and the slot is freed.
        network.notifyCachingTimeout(first);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertEquals(asList(), late.results);
        assertEquals(0, container.getChildCount());
        // With a released, the same b request now succeeds, so other holds the earlier failure
        // followed by a success with a null campaign.
        network.loadBannerAd(new AdConfig(BANNER, false, "b"), new BannerUnit(container), other);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertEquals(asList("onFailure Wrong AdConfig", "onSuccess null"), other.results);
    }
}

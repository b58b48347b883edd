/*
 * Robolectric tests for the Facebook adapter. They cover support for plain interstitial and banner
 * only, the need for an Activity, and rejecting a screen mapped without non_incent. They also
 * check holding one interstitial config at a time, and that a caching timeout both drops the late
 * result and frees the adapter for another config. The Activity is kept behind its controller so
 * that one test can drive it to destroy and check that its banner is removed.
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
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FacebookNetworkTest {

    /**
     * The controller, not just the Activity, is kept so that the lifecycle can later be moved
     * through pause, stop and destroy.
     */
    private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    private final AdConfig home = new AdConfig(AdFormat.INTERSTITIAL, false, "home");
    private final AdConfig other = new AdConfig(AdFormat.INTERSTITIAL, false, "other");

    private FacebookNetwork init(Context context) {
        FacebookNetwork network = new FacebookNetwork();
        // The singleton map is copied into a HashMap, giving the adapter a mutable map. Screen
        // "rv" is mapped only as incent.
        network.initNetwork(context, new AdNetworkInfo("Facebook", new HashMap<>(Collections.singletonMap(
                "screens_mapping_data", "{\"rv\":{\"incent\":1,\"network_screen\":\"p\"}}"))));
        return network;
    }

    private static void loop() {
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
    }

    @Test
    public void supportsPlainInterstitialAndBannerOnly() {
        FacebookNetwork network = new FacebookNetwork();
        assertTrue(network.supportsAdConfig(home));
        assertTrue(network.supportsAdConfig(new AdConfig(AdFormat.BANNER, false, "b")));
        assertFalse(network.supportsAdConfig(new AdConfig(AdFormat.INTERSTITIAL, true, "r")));
        assertFalse(network.supportsAdConfig(new AdConfig(AdFormat.VIDEO, false, "v")));
    }

    @Test
    public void initNeedsActivity() {
        assertFalse(init(RuntimeEnvironment.getApplication()).isInitialised());
        assertTrue(init(controller.get()).isInitialised());
    }

    @Test
    public void screenMappedWithoutNonIncentFails() {
        Recorder<Double> recorder = new Recorder<>();
        init(controller.get()).cacheAd(new AdConfig(AdFormat.INTERSTITIAL, false, "rv"), recorder);
        // The failure is asserted without draining the looper, so it is reported synchronously.
        // Screen "rv" has only an incent mapping, so a plain interstitial on it is rejected.
        assertEquals(Arrays.asList("onFailure Ad Caching Failed"), recorder.results);
    }

    @Test
    public void oneConfigAtATime() {
        FacebookNetwork network = init(controller.get());
        Recorder<Double> first = new Recorder<>();
        Recorder<Double> second = new Recorder<>();
        network.cacheAd(home, first);
        network.cacheAd(other, second);
        loop();
        assertEquals(Arrays.asList("onSuccess 0.0"), first.results);
        assertEquals(Arrays.asList("onFailure Fetch Ad Failed. Wrong AdConfig."), second.results);
        // The refused config is never loaded, so it is not reported cached.
        assertFalse(network.isAdCached(other));
    }

    @Test
    public void timeoutSuppressesLateLoadAndReleasesConfig() {
        FacebookNetwork network = init(controller.get());
        Recorder<Double> late = new Recorder<>();
        network.cacheAd(home, late);
        // The timeout on "home" comes before the looper runs. It suppresses home's late result and
        // releases the held config, so "other" is accepted without "home" being shown.
        network.notifyCachingTimeout(home);
        Recorder<Double> next = new Recorder<>();
        network.cacheAd(other, next);
        loop();
        assertEquals(Collections.emptyList(), late.results);
        assertEquals(Arrays.asList("onSuccess 0.0"), next.results);
    }

    @Test
    public void destroyingTheActivityRemovesItsBanner() {
        FacebookNetwork network = init(controller.get());
        TellalinBannerView container = new TellalinBannerView(controller.get());
        network.loadBannerAd(new AdConfig(AdFormat.BANNER, false, "b"), new BannerUnit(container), new Recorder<AdCampaign>());
        loop();
        // After the looper runs, the banner view is the container's only child.
        assertEquals(1, container.getChildCount());
        // Driving the Activity to destroy must remove the banner from its container, with no
        // adapter call needed.
        controller.pause().stop().destroy();
        assertEquals(0, container.getChildCount());
    }
}

/*
 * Tests the RevMob adapter for full-screen and banner ads: supported configs, initialisation,
 * placement lookup through the screens mapping, the one-config rule, timeouts, and the events
 * reported while an ad is shown. A local helper initialises a new adapter against the shared
 * activity from info("RevMob", ...) key/value pairs, and each test checks recorded answers, or the
 * tail of AdManager's event list, after loop(). One banner test calls Rm.init with an empty app id
 * mid-test so that any later fresh banner load fails with a known message.
 */
package com.tellalin.thirdparty;

import static com.tellalin.thirdparty.AdapterFixtures.info;
import static com.tellalin.thirdparty.AdapterFixtures.loop;
import static com.tellalin.thirdparty.AdapterFixtures.supported;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rm.com.android.sdk.Rm;

@RunWith(RobolectricTestRunner.class)
public class RevMobNetworkTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Varargs alternate keys and values; every call creates a new adapter, so tests never share
     * its state.
     */
    private RevMobNetwork network(String... keyValues) {
        RevMobNetwork network = new RevMobNetwork();
        network.initNetwork(activity, info("RevMob", keyValues));
        return network;
    }

    @Test
    public void supportsAllButRewardedInterstitialAndBranding() {
        // The expected string names each accepted config, with "+r" marking the rewarded variant;
        // rewarded INTERSTITIAL and both BRANDING variants are absent.
        assertEquals("VIDEO VIDEO+r INTERSTITIAL BANNER BANNER+r", supported(new RevMobNetwork()));
    }

    @Test
    public void initNeedsActivityAndAppId() {
        RevMobNetwork network = new RevMobNetwork();
        // The application context and then a missing appId both leave the adapter uninitialised;
        // the third call on the same instance succeeds.
        network.initNetwork(activity.getApplication(), info("RevMob", "appId", "x"));
        network.initNetwork(activity, info("RevMob"));
        assertFalse(network.isInitialised());
        network.initNetwork(activity, info("RevMob", "appId", "x"));
        assertTrue(network.isInitialised());
    }

    @Test
    public void placementLookupUsesIncentForRewardedAndNonIncentOtherwise() {
        // "r" has only an incent entry, mapped to "rv"; "p" has only a non_incent entry with no
        // network_screen.
        RevMobNetwork network = network("appId", "x",
                "screens_mapping_data", "{\"r\":{\"incent\":1,\"network_screen\":\"rv\"},\"p\":{\"non_incent\":1}}");
        Recorder<Double> recorder = new Recorder<>();
        // The first three requests fail because each asks for the incentive type its screen lacks:
        // rewarded on "p", then non-rewarded twice on "r".
        network.cacheAd(new AdConfig(AdFormat.VIDEO, true, "p"), recorder);
        network.cacheAd(new AdConfig(AdFormat.VIDEO, false, "r"), recorder);
        network.cacheAd(new AdConfig(AdFormat.INTERSTITIAL, false, "r"), recorder);
        // The three later successes are each of a different kind (rewarded video, plain video,
        // interstitial), and none is refused while another is pending; "other", with no mapping
        // entry at all, is accepted.
        network.cacheAd(new AdConfig(AdFormat.VIDEO, true, "r"), recorder);
        network.cacheAd(new AdConfig(AdFormat.VIDEO, false, "p"), recorder);
        network.cacheAd(new AdConfig(AdFormat.INTERSTITIAL, false, "other"), recorder);
        loop();
        String invalid = "onFailure Fetch Ad Failed. Invalid AdConfig";
        assertEquals(asList(invalid, invalid, invalid, "onSuccess 0.0", "onSuccess 0.0", "onSuccess 0.0"),
                recorder.results);
    }

    @Test
    public void oneConfigAtATime() {
        RevMobNetwork network = network("appId", "x");
        Recorder<Double> recorder = new Recorder<>();
        network.cacheAd(new AdConfig(AdFormat.VIDEO, true, "a"), recorder);
        // Both are rewarded videos: b is refused at once while a is pending, so b's failure is
        // recorded before a's success although a was requested first.
        network.cacheAd(new AdConfig(AdFormat.VIDEO, true, "b"), recorder);
        loop();
        assertEquals(asList("onFailure Fetch Rewarded Video Failed. Wrong AdConfig.", "onSuccess 0.0"),
                recorder.results);
    }

    @Test
    public void timeoutSuppressesLateResult() {
        RevMobNetwork network = network("appId", "x");
        Recorder<Double> recorder = new Recorder<>();
        AdConfig config = new AdConfig(AdFormat.INTERSTITIAL, false, "late");
        network.cacheAd(config, recorder);
        // Timing out before loop() means the fetch's answer comes too late and is dropped, leaving
        // the recorder empty.
        network.notifyCachingTimeout(config);
        loop();
        assertEquals(Collections.emptyList(), recorder.results);
    }

    private BannerUnit unit() {
        // Each unit wraps a new TellalinBannerView, so separate loads never share a container.
        return new BannerUnit(new TellalinBannerView(activity));
    }

    @Test
    public void bannerWithNoAdFreesItsConfig() {
        // With an empty appId every load gets the SDK's empty-id failure; the second load, with a
        // different config, gets that same failure rather than being turned away, which shows a
        // failed load frees the banner slot.
        RevMobNetwork network = network("appId", "");
        Recorder<AdCampaign> recorder = new Recorder<>();
        network.loadBannerAd(new AdConfig(AdFormat.BANNER, false, "none-a"), unit(), recorder);
        loop();
        network.loadBannerAd(new AdConfig(AdFormat.BANNER, false, "none-b"), unit(), recorder);
        loop();
        String noAd = "onFailure Banner Load Failed ! Empty app id";
        assertEquals(asList(noAd, noAd), recorder.results);
    }

    @Test
    public void lateBannerAfterTimeoutIsNotTakenForTheNextLoad() {
        RevMobNetwork network = network("appId", "x");
        AdConfig late = new AdConfig(AdFormat.BANNER, false, "late-banner");
        network.loadBannerAd(late, unit(), new Recorder<AdCampaign>());
        // late times out before loop(), then the same config is loaded again into a fresh
        // container.
        network.notifyCachingTimeout(late);
        loop();
        TellalinBannerView container = new TellalinBannerView(activity);
        Recorder<AdCampaign> again = new Recorder<>();
        network.loadBannerAd(late, new BannerUnit(container), again);
        loop();
        // The reload succeeds with a null campaign and adds exactly one child view to its
        // container.
        assertEquals(asList("onSuccess null"), again.results);
        assertEquals(1, container.getChildCount());

        // Second half: destroy frees late, pending-a times out, and Rm.init with an empty id makes
        // any fresh fetch fail; pending-b must get that failure, so it did not take the banner
        // left from pending-a.
        network.destroyBannerAd(late);
        AdConfig first = new AdConfig(AdFormat.BANNER, false, "pending-a");
        network.loadBannerAd(first, unit(), new Recorder<AdCampaign>());
        network.notifyCachingTimeout(first);
        Rm.init(activity, "");
        Recorder<AdCampaign> next = new Recorder<>();
        network.loadBannerAd(new AdConfig(AdFormat.BANNER, false, "pending-b"), unit(), next);
        loop();
        assertEquals(asList("onFailure Banner Load Failed ! Empty app id"), next.results);
    }

    @Test
    public void showReportsEachEventOnceForTheShownConfig() {
        AdConfig[] configs = {new AdConfig(AdFormat.INTERSTITIAL, false, "shown-i"),
                new AdConfig(AdFormat.VIDEO, false, "shown-v"), new AdConfig(AdFormat.VIDEO, true, "shown-r")};
        // The first adapter's caching round runs before before is read, so any events it adds fall
        // outside the checked sublist.
        RevMobNetwork first = network("appId", "x");
        for (AdConfig config : configs) first.cacheAd(config, new Recorder<Double>());
        loop();
        List<String> events = AdManager.getInstance().getEvents();
        int before = events.size();
        RevMobNetwork second = network("appId", "x");
        // On a second adapter each config is cached, shown and run to completion before the next
        // one starts.
        for (AdConfig config : configs) {
            second.cacheAd(config, new Recorder<Double>());
            second.showAd(config, new Recorder<Void>());
            loop();
        }
        // Each config reports displayed, completed and closed once, in that order; only the
        // rewarded video adds adGratified with 0.0 between completed and closed, and no event is
        // repeated although the first adapter also cached these configs.
        assertEquals(asList("adDisplayed shown-i INTERSTITIAL RevMob", "adCompleted shown-i INTERSTITIAL RevMob",
                "adClosed shown-i INTERSTITIAL RevMob", "adDisplayed shown-v VIDEO RevMob",
                "adCompleted shown-v VIDEO RevMob", "adClosed shown-v VIDEO RevMob", "adDisplayed shown-r VIDEO RevMob",
                "adCompleted shown-r VIDEO RevMob", "adGratified shown-r VIDEO RevMob 0.0", "adClosed shown-r VIDEO RevMob"),
                events.subList(before, events.size()));
    }
}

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
import com.tellalin.sdk.adnetworks.AdFormat;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RevMobNetworkTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private RevMobNetwork network(String... keyValues) {
        RevMobNetwork network = new RevMobNetwork();
        network.initNetwork(activity, info("RevMob", keyValues));
        return network;
    }

    @Test
    public void supportsAllButRewardedInterstitialAndBranding() {
        assertEquals("VIDEO VIDEO+r INTERSTITIAL BANNER BANNER+r", supported(new RevMobNetwork()));
    }

    @Test
    public void initNeedsActivityAndAppId() {
        RevMobNetwork network = new RevMobNetwork();
        network.initNetwork(activity.getApplication(), info("RevMob", "appId", "x"));
        network.initNetwork(activity, info("RevMob"));
        assertFalse(network.isInitialised());
        network.initNetwork(activity, info("RevMob", "appId", "x"));
        assertTrue(network.isInitialised());
    }

    @Test
    public void placementLookupUsesIncentForRewardedAndNonIncentOtherwise() {
        RevMobNetwork network = network("appId", "x",
                "screens_mapping_data", "{\"r\":{\"incent\":1,\"network_screen\":\"rv\"},\"p\":{\"non_incent\":1}}");
        Recorder<Double> recorder = new Recorder<>();
        network.cacheAd(new AdConfig(AdFormat.VIDEO, true, "p"), recorder);
        network.cacheAd(new AdConfig(AdFormat.VIDEO, false, "r"), recorder);
        network.cacheAd(new AdConfig(AdFormat.INTERSTITIAL, false, "r"), recorder);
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
        network.notifyCachingTimeout(config);
        loop();
        assertEquals(Collections.emptyList(), recorder.results);
    }
}

/*
 * Robolectric tests check the Millennial adapter's support for plain interstitials and banners,
 * that it needs an Activity, and how screen mappings, the one-config rule and banner timeouts
 * behave. They also cover how several banner loads on the same or different containers are
 * answered and which banner size is picked for a given slot. The network helper initialises with
 * or without a screens_mapping_data value from an Activity. Tests drain the main looper with loop,
 * so synchronous failures are listed before posted successes.
 */
package com.tellalin.thirdparty;

import static com.tellalin.thirdparty.AdapterFixtures.info;
import static com.tellalin.thirdparty.AdapterFixtures.loop;
import static com.tellalin.thirdparty.AdapterFixtures.supported;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MillennialNetworkTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private MillennialNetwork network(String mapping) {
        MillennialNetwork network = new MillennialNetwork();
        // A null mapping leaves screens_mapping_data out of the custom data entirely, rather than
        // passing a null value.
        network.initNetwork(activity, mapping == null ? info("Millennial") : info("Millennial", "screens_mapping_data", mapping));
        return network;
    }

    @Test
    public void supportsPlainInterstitialAndBannerOnly() {
        assertEquals("INTERSTITIAL BANNER BANNER+r", supported(new MillennialNetwork()));
    }

    @Test
    public void initNeedsActivity() {
        MillennialNetwork network = new MillennialNetwork();
        // An Application context is refused, so the network stays uninitialised.
        network.initNetwork(activity.getApplication(), info("Millennial"));
        assertFalse(network.isInitialised());
    }

    @Test
    public void mappedScreenWithoutNonIncentFails() {
        MillennialNetwork network = network("{\"a\":{\"incent\":1}}");
        Recorder<Double> recorder = new Recorder<>();
        // Screen a is mapped only as incent, so a plain interstitial fails during cacheAd without
        // any loop.
        network.cacheAd(new AdConfig(AdFormat.INTERSTITIAL, false, "a"), recorder);
        assertEquals(asList("onFailure Ad Caching Failed"), recorder.results);
    }

    @Test
    public void oneConfigAtATime() {
        MillennialNetwork network = network(null);
        Recorder<Double> recorder = new Recorder<>();
        network.cacheAd(new AdConfig(AdFormat.INTERSTITIAL, false, "a"), recorder);
        // b is refused while a is held, so its failure is recorded before a's success arrives
        // through the looper.
        network.cacheAd(new AdConfig(AdFormat.INTERSTITIAL, false, "b"), recorder);
        loop();
        assertEquals(asList("onFailure Fetch Ad Failed. Wrong AdConfig.", "onSuccess 0.0"), recorder.results);
    }

    @Test
    public void bannerTimeoutSuppressesLateResult() {
        MillennialNetwork network = network(null);
        Recorder<AdCampaign> recorder = new Recorder<>();
        AdConfig config = new AdConfig(AdFormat.BANNER, false, "home");
        network.loadBannerAd(config, new BannerUnit(new TellalinBannerView(activity)), recorder);
        // The timeout comes before loop, so the banner's later result must reach no recorder.
        network.notifyCachingTimeout(config);
        loop();
        assertEquals(Collections.emptyList(), recorder.results);
    }

    @Test
    public void eachBannerLoadGetsOneAnswerOfItsOwn() {
        MillennialNetwork network = network(null);
        Recorder<AdCampaign> home = new Recorder<>();
        Recorder<AdCampaign> other = new Recorder<>();
        TellalinBannerView container = new TellalinBannerView(activity);
        AdConfig config = new AdConfig(AdFormat.BANNER, false, "home");
        network.loadBannerAd(config, new BannerUnit(container), home);
        // The second load for the same config and container fails at once with the already-showing
        // message, including its leading space. The first then succeeds after loop, and the
        // container ends with one child.
        network.loadBannerAd(config, new BannerUnit(container), home);
        // A different config in a separate container is answered independently with its own
        // success.
        network.loadBannerAd(new AdConfig(AdFormat.BANNER, false, "other"),
                new BannerUnit(new TellalinBannerView(activity)), other);
        loop();
        assertEquals(asList("onFailure  Banner Already showing", "onSuccess null"), home.results);
        assertEquals(asList("onSuccess null"), other.results);
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void bannerTakesTheLargestSizeThatFits() {
        MillennialNetwork network = network(null);
        StringBuilder sizes = new StringBuilder();
        // Each slot gets a new config and a new container on the same network. The child view's
        // layout width and height must equal the slot exactly: 728x90, 468x60, 320x100 and 320x50.
        for (int[] slot : new int[][] {{728, 90}, {468, 60}, {320, 100}, {320, 50}}) {
            AdConfig config = new AdConfig(AdFormat.BANNER, false, "sized");
            config.sWidth = slot[0];
            config.sHeight = slot[1];
            TellalinBannerView container = new TellalinBannerView(activity);
            network.loadBannerAd(config, new BannerUnit(container), new Recorder<AdCampaign>());
            loop();
            sizes.append(container.getChildAt(0).getLayoutParams().width).append('x')
                    .append(container.getChildAt(0).getLayoutParams().height).append(' ');
        }
        assertEquals("728x90 468x60 320x100 320x50 ", sizes.toString());
    }
}

/*
 * Runs the Millennial network through ThirdpartyHost for a plain interstitial and a banner, with
 * no data lines in the script. The interstitial expects displayed, completed and closed events.
 * The banner expects a successful load with a null payload and one view in the container.
 */
package com.tellalin.example;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MillennialExampleTest {

    /**
     * The script holds only the network line and the request, so the network is exercised without
     * any data entries.
     */
    private static List<String> run(String request) throws Exception {
        return new ThirdpartyHost(Robolectric.buildActivity(Activity.class).setup().get()).run(asList(
                "network com.tellalin.thirdparty.MillennialNetwork", request));
    }

    @Test
    public void interstitial() throws Exception {
        // The interstitial on screen menu is expected to cache with 0.0 and report completed
        // before closed.
        assertEquals(asList("initNetwork MillennialNetwork isInitialised=true",
                "request INTERSTITIAL 'menu' supportsAdConfig=true", "cacheAd onSuccess 0.0",
                "isAdCached=true getAdVC=0.0", "event adDisplayed menu INTERSTITIAL MillennialNetwork",
                "event adCompleted menu INTERSTITIAL MillennialNetwork",
                "event adClosed menu INTERSTITIAL MillennialNetwork"), run("request INTERSTITIAL plain menu"));
    }

    @Test
    public void banner() throws Exception {
        // The banner transcript expects one view in the container both after loading and on the
        // destroyBannerAd line.
        assertEquals(asList("initNetwork MillennialNetwork isInitialised=true",
                "request BANNER 'home' supportsAdConfig=true", "loadBannerAd onSuccess null",
                "banner views in container=1", "destroyBannerAd views in container=1"),
                run("request BANNER plain home"));
    }
}

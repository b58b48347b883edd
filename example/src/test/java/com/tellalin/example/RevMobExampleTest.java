/*
 * Runs the RevMob network through ThirdpartyHost for rewarded and plain video, an interstitial and
 * a banner, all with a single appId data line. Each test compares the full list of output lines,
 * so it fixes the events, their order, and the 0.0 values seen here, since no amount is given.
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
public class RevMobExampleTest {

    /**
     * The script holds just the network, appId and request lines, so every case runs without an
     * amount entry.
     */
    private static List<String> run(String request) throws Exception {
        return new ThirdpartyHost(Robolectric.buildActivity(Activity.class).setup().get()).run(asList(
                "network com.tellalin.thirdparty.RevMobNetwork", "data appId=a1", request));
    }

    @Test
    public void rewardedVideo() throws Exception {
        // With no amount data, getAdVC reads 0.0 and adGratified also carries 0.0, after
        // adCompleted and before adClosed.
        assertEquals(asList("initNetwork RevMobNetwork isInitialised=true",
                "request VIDEO rewarded 'end' supportsAdConfig=true", "cacheAd onSuccess 0.0",
                "isAdCached=true getAdVC=0.0", "event adDisplayed end VIDEO RevMobNetwork",
                "event adCompleted end VIDEO RevMobNetwork", "event adGratified end VIDEO RevMobNetwork 0.0",
                "event adClosed end VIDEO RevMobNetwork"), run("request VIDEO rewarded end"));
    }

    @Test
    public void plainVideo() throws Exception {
        // The plain video on screen pause has the same events as the rewarded one, minus
        // adGratified.
        assertEquals(asList("initNetwork RevMobNetwork isInitialised=true",
                "request VIDEO 'pause' supportsAdConfig=true", "cacheAd onSuccess 0.0",
                "isAdCached=true getAdVC=0.0", "event adDisplayed pause VIDEO RevMobNetwork",
                "event adCompleted pause VIDEO RevMobNetwork", "event adClosed pause VIDEO RevMobNetwork"),
                run("request VIDEO plain pause"));
    }

    @Test
    public void interstitial() throws Exception {
        // The interstitial on menu expects displayed, completed and closed in that order.
        assertEquals(asList("initNetwork RevMobNetwork isInitialised=true",
                "request INTERSTITIAL 'menu' supportsAdConfig=true", "cacheAd onSuccess 0.0",
                "isAdCached=true getAdVC=0.0", "event adDisplayed menu INTERSTITIAL RevMobNetwork",
                "event adCompleted menu INTERSTITIAL RevMobNetwork", "event adClosed menu INTERSTITIAL RevMobNetwork"),
                run("request INTERSTITIAL plain menu"));
    }

    @Test
    public void banner() throws Exception {
        // The banner transcript expects a null success payload and one view in the container, both
        // after loading and on the destroyBannerAd line.
        assertEquals(asList("initNetwork RevMobNetwork isInitialised=true",
                "request BANNER 'home' supportsAdConfig=true", "loadBannerAd onSuccess null",
                "banner views in container=1", "destroyBannerAd views in container=1"),
                run("request BANNER plain home"));
    }
}

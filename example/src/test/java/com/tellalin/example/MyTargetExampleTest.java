/*
 * Runs the MyTarget network through ThirdpartyHost with an amount and a screen mapping, covering a
 * rewarded video, a plain interstitial and a banner. Each test compares the full output list, so
 * the event order and the values reported at caching, lookup and gratification are all pinned
 * down.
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
public class MyTargetExampleTest {

    /**
     * The mapping gives screen "home" a non_incent flag and network_screen "7"; the video and
     * interstitial tests request screens 6 and 8, which are not in it.
     */
    private static List<String> run(String request) throws Exception {
        return new ThirdpartyHost(Robolectric.buildActivity(Activity.class).setup().get()).run(asList(
                "network com.tellalin.thirdparty.MyTargetNetwork", "data amount=5",
                "data screens_mapping_data={\"home\":{\"non_incent\":1,\"network_screen\":\"7\"}}", request));
    }

    @Test
    public void rewardedVideo() throws Exception {
        // Unlike the other networks, the value appears at cacheAd as 5.0 while getAdVC reads 0.0,
        // and adGratified carries 5.0 after adCompleted.
        assertEquals(asList("initNetwork MyTargetNetwork isInitialised=true",
                "request VIDEO rewarded '6' supportsAdConfig=true", "cacheAd onSuccess 5.0",
                "isAdCached=true getAdVC=0.0", "event adDisplayed 6 VIDEO MyTargetNetwork",
                "event adCompleted 6 VIDEO MyTargetNetwork", "event adGratified 6 VIDEO MyTargetNetwork 5.0",
                "event adClosed 6 VIDEO MyTargetNetwork"), run("request VIDEO rewarded 6"));
    }

    @Test
    public void interstitial() throws Exception {
        // The plain interstitial on screen 8 reports 0.0 throughout and ends with completed then
        // closed.
        assertEquals(asList("initNetwork MyTargetNetwork isInitialised=true",
                "request INTERSTITIAL '8' supportsAdConfig=true", "cacheAd onSuccess 0.0",
                "isAdCached=true getAdVC=0.0", "event adDisplayed 8 INTERSTITIAL MyTargetNetwork",
                "event adCompleted 8 INTERSTITIAL MyTargetNetwork", "event adClosed 8 INTERSTITIAL MyTargetNetwork"),
                run("request INTERSTITIAL plain 8"));
    }

    @Test
    public void banner() throws Exception {
        // The banner on home expects a null success payload and one view in the container, both
        // after loading and on the destroy line.
        assertEquals(asList("initNetwork MyTargetNetwork isInitialised=true",
                "request BANNER 'home' supportsAdConfig=true", "loadBannerAd onSuccess null",
                "banner views in container=1", "destroyBannerAd views in container=1"),
                run("request BANNER plain home"));
    }
}

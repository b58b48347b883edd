/*
 * Runs ThirdpartyHost against FyberNetwork, one request per test, and compares the returned line
 * lists. Video, interstitial and banner are all supported.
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
public class FyberExampleTest {

    /**
     * Static, since it uses no test state. An app key, a security token and amount 10 are passed
     * as data.
     */
    private static List<String> run(String request) throws Exception {
        return new ThirdpartyHost(Robolectric.buildActivity(Activity.class).setup().get()).run(asList(
                "network com.tellalin.thirdparty.FyberNetwork", "data appKey=1", "data security_token=t",
                "data amount=10", request));
    }

    @Test
    public void rewardedVideoThroughFyberActivity() throws Exception {
        // getAdVC reports 10.0, yet the show yields only adCompleted and adClosed, with no
        // adDisplayed or adGratified line.
        assertEquals(asList("initNetwork FyberNetwork isInitialised=true",
                "request VIDEO rewarded 'end' supportsAdConfig=true", "cacheAd onSuccess 0.0",
                "isAdCached=true getAdVC=10.0", "event adCompleted end VIDEO FyberNetwork",
                "event adClosed end VIDEO FyberNetwork"), run("request VIDEO rewarded end"));
    }

    @Test
    public void interstitial() throws Exception {
        // The plain interstitial likewise yields only adCompleted and adClosed after caching with
        // 0.0.
        assertEquals(asList("initNetwork FyberNetwork isInitialised=true",
                "request INTERSTITIAL 'menu' supportsAdConfig=true", "cacheAd onSuccess 0.0",
                "isAdCached=true getAdVC=0.0", "event adCompleted menu INTERSTITIAL FyberNetwork",
                "event adClosed menu INTERSTITIAL FyberNetwork"), run("request INTERSTITIAL plain menu"));
    }

    @Test
    public void banner() throws Exception {
        // The banner's view stays in the container after destroyBannerAd, so the count remains 1.
        assertEquals(asList("initNetwork FyberNetwork isInitialised=true",
                "request BANNER 'home' supportsAdConfig=true", "loadBannerAd onSuccess null",
                "banner views in container=1", "destroyBannerAd views in container=1"),
                run("request BANNER plain home"));
    }
}

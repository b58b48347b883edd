/*
 * Runs ThirdpartyHost against AerServNetwork, one request per test, with the transcript joined by
 * newlines. Rewarded and plain interstitials are cached and shown; a banner is loaded and
 * destroyed.
 */
package com.tellalin.example;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The AerServ jobs, run through the host as the SDK joins the adapter. */
@RunWith(RobolectricTestRunner.class)
public class AerServExampleTest {

    private String run(String request) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Newline joining keeps each expected line on its own line, so a mismatch is easy to spot
        // in the comparison.
        return String.join("\n", new ThirdpartyHost(activity).run(Arrays.asList(
                "network com.tellalin.thirdparty.AerServNetwork", "data appId=1", "data amount=10", request)));
    }

    @Test
    public void rewardedInterstitialCacheAndShow() throws Exception {
        // Unlike AdMob or AdColony, caching passes 10.0 to onSuccess, matching getAdVC and the
        // adGratified amount.
        assertEquals("initNetwork AerServNetwork isInitialised=true\n"
                + "request INTERSTITIAL rewarded 'reward' supportsAdConfig=true\n"
                + "cacheAd onSuccess 10.0\n"
                + "isAdCached=true getAdVC=10.0\n"
                + "event adDisplayed reward INTERSTITIAL AerServNetwork\n"
                + "event adGratified reward INTERSTITIAL AerServNetwork 10.0\n"
                + "event adCompleted reward INTERSTITIAL AerServNetwork\n"
                + "event adClosed reward INTERSTITIAL AerServNetwork", run("request INTERSTITIAL rewarded reward"));
    }

    @Test
    public void interstitialCacheAndShow() throws Exception {
        // A plain interstitial gets 0.0 from both cacheAd and getAdVC, and no adGratified event.
        assertEquals("initNetwork AerServNetwork isInitialised=true\n"
                + "request INTERSTITIAL 'home' supportsAdConfig=true\n"
                + "cacheAd onSuccess 0.0\n"
                + "isAdCached=true getAdVC=0.0\n"
                + "event adDisplayed home INTERSTITIAL AerServNetwork\n"
                + "event adCompleted home INTERSTITIAL AerServNetwork\n"
                + "event adClosed home INTERSTITIAL AerServNetwork", run("request INTERSTITIAL plain home"));
    }

    @Test
    public void bannerLoadAndDestroy() throws Exception {
        // Destroying the banner removes its view, so the count drops from 1 to 0.
        assertEquals("initNetwork AerServNetwork isInitialised=true\n"
                + "request BANNER 'footer' supportsAdConfig=true\n"
                + "loadBannerAd onSuccess null\n"
                + "banner views in container=1\n"
                + "destroyBannerAd views in container=0", run("request BANNER plain footer"));
    }
}

/*
 * Runs ThirdpartyHost against CustomAdMobNetwork, one request per test, and compares the
 * '|'-joined transcript. The expected lines match the AdMob tests apart from the network name.
 */
package com.tellalin.example;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomAdMobExampleTest {

    private String run(String request) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The only data entry is extra_param. Its value, split at the first '=', is the JSON text
        // {"amount":10}, which yields the rewarded VC of 10.0.
        return String.join("|", new ThirdpartyHost(activity).run(Arrays.asList(
                "network com.tellalin.thirdparty.CustomAdMobNetwork", "data extra_param={\"amount\":10}", request)));
    }

    @Test
    public void rewardedVideoIsCachedAndShown() throws Exception {
        // Caching passes 0.0 to onSuccess while getAdVC reports 10.0, followed by displayed,
        // gratified, completed and closed events.
        assertEquals("initNetwork CustomAdMobNetwork isInitialised=true|request VIDEO rewarded 'S' supportsAdConfig=true"
                + "|cacheAd onSuccess 0.0|isAdCached=true getAdVC=10.0|event adDisplayed S VIDEO CustomAdMobNetwork"
                + "|event adGratified S VIDEO CustomAdMobNetwork 10.0|event adCompleted S VIDEO CustomAdMobNetwork"
                + "|event adClosed S VIDEO CustomAdMobNetwork", run("request VIDEO rewarded S"));
    }

    @Test
    public void interstitialIsCachedAndShown() throws Exception {
        // A plain interstitial reports VC 0.0 and raises no adGratified event.
        assertEquals("initNetwork CustomAdMobNetwork isInitialised=true|request INTERSTITIAL 'S' supportsAdConfig=true"
                + "|cacheAd onSuccess 0.0|isAdCached=true getAdVC=0.0|event adDisplayed S INTERSTITIAL CustomAdMobNetwork"
                + "|event adCompleted S INTERSTITIAL CustomAdMobNetwork|event adClosed S INTERSTITIAL CustomAdMobNetwork",
                run("request INTERSTITIAL plain S"));
    }

    @Test
    public void bannerIsLoadedIntoTheContainerAndDestroyed() throws Exception {
        // The banner's view stays in the container after destroyBannerAd, so the count remains 1.
        assertEquals("initNetwork CustomAdMobNetwork isInitialised=true|request BANNER 'S' supportsAdConfig=true"
                + "|loadBannerAd onSuccess null|banner views in container=1|destroyBannerAd views in container=1",
                run("request BANNER plain S"));
    }
}

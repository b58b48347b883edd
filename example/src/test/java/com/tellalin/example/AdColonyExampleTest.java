/*
 * Runs ThirdpartyHost against AdColonyNetwork, one request per test, and compares the whole
 * transcript joined with '|' to the expected line sequence.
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
public class AdColonyExampleTest {

    /**
     * Each test gets a fresh set-up activity. The data lines give an app id, the zone id S (the
     * same S the requests use as their screen) and amount 10.
     */
    private String run(String request) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return String.join("|", new ThirdpartyHost(activity).run(Arrays.asList(
                "network com.tellalin.thirdparty.AdColonyNetwork", "data appId=app", "data allZoneIds=S", "data amount=10", request)));
    }

    @Test
    public void rewardedVideoIsCachedAndShown() throws Exception {
        // The rewarded video passes 0.0 to cacheAd's onSuccess but reports 10.0 from getAdVC.
        // adGratified carries that 10.0 between adDisplayed and adCompleted.
        assertEquals("initNetwork AdColonyNetwork isInitialised=true|request VIDEO rewarded 'S' supportsAdConfig=true"
                + "|cacheAd onSuccess 0.0|isAdCached=true getAdVC=10.0|event adDisplayed S VIDEO AdColonyNetwork"
                + "|event adGratified S VIDEO AdColonyNetwork 10.0|event adCompleted S VIDEO AdColonyNetwork"
                + "|event adClosed S VIDEO AdColonyNetwork", run("request VIDEO rewarded S"));
    }

    @Test
    public void interstitialIsCachedAndShown() throws Exception {
        // A plain interstitial has VC 0.0 and raises no adGratified event.
        assertEquals("initNetwork AdColonyNetwork isInitialised=true|request INTERSTITIAL 'S' supportsAdConfig=true"
                + "|cacheAd onSuccess 0.0|isAdCached=true getAdVC=0.0|event adDisplayed S INTERSTITIAL AdColonyNetwork"
                + "|event adCompleted S INTERSTITIAL AdColonyNetwork|event adClosed S INTERSTITIAL AdColonyNetwork",
                run("request INTERSTITIAL plain S"));
    }

    @Test
    public void bannerIsRefused() throws Exception {
        // The banner stops after the support check, so no load or destroy lines follow.
        assertEquals("initNetwork AdColonyNetwork isInitialised=true|request BANNER 'S' supportsAdConfig=false",
                run("request BANNER plain S"));
    }
}

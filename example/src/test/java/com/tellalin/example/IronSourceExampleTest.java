/*
 * Checks the IronSource network end to end through ThirdpartyHost in a Robolectric activity,
 * comparing every output line for a rewarded video and a plain interstitial. The script passes
 * appKey and amount as data before the request line.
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
public class IronSourceExampleTest {

    /**
     * A new activity and host per call keep the two tests from sharing a host. The network is
     * named by its fully qualified class.
     */
    private List<String> run(String request) throws Exception {
        return new ThirdpartyHost(Robolectric.buildActivity(Activity.class).setup().get()).run(asList(
                "network com.tellalin.thirdparty.IronSourceNetwork", "data appKey=k", "data amount=5", request));
    }

    @Test
    public void rewardedVideo() throws Exception {
        // The rewarded run expects getAdVC 5.0, from amount=5, then adGratified with 10.0 before
        // adCompleted and adClosed.
        assertEquals(asList("initNetwork IronSourceNetwork isInitialised=true",
                "request VIDEO rewarded 'home' supportsAdConfig=true", "cacheAd onSuccess 0.0",
                "isAdCached=true getAdVC=5.0", "event adDisplayed home VIDEO IronSourceNetwork",
                "event adGratified home VIDEO IronSourceNetwork 10.0", "event adCompleted home VIDEO IronSourceNetwork",
                "event adClosed home VIDEO IronSourceNetwork"), run("request VIDEO rewarded home"));
    }

    @Test
    public void interstitial() throws Exception {
        // The plain interstitial still reports adCompleted before adClosed, and its value is 0.0.
        assertEquals(asList("initNetwork IronSourceNetwork isInitialised=true",
                "request INTERSTITIAL 'home' supportsAdConfig=true", "cacheAd onSuccess 0.0",
                "isAdCached=true getAdVC=0.0", "event adDisplayed home INTERSTITIAL IronSourceNetwork",
                "event adCompleted home INTERSTITIAL IronSourceNetwork",
                "event adClosed home INTERSTITIAL IronSourceNetwork"), run("request INTERSTITIAL plain home"));
    }
}

/*
 * Runs ThirdpartyHost against ChartboostNetwork, one request per test, and compares the returned
 * line lists with the expected ones.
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
public class ChartboostExampleTest {

    private List<String> run(String request) throws Exception {
        // The reward value comes from a data key named vc rather than amount, together with an app
        // id and app signature.
        return new ThirdpartyHost(Robolectric.buildActivity(Activity.class).setup().get()).run(asList(
                "network com.tellalin.thirdparty.ChartboostNetwork", "data appId=a", "data appSignature=s",
                "data vc=5", request));
    }

    @Test
    public void rewardedVideo() throws Exception {
        // Caching passes 0.0 to onSuccess while getAdVC reports 5.0. Unlike the other adapters,
        // adGratified comes after adCompleted.
        assertEquals(asList("initNetwork ChartboostNetwork isInitialised=true",
                "request VIDEO rewarded 'home' supportsAdConfig=true", "cacheAd onSuccess 0.0",
                "isAdCached=true getAdVC=5.0", "event adDisplayed home VIDEO ChartboostNetwork",
                "event adCompleted home VIDEO ChartboostNetwork", "event adGratified home VIDEO ChartboostNetwork 5.0",
                "event adClosed home VIDEO ChartboostNetwork"), run("request VIDEO rewarded home"));
    }

    @Test
    public void interstitial() throws Exception {
        // A plain interstitial reports VC 0.0 and raises no adGratified event.
        assertEquals(asList("initNetwork ChartboostNetwork isInitialised=true",
                "request INTERSTITIAL 'home' supportsAdConfig=true", "cacheAd onSuccess 0.0",
                "isAdCached=true getAdVC=0.0", "event adDisplayed home INTERSTITIAL ChartboostNetwork",
                "event adCompleted home INTERSTITIAL ChartboostNetwork",
                "event adClosed home INTERSTITIAL ChartboostNetwork"), run("request INTERSTITIAL plain home"));
    }
}

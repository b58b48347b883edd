/*
 * Runs ThirdpartyHost against AppLovinNetwork and compares the returned line list itself, element
 * by element, with the expected list.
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
public class AppLovinExampleTest {

    private List<String> run(String request) throws Exception {
        // amount=5 is the only data line. It sets the rewarded value seen in the cache callback,
        // getAdVC and adGratified.
        return new ThirdpartyHost(Robolectric.buildActivity(Activity.class).setup().get())
                .run(asList("network com.tellalin.thirdparty.AppLovinNetwork", "data amount=5", request));
    }

    @Test
    public void rewardedVideoCacheAndShow() throws Exception {
        // Here 5.0 appears in onSuccess, getAdVC and adGratified alike, with events in displayed,
        // gratified, completed, closed order.
        assertEquals(asList("initNetwork AppLovinNetwork isInitialised=true",
                "request VIDEO rewarded 'end' supportsAdConfig=true",
                "cacheAd onSuccess 5.0", "isAdCached=true getAdVC=5.0",
                "event adDisplayed end VIDEO AppLovinNetwork",
                "event adGratified end VIDEO AppLovinNetwork 5.0",
                "event adCompleted end VIDEO AppLovinNetwork",
                "event adClosed end VIDEO AppLovinNetwork"), run("request VIDEO rewarded end"));
    }

    @Test
    public void interstitialCacheAndShow() throws Exception {
        // A plain interstitial reports 0.0 everywhere and raises no adGratified event.
        assertEquals(asList("initNetwork AppLovinNetwork isInitialised=true",
                "request INTERSTITIAL 'home' supportsAdConfig=true",
                "cacheAd onSuccess 0.0", "isAdCached=true getAdVC=0.0",
                "event adDisplayed home INTERSTITIAL AppLovinNetwork",
                "event adCompleted home INTERSTITIAL AppLovinNetwork",
                "event adClosed home INTERSTITIAL AppLovinNetwork"), run("request INTERSTITIAL plain home"));
    }
}

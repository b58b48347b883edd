/*
 * Runs the StartApp network through ThirdpartyHost with one appId data line for an interstitial, a
 * rewarded video and a plain video. The full output list is compared in each test, so event order
 * and the values at caching and lookup are both checked.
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
public class StartAppExampleTest {

    /**
     * A fresh activity and host per call; appId is the only data entry, so no amount is set.
     */
    private List<String> run(String request) throws Exception {
        return new ThirdpartyHost(Robolectric.buildActivity(Activity.class).setup().get())
                .run(asList("network com.tellalin.thirdparty.StartAppNetwork", "data appId=200", request));
    }

    @Test
    public void interstitialCacheAndShow() throws Exception {
        // The interstitial on home caches with 0.0 and reports displayed, completed and closed.
        assertEquals(asList("initNetwork StartAppNetwork isInitialised=true",
                "request INTERSTITIAL 'home' supportsAdConfig=true",
                "cacheAd onSuccess 0.0", "isAdCached=true getAdVC=0.0",
                "event adDisplayed home INTERSTITIAL StartAppNetwork",
                "event adCompleted home INTERSTITIAL StartAppNetwork",
                "event adClosed home INTERSTITIAL StartAppNetwork"), run("request INTERSTITIAL plain home"));
    }

    @Test
    public void rewardedVideoCacheAndShow() throws Exception {
        // The rewarded video reads 0.0 at getAdVC and gratifies with 0.0, after adCompleted and
        // before adClosed.
        assertEquals(asList("initNetwork StartAppNetwork isInitialised=true",
                "request VIDEO rewarded 'end' supportsAdConfig=true",
                "cacheAd onSuccess 0.0", "isAdCached=true getAdVC=0.0",
                "event adDisplayed end VIDEO StartAppNetwork",
                "event adCompleted end VIDEO StartAppNetwork",
                "event adGratified end VIDEO StartAppNetwork 0.0",
                "event adClosed end VIDEO StartAppNetwork"), run("request VIDEO rewarded end"));
    }

    @Test
    public void plainVideoCacheAndShow() throws Exception {
        // Without the rewarded word the same flow runs on screen start with no adGratified line.
        assertEquals(asList("initNetwork StartAppNetwork isInitialised=true",
                "request VIDEO 'start' supportsAdConfig=true",
                "cacheAd onSuccess 0.0", "isAdCached=true getAdVC=0.0",
                "event adDisplayed start VIDEO StartAppNetwork",
                "event adCompleted start VIDEO StartAppNetwork",
                "event adClosed start VIDEO StartAppNetwork"), run("request VIDEO plain start"));
    }
}

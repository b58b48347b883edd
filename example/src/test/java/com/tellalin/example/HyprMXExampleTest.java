/*
 * Drives the HyprMX network through ThirdpartyHost inside a Robolectric activity and compares the
 * whole list of output lines for a rewarded and a plain video request. Both tests feed the same
 * script: the network class name, apiToken and amount as data lines, then one request line. The
 * expected lists fix the order of init, caching, value lookup and ad events.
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
public class HyprMXExampleTest {

    /**
     * Each call builds its own activity and host, and the request line always comes last, after
     * the network and data lines.
     */
    private List<String> run(String request) throws Exception {
        return new ThirdpartyHost(Robolectric.buildActivity(Activity.class).setup().get()).run(asList(
                "network com.tellalin.thirdparty.HyprMXNetwork", "data apiToken=t", "data amount=5", request));
    }

    @Test
    public void rewardedVideo() throws Exception {
        // getAdVC is expected to report 5.0, matching amount=5, while adGratified carries 10.0 and
        // arrives before adCompleted.
        assertEquals(asList("initNetwork HyprMXNetwork isInitialised=true",
                "request VIDEO rewarded 'home' supportsAdConfig=true", "cacheAd onSuccess 0.0",
                "isAdCached=true getAdVC=5.0", "event adDisplayed home VIDEO HyprMXNetwork",
                "event adGratified home VIDEO HyprMXNetwork 10.0", "event adCompleted home VIDEO HyprMXNetwork",
                "event adClosed home VIDEO HyprMXNetwork"), run("request VIDEO rewarded home"));
    }

    @Test
    public void plainVideo() throws Exception {
        // Without the rewarded word the value reads 0.0 and no adGratified line is expected.
        assertEquals(asList("initNetwork HyprMXNetwork isInitialised=true",
                "request VIDEO 'home' supportsAdConfig=true", "cacheAd onSuccess 0.0",
                "isAdCached=true getAdVC=0.0", "event adDisplayed home VIDEO HyprMXNetwork",
                "event adCompleted home VIDEO HyprMXNetwork", "event adClosed home VIDEO HyprMXNetwork"),
                run("request VIDEO plain home"));
    }
}

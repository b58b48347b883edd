/*
 * Runs the Leadbolt network through ThirdpartyHost for a plain interstitial and a plain video and
 * compares the output as one newline-joined string. The script gives only an ApiKey data line
 * before the request.
 */
package com.tellalin.example;

import static org.junit.Assert.*;

import android.app.Activity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeadboltExampleTest {

    /**
     * Joining the lines lets a single string comparison show the whole expected transcript,
     * including its order.
     */
    private String run(String request) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return String.join("\n", new ThirdpartyHost(activity).run(Arrays.asList(
                "network com.tellalin.thirdparty.LeadboltNetwork", "data ApiKey=key", request)));
    }

    @Test
    public void interstitialCacheAndShow() throws Exception {
        // The expected events stop at adCompleted, with no adClosed line, and the value stays 0.0.
        assertEquals("initNetwork LeadboltNetwork isInitialised=true\n"
                + "request INTERSTITIAL 'end' supportsAdConfig=true\ncacheAd onSuccess 0.0\nisAdCached=true getAdVC=0.0\n"
                + "event adDisplayed end INTERSTITIAL LeadboltNetwork\nevent adCompleted end INTERSTITIAL LeadboltNetwork",
                run("request INTERSTITIAL plain end"));
    }

    @Test
    public void videoCacheAndShow() throws Exception {
        // The video run mirrors the interstitial one on screen "start" and also ends at
        // adCompleted.
        assertEquals("initNetwork LeadboltNetwork isInitialised=true\n"
                + "request VIDEO 'start' supportsAdConfig=true\ncacheAd onSuccess 0.0\nisAdCached=true getAdVC=0.0\n"
                + "event adDisplayed start VIDEO LeadboltNetwork\nevent adCompleted start VIDEO LeadboltNetwork",
                run("request VIDEO plain start"));
    }
}

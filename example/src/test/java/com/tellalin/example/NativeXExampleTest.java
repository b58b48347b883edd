/*
 * Checks the NativeX network through ThirdpartyHost for a rewarded video and a plain interstitial,
 * joining the output into one string for each comparison. The script sets appId and amount before
 * the request.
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
public class NativeXExampleTest {

    /**
     * Every call starts from a new activity; the network name, the two data lines and the request
     * are run in that order.
     */
    private String run(String request) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return String.join("\n", new ThirdpartyHost(activity).run(Arrays.asList(
                "network com.tellalin.thirdparty.NativeXNetwork", "data appId=app", "data amount=5", request)));
    }

    @Test
    public void rewardedVideoCacheAndShow() throws Exception {
        // getAdVC reports 5.0, matching amount=5, and adGratified with 10.0 comes before
        // adCompleted and adClosed.
        assertEquals("initNetwork NativeXNetwork isInitialised=true\n"
                + "request VIDEO rewarded 'home' supportsAdConfig=true\ncacheAd onSuccess 0.0\nisAdCached=true getAdVC=5.0\n"
                + "event adDisplayed home VIDEO NativeXNetwork\nevent adGratified home VIDEO NativeXNetwork 10.0\n"
                + "event adCompleted home VIDEO NativeXNetwork\nevent adClosed home VIDEO NativeXNetwork",
                run("request VIDEO rewarded home"));
    }

    @Test
    public void interstitialCacheAndShow() throws Exception {
        // The interstitial on screen end reports 0.0 and the three events displayed, completed and
        // closed.
        assertEquals("initNetwork NativeXNetwork isInitialised=true\n"
                + "request INTERSTITIAL 'end' supportsAdConfig=true\ncacheAd onSuccess 0.0\nisAdCached=true getAdVC=0.0\n"
                + "event adDisplayed end INTERSTITIAL NativeXNetwork\n"
                + "event adCompleted end INTERSTITIAL NativeXNetwork\nevent adClosed end INTERSTITIAL NativeXNetwork",
                run("request INTERSTITIAL plain end"));
    }
}

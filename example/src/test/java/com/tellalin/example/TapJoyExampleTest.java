/*
 * Checks the TapJoy network through ThirdpartyHost for a rewarded and a plain video, comparing
 * each run as one newline-joined string. The script sets a user id before the data lines.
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
public class TapJoyExampleTest {

    /**
     * The userId u1 line comes between the network line and the data lines; sdkKey and
     * rewardAmount=7 follow it.
     */
    private String run(String request) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return String.join("\n", new ThirdpartyHost(activity).run(Arrays.asList(
                "network com.tellalin.thirdparty.TapJoyNetwork", "userId u1", "data sdkKey=key", "data rewardAmount=7", request)));
    }

    @Test
    public void rewardedVideoCacheAndShow() throws Exception {
        // getAdVC is expected to read 7.0, matching rewardAmount=7, while adGratified carries 10.0
        // after adCompleted.
        assertEquals("initNetwork TapJoyNetwork isInitialised=true\n"
                + "request VIDEO rewarded 'home' supportsAdConfig=true\ncacheAd onSuccess 0.0\nisAdCached=true getAdVC=7.0\n"
                + "event adDisplayed home VIDEO TapJoyNetwork\nevent adCompleted home VIDEO TapJoyNetwork\n"
                + "event adGratified home VIDEO TapJoyNetwork 10.0\nevent adClosed home VIDEO TapJoyNetwork",
                run("request VIDEO rewarded home"));
    }

    @Test
    public void videoCacheAndShow() throws Exception {
        // The plain video on screen end reports 0.0 and no adGratified line.
        assertEquals("initNetwork TapJoyNetwork isInitialised=true\n"
                + "request VIDEO 'end' supportsAdConfig=true\ncacheAd onSuccess 0.0\nisAdCached=true getAdVC=0.0\n"
                + "event adDisplayed end VIDEO TapJoyNetwork\nevent adCompleted end VIDEO TapJoyNetwork\n"
                + "event adClosed end VIDEO TapJoyNetwork",
                run("request VIDEO plain end"));
    }
}

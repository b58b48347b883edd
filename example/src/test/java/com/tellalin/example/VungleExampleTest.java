/*
 * Robolectric tests that feed ThirdpartyHost a three-line script (the VungleNetwork class, an
 * appId and one ad request) and compare the newline-joined lines it returns with a fixed trace. In
 * the expected traces, a rewarded request ends with adCompleted then adGratified. A plain request
 * for the placement 'skippable' gives adSkipped instead, with no adCompleted and no reward.
 */
package com.tellalin.example;

import static org.junit.Assert.*;

import android.app.Activity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VungleExampleTest {

    /** Runs one request, then destroys the activity, which takes the adapter's listener off the SDK. */
    private String run(String request) throws Exception {
        // setup() takes the activity through create, start and resume, so the host is given a
        // live, visible Activity before any command runs.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        String output = String.join("\n", new ThirdpartyHost(controller.get()).run(Arrays.asList(
                "network com.tellalin.thirdparty.VungleNetwork", "data appId=app", request)));
        controller.destroy();
        return output;
    }

    @Test
    public void rewardedVideoCacheAndShow() throws Exception {
        // assertEquals compares the whole trace as one string, so any added, missing or reordered
        // event line fails the test.
        assertEquals("initNetwork VungleNetwork isInitialised=true\n"
                + "request VIDEO rewarded 'home' supportsAdConfig=true\ncacheAd onSuccess 0.0\nisAdCached=true getAdVC=0.0\n"
                + "event adDisplayed home VIDEO VungleNetwork\nevent adCompleted home VIDEO VungleNetwork\n"
                + "event adGratified home VIDEO VungleNetwork 0.0\nevent adClosed home VIDEO VungleNetwork",
                run("request VIDEO rewarded home"));
    }

    @Test
    public void videoEndedEarlyReportsSkipped() throws Exception {
        assertEquals("initNetwork VungleNetwork isInitialised=true\n"
                + "request VIDEO 'skippable' supportsAdConfig=true\ncacheAd onSuccess 0.0\nisAdCached=true getAdVC=0.0\n"
                + "event adDisplayed skippable VIDEO VungleNetwork\nevent adSkipped skippable VIDEO VungleNetwork\n"
                + "event adClosed skippable VIDEO VungleNetwork",
                run("request VIDEO plain skippable"));
    }
}

/*
 * Runs the Unity Ads network through ThirdpartyHost for a rewarded video and a plain one that ends
 * in a skip, comparing each run as one newline-joined string. Before each test, a private static
 * flag on UnityAds is cleared by reflection so that initialisation runs again in every test.
 */
package com.tellalin.example;

import static org.junit.Assert.*;

import android.app.Activity;

import com.unity3d.ads.UnityAds;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Unity3DAdExampleTest {

    /** The Unity Ads SDK is initialised once per process: each test starts as a fresh process would. */
    @Before
    public void freshSdk() throws Exception {
        // The flag is static, so setBoolean takes null as its target; setAccessible is needed
        // because the field is private.
        Field initialized = UnityAds.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
    }

    /**
     * gameId and rewardAmount=25 are passed as data before the request line.
     */
    private String run(String request) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return String.join("\n", new ThirdpartyHost(activity).run(Arrays.asList(
                "network com.tellalin.thirdparty.Unity3DAdNetwork", "data gameId=game", "data rewardAmount=25", request)));
    }

    @Test
    public void rewardedVideoCacheAndShow() throws Exception {
        // Both getAdVC and adGratified report 25.0, and here adGratified comes after adClosed
        // rather than before it.
        assertEquals("initNetwork Unity3DAdNetwork isInitialised=true\n"
                + "request VIDEO rewarded 'home' supportsAdConfig=true\ncacheAd onSuccess 0.0\nisAdCached=true getAdVC=25.0\n"
                + "event adDisplayed home VIDEO Unity3DAdNetwork\nevent adCompleted home VIDEO Unity3DAdNetwork\n"
                + "event adClosed home VIDEO Unity3DAdNetwork\nevent adGratified home VIDEO Unity3DAdNetwork 25.0",
                run("request VIDEO rewarded home"));
    }

    @Test
    public void skippedVideoReportsSkipped() throws Exception {
        // The plain request on screen skippable ends with adSkipped, with no adCompleted or
        // adClosed line.
        assertEquals("initNetwork Unity3DAdNetwork isInitialised=true\n"
                + "request VIDEO 'skippable' supportsAdConfig=true\ncacheAd onSuccess 0.0\nisAdCached=true getAdVC=0.0\n"
                + "event adDisplayed skippable VIDEO Unity3DAdNetwork\nevent adSkipped skippable VIDEO Unity3DAdNetwork",
                run("request VIDEO plain skippable"));
    }
}

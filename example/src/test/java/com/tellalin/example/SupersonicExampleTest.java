/*
 * Runs the Supersonic network through ThirdpartyHost for a rewarded video and a plain
 * interstitial. The script passes appKey and rewardAmount before the request. Neither expected
 * transcript has an adCompleted line.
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
public class SupersonicExampleTest {

    /**
     * The amount key here is rewardAmount, not amount as in some of the other network scripts.
     */
    private List<String> run(String request) throws Exception {
        return new ThirdpartyHost(Robolectric.buildActivity(Activity.class).setup().get()).run(asList(
                "network com.tellalin.thirdparty.SupersonicNetwork", "data appKey=k", "data rewardAmount=5", request));
    }

    @Test
    public void rewardedVideo() throws Exception {
        // getAdVC reports 5.0, matching rewardAmount=5; adGratified carries 10.0 and goes straight
        // to adClosed.
        assertEquals(asList("initNetwork SupersonicNetwork isInitialised=true",
                "request VIDEO rewarded 'home' supportsAdConfig=true", "cacheAd onSuccess 0.0",
                "isAdCached=true getAdVC=5.0", "event adDisplayed home VIDEO SupersonicNetwork",
                "event adGratified home VIDEO SupersonicNetwork 10.0", "event adClosed home VIDEO SupersonicNetwork"),
                run("request VIDEO rewarded home"));
    }

    @Test
    public void interstitial() throws Exception {
        // The interstitial reports only displayed and closed events, with a value of 0.0.
        assertEquals(asList("initNetwork SupersonicNetwork isInitialised=true",
                "request INTERSTITIAL 'home' supportsAdConfig=true", "cacheAd onSuccess 0.0",
                "isAdCached=true getAdVC=0.0", "event adDisplayed home INTERSTITIAL SupersonicNetwork",
                "event adClosed home INTERSTITIAL SupersonicNetwork"), run("request INTERSTITIAL plain home"));
    }
}

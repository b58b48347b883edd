/*
 * Runs the InMobi network through ThirdpartyHost in a Robolectric activity, once with a rewarded
 * interstitial on a mapped screen and once with a plain interstitial on an unmapped one. The full
 * output list is compared, so both the events and their order are part of each check.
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
public class InMobiExampleTest {

    /**
     * screens_mapping_data is a JSON string keyed by screen name, and "home" maps to a
     * network_screen and an incent flag. The script passes AccountId and coins alongside it.
     */
    private List<String> run(String request) throws Exception {
        return new ThirdpartyHost(Robolectric.buildActivity(Activity.class).setup().get()).run(asList(
                "network com.tellalin.thirdparty.InMobiNetwork", "data AccountId=a", "data coins=5",
                "data screens_mapping_data={\"home\":{\"network_screen\":\"123\",\"incent\":1}}", request));
    }

    @Test
    public void rewardedInterstitial() throws Exception {
        // Here adGratified follows adCompleted and carries 10.0, while getAdVC reports 5.0,
        // matching coins=5.
        assertEquals(asList("initNetwork InMobiNetwork isInitialised=true",
                "request INTERSTITIAL rewarded 'home' supportsAdConfig=true", "cacheAd onSuccess 0.0",
                "isAdCached=true getAdVC=5.0", "event adDisplayed home INTERSTITIAL InMobiNetwork",
                "event adCompleted home INTERSTITIAL InMobiNetwork",
                "event adGratified home INTERSTITIAL InMobiNetwork 10.0",
                "event adClosed home INTERSTITIAL InMobiNetwork"), run("request INTERSTITIAL rewarded home"));
    }

    @Test
    public void plainInterstitial() throws Exception {
        // Screen 456 has no entry in the mapping, and the expected events are only displayed and
        // closed, with no adCompleted line.
        assertEquals(asList("initNetwork InMobiNetwork isInitialised=true",
                "request INTERSTITIAL '456' supportsAdConfig=true", "cacheAd onSuccess 0.0",
                "isAdCached=true getAdVC=0.0", "event adDisplayed 456 INTERSTITIAL InMobiNetwork",
                "event adClosed 456 INTERSTITIAL InMobiNetwork"), run("request INTERSTITIAL plain 456"));
    }
}

/*
 * Tests the LoopMe network in two ways: through ThirdpartyHost for a scripted interstitial, and
 * directly for a banner whose state follows its activity. The banner test loads into a
 * TellalinBannerView, pauses and resumes the activity, destroys the banner, and reads the Tellalin
 * log to check that the banner went through paused, resumed and destroyed in that order.
 */
package com.tellalin.example;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.thirdparty.LoopMeNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoopMeExampleTest {

    @Test
    public void interstitialCacheAndShow() throws Exception {
        // The whole interstitial transcript is compared in order, ending with adCompleted then
        // adClosed on screen home.
        assertEquals(asList("initNetwork LoopMeNetwork isInitialised=true",
                "request INTERSTITIAL 'home' supportsAdConfig=true",
                "cacheAd onSuccess 0.0", "isAdCached=true getAdVC=0.0",
                "event adDisplayed home INTERSTITIAL LoopMeNetwork",
                "event adCompleted home INTERSTITIAL LoopMeNetwork",
                "event adClosed home INTERSTITIAL LoopMeNetwork"),
                new ThirdpartyHost(Robolectric.buildActivity(Activity.class).setup().get()).run(asList(
                        "network com.tellalin.thirdparty.LoopMeNetwork", "data AppKey=k", "request INTERSTITIAL plain home")));
    }

    @Test
    public void bannerLoadPauseResumeWithItsActivityThenDestroy() {
        // The controller is kept so the test can later drive the activity through pause and
        // resume.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        LoopMeNetwork network = new LoopMeNetwork();
        // The network must be initialised with an AppKey before loadBannerAd is called on it.
        network.initNetwork(activity, new AdNetworkInfo("LoopMe", Collections.singletonMap("AppKey", "k")));
        TellalinBannerView container = new TellalinBannerView(activity);
        AdConfig adConfig = new AdConfig(AdFormat.BANNER, false, "footer");
        final List<String> results = new ArrayList<>();
        // Success and failure both append to results, so a failure shows up as its message in the
        // assertion.
        network.loadBannerAd(adConfig, new BannerUnit(container),
                new Callbacks.WithSuccessAndFailure<AdCampaign, String>() {
                    public void onSuccess(AdCampaign campaign) { results.add("onSuccess"); }
                    public void onFailure(String failure) { results.add(failure); }
                });
        // Results are checked only after runLooper, which the test relies on to deliver the load
        // callback; a loaded banner adds exactly one child view to the container.
        new ThirdpartyHost(activity).runLooper();
        assertEquals(asList("onSuccess"), results);
        assertEquals(1, container.getChildCount());

        // Clearing the log first means only messages from the pause, resume and destroy steps are
        // read below.
        ShadowLog.clear();
        // Pausing then resuming the activity should make the banner log paused and resumed, and
        // destroyBannerAd adds destroyed.
        controller.pause().resume();
        network.destroyBannerAd(adConfig);
        List<String> banner = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tellalin")) {
            // Keeps only the last word of each banner log message, so for example a message ending
            // in "Banner paused" yields "paused".
            if (item.msg.contains("LoopMeBannerManager Banner ")) banner.add(item.msg.substring(item.msg.lastIndexOf(' ') + 1));
        }
        assertEquals(asList("paused", "resumed", "destroyed"), banner);
        // Destroying the banner should leave the container with no child views.
        assertEquals(0, container.getChildCount());
    }
}

/*
 * Robolectric tests cover the Fyber adapter and its two managers: which configs the network
 * supports, what init requires and reads, how screen mappings pick a placement for rewarded video
 * versus plain interstitial, and the one-config-at-a-time slot that is held until setIntent(null).
 * Managers are built straight from an AdNetworkInfo and fetch with a shared Recorder. Synchronous
 * failures therefore land in the list before the successes that loop delivers. The last test runs
 * FyberActivity with a stored ad Intent and checks the events AdManager records when the ad result
 * comes back.
 */
package com.tellalin.thirdparty;

import static com.tellalin.thirdparty.AdapterFixtures.info;
import static com.tellalin.thirdparty.AdapterFixtures.loop;
import static com.tellalin.thirdparty.AdapterFixtures.supported;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.thirdparty.Fyber.FyberInterstitialManager;
import com.tellalin.thirdparty.Fyber.FyberVideoAdManager;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FyberNetworkTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final AdConfig video = new AdConfig(AdFormat.VIDEO, true, "a");

    @Test
    public void supportsRewardedVideoPlainInterstitialAndBanner() {
        assertEquals("VIDEO+r INTERSTITIAL BANNER BANNER+r", supported(new FyberNetwork()));
    }

    @Test
    public void initNeedsActivityAppKeyAndTokenAndReadsAmount() {
        FyberNetwork network = new FyberNetwork();
        // The first call has key and token but only an Application context, and the second has an
        // Activity but no token, so neither initialises.
        network.initNetwork(activity.getApplication(), info("Fyber", "AppKey", "k", "security_token", "t"));
        network.initNetwork(activity, info("Fyber", "AppKey", "k"));
        assertFalse(network.isInitialised());
        // This call passes with the key spelled appKey and still initialises, so that spelling is
        // accepted too; its amount of 2.5 becomes the VC of the rewarded video, while a banner
        // reports 0.
        network.initNetwork(activity, info("Fyber", "appKey", "k", "security_token", "t", "amount", "2.5"));
        assertTrue(network.isInitialised());
        assertEquals(2.5, network.getAdVC(video), 0);
        assertEquals(0, network.getAdVC(new AdConfig(AdFormat.BANNER, false, "a")), 0);
    }

    @Test
    public void placementLookupUsesIncentForVideoAndNonIncentForInterstitial() {
        // Screen a is mapped only as incent and screen b only as non_incent, and screen c is not
        // mapped at all.
        AdNetworkInfo info = info("Fyber", "screens_mapping_data", "{\"a\":{\"incent\":1},\"b\":{\"non_incent\":1}}");
        Recorder<Double> recorder = new Recorder<>();
        // Each fetch uses a fresh manager, so no call is blocked by another's held config.
        // Rewarded video b and interstitial a each ask for a kind their screen lacks and fail at
        // once; video a, unmapped video c and interstitial b succeed after loop, which is why both
        // failures come first in the list.
        new FyberVideoAdManager(info).fetchAd(new AdConfig(AdFormat.VIDEO, true, "b"), recorder, activity);
        new FyberVideoAdManager(info).fetchAd(video, recorder, activity);
        new FyberVideoAdManager(info).fetchAd(new AdConfig(AdFormat.VIDEO, true, "c"), recorder, activity);
        new FyberInterstitialManager(info).fetchAd(new AdConfig(AdFormat.INTERSTITIAL, false, "a"), recorder, activity);
        new FyberInterstitialManager(info).fetchAd(new AdConfig(AdFormat.INTERSTITIAL, false, "b"), recorder, activity);
        loop();
        assertEquals(asList("onFailure Fetch Ad Failed. Invalid AdConfig", "onFailure Fetch Ad Failed. Invalid AdConfig",
                "onSuccess 0.0", "onSuccess 0.0", "onSuccess 0.0"), recorder.results);
    }

    @Test
    public void oneConfigAtATimeUntilTheShowEnds() {
        FyberVideoAdManager manager = new FyberVideoAdManager(info("Fyber"));
        Recorder<Double> recorder = new Recorder<>();
        AdConfig other = new AdConfig(AdFormat.VIDEO, true, "b");
        // The first fetch succeeds and keeps video as the held config, so fetching other fails
        // synchronously and reports it unavailable.
        manager.fetchAd(video, recorder, activity);
        loop();
        manager.fetchAd(other, recorder, activity);
        assertFalse(manager.checkAdAvailable(other));
        // Clearing the intent releases the held config, and the same fetch of other then succeeds
        // after loop.
        manager.setIntent(null);
        manager.fetchAd(other, recorder, activity);
        loop();
        assertEquals(asList("onSuccess 0.0", "onFailure Fetch Rewarded Video Failed. Wrong AdConfig.", "onSuccess 0.0"),
                recorder.results);
    }

    @Test
    public void timeoutSuppressesLateResult() {
        FyberVideoAdManager manager = new FyberVideoAdManager(info("Fyber"));
        Recorder<Double> recorder = new Recorder<>();
        manager.fetchAd(video, recorder, activity);
        // The timeout lands before the looper delivers the fetch result, so the recorder must stay
        // empty.
        manager.notifyCachingTimeout();
        loop();
        assertEquals(Collections.emptyList(), recorder.results);
    }

    @Test
    public void skippedResultReportsSkippedThenClosed() {
        FyberNetwork network = new FyberNetwork();
        network.initNetwork(activity, info("Fyber", "AppKey", "k", "security_token", "t"));
        // The static setIntent stores the ad Intent with the video config, which the FyberActivity
        // started below launches and then receives a result for.
        Intent ad = new Intent(activity, Activity.class);
        FyberNetwork.setIntent(ad, video);
        // The events list comes from the AdManager singleton and may already hold entries from
        // earlier work, so only the part added after before is compared.
        List<String> events = AdManager.getInstance().getEvents();
        int before = events.size();
        FyberActivity fyberActivity = Robolectric.buildActivity(FyberActivity.class, new Intent()
                .putExtra("adRequestInfo", video).putExtra("network", network.getAdNetworkInfo())).setup().get();
        // A RESULT_OK carrying CLOSE_ABORTED is expected to log adSkipped and then adClosed for
        // screen a, format VIDEO and network Fyber, and to finish the activity.
        shadowOf(fyberActivity).receiveResult(ad, Activity.RESULT_OK, new Intent().putExtra("ENGAGEMENT_STATUS", "CLOSE_ABORTED"));
        assertEquals(asList("adSkipped a VIDEO Fyber", "adClosed a VIDEO Fyber"), events.subList(before, events.size()));
        assertTrue(fyberActivity.isFinishing());
    }
}

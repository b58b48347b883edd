package com.tellalin.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupersonicNetworkTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private SupersonicNetwork init(Context context, String... data) {
        Map<String, String> customData = new HashMap<>();
        for (String entry : data) customData.put(entry.split("=")[0], entry.split("=")[1]);
        SupersonicNetwork network = new SupersonicNetwork();
        network.initNetwork(context, new AdNetworkInfo("Supersonic", customData));
        return network;
    }

    @Test
    public void supportsRewardedVideoAndPlainInterstitialOnly() {
        String supported = "";
        for (AdFormat format : AdFormat.values()) {
            for (boolean rewarded : new boolean[]{false, true}) {
                supported += new SupersonicNetwork().supportsAdConfig(new AdConfig(format, rewarded, "s")) ? 1 : 0;
            }
        }
        assertEquals("01100000", supported); // VIDEO, INTERSTITIAL, BANNER, BRANDING; plain then rewarded
    }

    @Test
    public void initNeedsAnActivityAndAnAppKey() {
        assertFalse(init(activity.getApplication(), "appKey=k").isInitialised());
        assertFalse(init(activity, "amount=5").isInitialised());
    }

    @Test
    public void oneScreenAtATimeIgnoringCase() {
        SupersonicNetwork network = init(activity, "appKey=k");
        Recorder<Double> recorder = new Recorder<>();
        network.cacheAd(new AdConfig(AdFormat.VIDEO, true, "home"), recorder);
        network.cacheAd(new AdConfig(AdFormat.VIDEO, true, "shop"), recorder);
        network.cacheAd(new AdConfig(AdFormat.VIDEO, true, "HOME"), recorder);
        assertEquals("[onSuccess 0.0, onFailure Ad Caching Failed !, onSuccess 0.0]", recorder.results.toString());
    }
}

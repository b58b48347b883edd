/*
 * Shared test helpers for adapters. They build network info from key/value pairs, initialise an
 * adapter under its own class name and then drain the main looper, and describe which
 * format/rewarded combinations an adapter accepts as a word list. init() relies on loop() so that
 * initialisation work posted to the main thread has finished before the adapter is returned.
 */
package com.tellalin.thirdparty;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Test helpers: network info from key/value pairs, an adapter initialised on them, the configs a
 * network supports, the main looper.
 */
public class AdapterFixtures {

    /**
     * Pairs keyValues as key, value. An odd count throws ArrayIndexOutOfBoundsException, and a
     * repeated key keeps its last value.
     */
    public static AdNetworkInfo info(String name, String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        return new AdNetworkInfo(name, data);
    }

    public static <N extends AdNetwork> N init(N network, Context context, String... keyValues) {
        // The network's simple class name becomes the info name, for example "ChartboostNetwork".
        network.initNetwork(context, info(network.getClass().getSimpleName(), keyValues));
        loop();
        return network;
    }

    /** The supported configs as "FORMAT" / "FORMAT+r" (rewarded) words. */
    public static String supported(AdNetwork network) {
        StringBuilder words = new StringBuilder();
        for (AdFormat format : AdFormat.values()) {
            for (boolean rewarded : new boolean[] {false, true}) {
                // Every format is probed plain and rewarded with the dummy screen "1". The words
                // follow AdFormat declaration order, so an adapter taking rewarded video and plain
                // interstitial yields "VIDEO+r INTERSTITIAL".
                if (network.supportsAdConfig(new AdConfig(format, rewarded, "1"))) {
                    words.append(format).append(rewarded ? "+r " : " ");
                }
            }
        }
        // trim() removes the trailing space left after the last word, and an adapter that supports
        // nothing gives "".
        return words.toString().trim();
    }

    public static void loop() {
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
    }
}

package com.tellalin.thirdparty;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;

import java.util.HashMap;
import java.util.Map;

/** Test helper: initialises an adapter on custom data given as key, value pairs; runs the main looper. */
class Adapters {

    static <N extends AdNetwork> N init(N network, Context context, String... data) {
        Map<String, String> customData = new HashMap<>();
        for (int i = 0; i < data.length; i += 2) customData.put(data[i], data[i + 1]);
        network.initNetwork(context, new AdNetworkInfo(network.getClass().getSimpleName(), customData));
        loop();
        return network;
    }

    static void loop() {
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
    }
}

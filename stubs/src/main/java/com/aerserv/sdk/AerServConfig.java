// Stand-in for the AerServ SDK's AerServConfig: the placement, listener and preload flag of one ad,
// and the SDK-wide test mode.
package com.aerserv.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;

public class AerServConfig {

    /**
     * Never read here, while AerServ serves test ads in test mode.
     */
    private static boolean testMode;

    private final String placementId;
    private AerServEventListener eventListener;
    private boolean preload;

    public AerServConfig(Context context, String placementId) {
        this.placementId = placementId;
    }

    public static void setTestMode(boolean isTestMode) {
        testMode = isTestMode;
    }

    public AerServConfig setEventListener(AerServEventListener eventListener) {
        this.eventListener = eventListener;
        return this;
    }

    public AerServConfig setPreload(boolean preload) {
        this.preload = preload;
        return this;
    }

    boolean isPreload() {
        return preload;
    }

    boolean hasPlacement() {
        return !TextUtils.isEmpty(placementId);
    }

    /** Posts the events, in order, to the listener on the main looper. */
    void post(final AerServEvent... events) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AerServEvent event : events) {
                    // Empty args here; AerServ passes values such as the reward with VC_REWARDED.
                    eventListener.onAerServEvent(event, new ArrayList<Object>());
                }
            }
        });
    }
}

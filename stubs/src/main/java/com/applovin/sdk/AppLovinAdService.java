// Stand-in for the AppLovin SDK's AppLovinAdService: loads an ad for a zone, answering on the main looper.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class AppLovinAdService {

    public void loadNextAdForZoneId(final String zoneId, final AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(zoneId)) {
                    listener.failedToReceiveAd(204);
                } else {
                    // Fills every non-empty zone here; AppLovin may have no fill.
                    listener.adReceived(new AppLovinAd());
                }
            }
        });
    }
}

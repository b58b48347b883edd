// Stand-in for the AppLovin SDK's AppLovinInterstitialAdDialog: shows a loaded ad, reporting
// displayed then hidden on the main looper.
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;

public class AppLovinInterstitialAdDialog {

    private AppLovinAdDisplayListener displayListener;

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    public void showAndRender(final AppLovinAd ad) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                displayListener.adDisplayed(ad);
                // Hidden at once here; AppLovin reports it when the user closes the ad.
                displayListener.adHidden(ad);
            }
        });
    }
}

// Stand-in for the Fyber SDK's banner view: the app adds it to its layout; load() reports the loaded
// banner to its listener, posted to the main looper; destroy() ends it.
package com.fyber.ads.banners;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class BannerAdView extends View {

    private BannerAdListener listener;
    private boolean destroyed;

    public BannerAdView(Context context) {
        super(context);
    }

    public BannerAdView withListener(BannerAdListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Never reports onAdError, which the library does when no banner is available.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && listener != null) {
                    listener.onAdLoaded(new BannerAd());
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }
}

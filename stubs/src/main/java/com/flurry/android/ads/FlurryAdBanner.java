// Stand-in for the Flurry ads SDK's FlurryAdBanner: fetches for an ad space (result posted to the main
// looper), displays a plain View in the container it was given, and takes it out again on destroy.
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

public class FlurryAdBanner {

    private final ViewGroup container;
    private final String adSpace;
    private final View adView;
    private FlurryAdBannerListener listener;

    public FlurryAdBanner(Context context, ViewGroup container, String adSpace) {
        this.container = container;
        this.adSpace = adSpace;
        this.adView = new View(context);
    }

    public void setListener(FlurryAdBannerListener listener) {
        this.listener = listener;
    }

    public void fetchAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(adSpace)) {
                    listener.onError(FlurryAdBanner.this, FlurryAdErrorType.FETCH, 1);
                } else {
                    listener.onFetched(FlurryAdBanner.this);
                }
            }
        });
    }

    /**
     * Shows a blank View whether or not a fetch succeeded, where the library shows the fetched ad.
     */
    public void displayAd() {
        container.addView(adView);
    }

    public void destroy() {
        container.removeView(adView);
    }
}

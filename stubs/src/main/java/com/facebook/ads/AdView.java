// Stand-in for the Facebook Audience Network SDK's AdView: a banner view that, once loaded, shows a
// plain View and reports loaded (posted to the main looper); destroy takes it off the screen.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {

    private final String placementId;
    private AdListener listener;

    /**
     * adSize is ignored: the loaded content is a bare View, not sized to the banner height as in
     * the library.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(placementId)) {
                    listener.onError(AdView.this, new AdError("No placement id"));
                } else {
                    addView(new View(getContext()));
                    listener.onAdLoaded(AdView.this);
                }
            }
        });
    }

    @Override
    public void destroy() {
        removeAllViews();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}

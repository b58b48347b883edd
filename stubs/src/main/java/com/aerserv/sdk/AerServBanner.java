// Stand-in for the AerServ SDK's AerServBanner: a view that, once shown, holds a plain View and reports
// AD_LOADED (AD_FAILED without a placement); kill takes it off the screen.
package com.aerserv.sdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AerServBanner extends FrameLayout {

    private AerServConfig config;

    public AerServBanner(Context context) {
        super(context);
    }

    public AerServBanner configure(AerServConfig config) {
        this.config = config;
        return this;
    }

    public void show() {
        // Any non-empty placement loads here, while the real banner can fail to fill.
        if (config.hasPlacement()) {
            addView(new View(getContext()));
            config.post(AerServEvent.AD_LOADED);
        } else {
            config.post(AerServEvent.AD_FAILED);
        }
    }

    public void kill() {
        removeAllViews();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}

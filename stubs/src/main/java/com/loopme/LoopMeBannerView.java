// Stand-in for the LoopMe SDK's LoopMeBannerView: the view a LoopMeBanner is bound to and shows in.
package com.loopme;

import android.content.Context;
import android.widget.FrameLayout;

public class LoopMeBannerView extends FrameLayout {

    public LoopMeBannerView(Context context) {
        super(context);
    }
}

// Stand-in for the Tellalin ads SDK's banner container view.
package com.tellalin.sdk.banners;

import android.content.Context;
import android.widget.RelativeLayout;

public class TellalinBannerView extends RelativeLayout {

    public TellalinBannerView(Context context) {
        super(context);
    }
}

// Stand-in for the RevMob SDK's banner view: show() reports onRmAdDisplayed to its listener, posted to
// the main looper; release() ends it.
package rm.com.android.sdk.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import rm.com.android.sdk.RmListener;

public class RMBannerView extends View {

    private final RmListener.Get listener;
    private boolean released;

    public RMBannerView(Context context, RmListener.Get listener) {
        super(context);
        this.listener = listener;
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!released) {
                    listener.onRmAdDisplayed();
                }
            }
        });
    }

    public void release() {
        // Only stops a pending show() from reporting; it frees nothing and never reports
        // dismissal.
        released = true;
    }
}

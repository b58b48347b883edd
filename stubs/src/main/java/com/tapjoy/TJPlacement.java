// Stand-in for the Tapjoy SDK's TJPlacement: requests a placement's (video) content and shows it; results
// go to its listener, posted to the main looper. A video watched to the end earns currency.
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

public class TJPlacement {

    private final String name;
    private final TJPlacementListener listener;
    private boolean contentReady;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public void requestContent() {
        post(() -> {
            if (!Tapjoy.isConnected() || name == null || name.isEmpty()) {
                listener.onRequestFailure(this, new TJError("no content for placement '" + name + "'"));
                return;
            }
            contentReady = true;
            listener.onRequestSuccess(this);
            listener.onContentReady(this);
        });
    }

    public boolean isContentAvailable() {
        return contentReady;
    }

    public boolean isContentReady() {
        return contentReady;
    }

    /** Shows the content: shown, video started and completed (currency earned), then dismissed. */
    public void showContent() {
        // Video start, completion and currency all come at once here without any video playing;
        // the Tapjoy SDK first plays the content.
        post(() -> {
            contentReady = false;
            listener.onContentShow(this);
            Tapjoy.playVideo();
            post(() -> listener.onContentDismiss(this));
        });
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

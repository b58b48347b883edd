// Stand-in for the LoopMe SDK's LoopMeBanner: a load for an app key adds a plain View to the bound
// LoopMeBannerView and reports on the main looper (failure for an empty key); destroy removes it.
package com.loopme;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.loopme.common.LoopMeError;

public class LoopMeBanner {

    public interface Listener {
        void onLoopMeBannerLoadSuccess(LoopMeBanner banner);

        void onLoopMeBannerLoadFail(LoopMeBanner banner, LoopMeError error);

        void onLoopMeBannerShow(LoopMeBanner banner);

        void onLoopMeBannerHide(LoopMeBanner banner);

        void onLoopMeBannerClicked(LoopMeBanner banner);

        void onLoopMeBannerLeaveApp(LoopMeBanner banner);

        void onLoopMeBannerVideoDidReachEnd(LoopMeBanner banner);

        void onLoopMeBannerExpired(LoopMeBanner banner);
    }

    private final String appKey;
    private Listener listener;
    private LoopMeBannerView bannerView;

    private LoopMeBanner(String appKey) {
        this.appKey = appKey;
    }

    public static LoopMeBanner getInstance(String appKey, Activity activity) {
        return new LoopMeBanner(appKey);
    }

    public void bind(LoopMeBannerView view) {
        bannerView = view;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appKey)) {
                    listener.onLoopMeBannerLoadFail(LoopMeBanner.this, new LoopMeError("Wrong app key"));
                } else {
                    bannerView.addView(new View(bannerView.getContext()));
                    listener.onLoopMeBannerLoadSuccess(LoopMeBanner.this);
                }
            }
        });
    }

    public void show() {
        listener.onLoopMeBannerShow(this);
    }

    // The stand-in plays no video, so pausing and resuming it change nothing.
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        bannerView.removeAllViews();
    }
}

// Stand-in for the StartApp SDK's StartAppAd: loads one full-screen ad in a mode, answering on the
// main looper (failure before StartAppSDK.init has an app id); shows it as displayed, video completed
// (video modes), hidden.
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

public class StartAppAd extends Ad {

    public enum AdMode { FULLPAGE, VIDEO, REWARDED_VIDEO }

    private AdMode mode;
    private boolean ready;
    private VideoListener videoListener;

    public StartAppAd(Context context) {
    }

    /**
     * Does nothing here; in the StartApp SDK this call turns off its splash ad.
     */
    public static void disableSplash() {
    }

    public static void onBackPressed(Context context) {
    }

    public void loadAd(AdMode adMode, final AdEventListener listener) {
        mode = adMode;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(StartAppSDK.appId)) {
                    errorMessage = "No app id";
                    listener.onFailedToReceiveAd(StartAppAd.this);
                } else {
                    ready = true;
                    listener.onReceiveAd(StartAppAd.this);
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public boolean showAd(String adTag, final AdDisplayListener listener) {
        final boolean shown = ready;
        ready = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!shown) {
                    errorMessage = "Ad not ready";
                    listener.adNotDisplayed(StartAppAd.this);
                    return;
                }
                // Displayed, video completed and hidden all come in one posted run here, with
                // nothing on screen; the StartApp SDK reports hidden only once the user closes the
                // ad.
                listener.adDisplayed(StartAppAd.this);
                if (mode != AdMode.FULLPAGE && videoListener != null) {
                    videoListener.onVideoCompleted();
                }
                listener.adHidden(StartAppAd.this);
            }
        });
        return shown;
    }
}

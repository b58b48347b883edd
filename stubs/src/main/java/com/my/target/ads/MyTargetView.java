// Stand-in for the myTarget SDK's banner view: the app adds it to its layout; load() reports onLoad
// (onNoAd for a slot id below 1) to its listener, posted to the main looper.
package com.my.target.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class MyTargetView extends View {

    private int slotId;
    private MyTargetViewListener listener;
    private boolean started;

    public MyTargetView(Context context) {
        super(context);
    }

    public void init(int slotId) {
        this.slotId = slotId;
    }

    public void setListener(MyTargetViewListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (slotId < 1) {
                    listener.onNoAd("No slot id", MyTargetView.this);
                } else {
                    listener.onLoad(MyTargetView.this);
                }
            }
        });
    }

    /**
     * Only sets a flag, where the SDK's start begins showing the loaded banner.
     */
    public void start() {
        started = true;
    }

    /**
     * Only clears that flag; the SDK's destroy releases the view's resources.
     */
    public void destroy() {
        started = false;
    }

    public interface MyTargetViewListener {
        void onLoad(MyTargetView view);

        void onClick(MyTargetView view);

        void onNoAd(String reason, MyTargetView view);
    }
}

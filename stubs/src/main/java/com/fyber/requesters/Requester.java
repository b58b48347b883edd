// Stand-in for the Fyber SDK's ad requester: request(context) answers the callback, posted to the
// main looper, with an intent that opens the ad, or with an error for an empty placement id.
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fyber.ads.AdActivity;

public abstract class Requester<R extends Requester<R>> {

    private final RequestCallback callback;
    private String placementId;

    Requester(RequestCallback callback) {
        this.callback = callback;
    }

    @SuppressWarnings("unchecked")
    public R withPlacementId(String placementId) {
        this.placementId = placementId;
        return (R) this;
    }

    /**
     * Only an empty id fails; onAdNotAvailable, which the library sends when no ad is filled, is
     * never called.
     */
    public void request(final Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(placementId)) {
                    callback.onRequestError(RequestError.NULL_PLACEMENT_ID);
                } else {
                    callback.onAdAvailable(new Intent(context, AdActivity.class));
                }
            }
        });
    }
}

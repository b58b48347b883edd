// Stand-in for the Vungle SDK's VunglePub: init, ads loaded per placement and played; results go to
// the init listener and the event listeners, posted to the main looper. A placement whose id
// contains "skip" is one the viewer closes before its end; any other is watched to the end.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VunglePub {

    private static final VunglePub instance = new VunglePub();
    private final List<VungleAdEventListener> listeners = new ArrayList<>();
    private final Set<String> playable = new HashSet<>();
    private boolean initialized;

    public static VunglePub getInstance() {
        return instance;
    }

    /**
     * context and placements are ignored here, so any non-empty id loads later, with no
     * per-placement registration as in the Vungle SDK.
     */
    public void init(Context context, final String appId, String[] placements, final VungleInitListener listener) {
        post(() -> {
            initialized = appId != null && !appId.isEmpty();
            if (initialized) {
                listener.onSuccess();
            } else {
                listener.onFailure(new IllegalArgumentException("Invalid app id"));
            }
        });
    }

    public void addEventListeners(VungleAdEventListener... eventListeners) {
        for (VungleAdEventListener listener : eventListeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeEventListeners(VungleAdEventListener... eventListeners) {
        listeners.removeAll(Arrays.asList(eventListeners));
    }

    public boolean isAdPlayable(String placementId) {
        return playable.contains(placementId);
    }

    public void loadAd(final String placementId) {
        post(() -> {
            boolean available = initialized && !placementId.isEmpty();
            if (available) {
                playable.add(placementId);
            }
            for (VungleAdEventListener listener : new ArrayList<>(listeners)) {
                listener.onAdAvailabilityUpdate(placementId, available);
            }
        });
    }

    /**
     * adConfig is ignored in this stub.
     */
    public void playAd(final String placementId, AdConfig adConfig) {
        post(() -> {
            boolean wasPlayable = playable.remove(placementId);
            for (VungleAdEventListener listener : new ArrayList<>(listeners)) {
                if (!wasPlayable) {
                    listener.onUnableToPlayAd(placementId, "Ad not playable");
                } else {
                    listener.onAdStart(placementId);
                    listener.onAdEnd(placementId, !placementId.contains("skip"), false);
                }
            }
        });
    }

    /**
     * Empty in this stub, as is onPause, where the Vungle SDK acts on these lifecycle calls.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    private void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

// Stand-in for the Leadbolt AppTracker SDK's AppTracker: a session, ad modules ("inapp", "video")
// loaded to a cache and shown; each result goes to the module listener, posted to the main looper.
package com.apptracker.android.track;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.apptracker.android.listener.AppModuleListener;

import java.util.HashSet;
import java.util.Set;

public class AppTracker {

    public static final boolean ENABLE_AUTO_CACHE = true;

    private static String apiKey;
    private static AppModuleListener listener;
    private static final Set<String> cached = new HashSet<>();

    public static void startSession(Context context, String key, boolean autoCache) {
        apiKey = key;
    }

    public static void setModuleListener(AppModuleListener moduleListener) {
        listener = moduleListener;
    }

    public static boolean isAdReady(String placement) {
        return cached.contains(placement);
    }

    public static void loadModuleToCache(Context context, final String placement) {
        post(() -> {
            if (apiKey == null || apiKey.isEmpty() || placement.isEmpty()) {
                listener.onModuleFailed(placement, "No ad available", true);
            } else {
                cached.add(placement);
                listener.onModuleCached(placement);
            }
        });
    }

    /** Shows a cached module: loaded (on screen), then closed after it was viewed to the end. */
    public static void loadModule(Context context, final String placement) {
        post(() -> {
            if (!cached.remove(placement)) {
                listener.onModuleFailed(placement, "No ad cached", false);
                return;
            }
            listener.onModuleLoaded(placement);
            // viewCompleted is always true here; in the library it is false when the user closes
            // the ad before its end.
            listener.onModuleClosed(placement, true);
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

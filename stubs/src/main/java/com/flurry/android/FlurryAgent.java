// Stand-in for the Flurry SDK's FlurryAgent: its Builder starts the agent for an API key and reports the
// session start to the listener (posted to the main looper); onStartSession only records the session.
package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class FlurryAgent {

    private static String apiKey;
    private static boolean sessionStarted;

    public static void onStartSession(Context context) {
        sessionStarted = true;
    }

    public static class Builder {

        private FlurryAgentListener listener;

        /**
         * logEnabled is ignored; the library turns its logging on or off with it.
         */
        public Builder withLogEnabled(boolean logEnabled) {
            return this;
        }

        public Builder withListener(FlurryAgentListener listener) {
            this.listener = listener;
            return this;
        }

        public void build(Context context, String apiKey) {
            FlurryAgent.apiKey = apiKey;
            final FlurryAgentListener listener = this.listener;
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSessionStarted();
                    }
                });
            }
        }
    }
}

// Stand-in for the Fyber SDK's entry point: Fyber.with(appId, activity)...start() keeps the app's
// credentials and returns the SDK settings.
package com.fyber;

import android.app.Activity;

public class Fyber {

    private static Settings settings;
    private final String appId;
    private String securityToken;
    private String userId;

    private Fyber(String appId) {
        this.appId = appId;
    }

    public static Fyber with(String appId, Activity activity) {
        return new Fyber(appId);
    }

    public Fyber withSecurityToken(String securityToken) {
        this.securityToken = securityToken;
        return this;
    }

    public Fyber withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    /**
     * The credentials are kept but never checked or sent; the library starts its SDK with them.
     */
    public Settings start() {
        settings = new Settings();
        return settings;
    }

    // Stand-in for Fyber.Settings: whether the user is told of a reward or a completed engagement.
    public static class Settings {
        private boolean notifyUserOnReward;
        private boolean notifyUserOnCompletion;

        public Settings notifyUserOnReward(boolean notify) {
            notifyUserOnReward = notify;
            return this;
        }

        public Settings notifyUserOnCompletion(boolean notify) {
            notifyUserOnCompletion = notify;
            return this;
        }
    }
}

// Stand-in for the Fyber SDK's logger switch.
package com.fyber.utils;

public class FyberLogger {

    private static boolean enabled;

    public static void enableLogging(boolean enable) {
        enabled = enable;
    }
}

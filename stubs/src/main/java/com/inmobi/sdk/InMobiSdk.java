// Stand-in for the InMobi SDK's InMobiSdk: init with an account id, log level and version.
package com.inmobi.sdk;

import android.content.Context;

public class InMobiSdk {

    public enum LogLevel {
        NONE, DEBUG
    }

    /**
     * Does nothing, where the SDK's init starts the SDK for the account.
     */
    public static void init(Context context, String accountId) {
    }

    public static void setLogLevel(LogLevel logLevel) {
    }

    public static String getVersion() {
        return "stand-in";
    }
}

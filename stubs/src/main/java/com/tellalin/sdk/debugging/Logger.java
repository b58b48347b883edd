// Stand-in for the Tellalin ads SDK's logger: writes to android.util.Log under one tag.
package com.tellalin.sdk.debugging;

import android.util.Log;

public class Logger {

    private static final String TAG = "Tellalin";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void printStackTrace(String message, Throwable t) {
        Log.e(TAG, message, t);
    }
}

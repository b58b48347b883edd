// Stand-in for the older Pokkt ads SDK's Logger: writes to android.util.Log, keeps every line (for
// exportLog), and says whether debugging was switched on through setDebug.
package com.app.pokktsdk.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Logger {

    private static final String TAG = "Pokkt";
    private static final List<String> lines = new ArrayList<>();
    private static boolean shouldLog;

    public static void d(String message) {
        lines.add(message);
        Log.d(TAG, message);
    }

    public static void e(String message) {
        lines.add(message);
        Log.e(TAG, message);
    }

    public static void printStackTrace(Exception e) {
        printStackTrace("", e);
    }

    public static void printStackTrace(String message, Exception e) {
        lines.add(message + e);
        Log.e(TAG, message, e);
    }

    public static boolean getShouldLog() {
        return shouldLog;
    }

    public static void setShouldLog(boolean debug) {
        shouldLog = debug;
    }

    /** Every line logged so far, oldest first. */
    public static List<String> getLines() {
        return lines;
    }
}

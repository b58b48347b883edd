// Stand-in for Titanium's Log: writes to android.util.Log.
package org.appcelerator.titanium.util;

public class Log {

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}

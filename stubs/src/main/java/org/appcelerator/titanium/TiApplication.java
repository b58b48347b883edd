// Stand-in for Titanium's TiApplication: holds the app's current activity, which the host sets.
package org.appcelerator.titanium;

import android.app.Activity;

public class TiApplication {

    private static Activity currentActivity;

    public static Activity getAppRootOrCurrentActivity() {
        // Null until setCurrentActivity is called, with no root-activity fallback.
        return currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}

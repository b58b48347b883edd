// Stand-in for the Millennial Media SDK's entry point: initialize(application) marks the SDK ready.
package com.millennialmedia;

import android.app.Application;

public class MMSDK {

    private static boolean initialized;

    public static void initialize(Application application) {
        initialized = true;
    }
}

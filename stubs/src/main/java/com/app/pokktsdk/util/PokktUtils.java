// Stand-in for the older Pokkt ads SDK's PokktUtils: the SDK's version.
package com.app.pokktsdk.util;

public class PokktUtils {

    public static String getSdkVersion() {
        // A fixed string here, not the SDK's actual version.
        return "stand-in 1.0";
    }
}

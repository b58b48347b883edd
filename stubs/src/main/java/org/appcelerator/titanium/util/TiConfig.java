// Stand-in for Titanium's TiConfig: the build's debug-logging switch.
package org.appcelerator.titanium.util;

public class TiConfig {

    public static boolean LOGD = false;
}

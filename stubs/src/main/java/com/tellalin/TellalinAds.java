// Stand-in for the Tellalin ads SDK (the host that loads the 001_thirdparty adapters): its debugging switch.
package com.tellalin;

public class TellalinAds {

    public static class Debugging {
        private static boolean enabled = false;

        public static boolean isEnabled() {
            return enabled;
        }

        public static void setEnabled(boolean isEnabled) {
            enabled = isEnabled;
        }
    }
}

// Stand-in for the Tellalin ads SDK's ad formats.
package com.tellalin.sdk.adnetworks;

public enum AdFormat {
    VIDEO, INTERSTITIAL, BANNER, BRANDING
}

// Stand-in for the Fyber SDK's ad formats, named when no ad is available.
package com.fyber.ads;

public enum AdFormat {
    REWARDED_VIDEO, INTERSTITIAL
}

// Stand-in for the AerServ SDK's AerServEvent: the events an ad reports to its AerServEventListener.
package com.aerserv.sdk;

public enum AerServEvent {
    PRELOAD_READY, AD_LOADED, AD_FAILED, AD_IMPRESSION, VC_REWARDED, AD_DISMISSED
}

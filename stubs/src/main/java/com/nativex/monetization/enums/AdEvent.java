// Stand-in for the NativeX SDK's AdEvent: the events reported for an ad fetch or show.
package com.nativex.monetization.enums;

public enum AdEvent {
    FETCHED, ALREADY_FETCHED, NO_AD, ERROR, DISPLAYED, AD_CONVERTED, DISMISSED, EXPIRED
}

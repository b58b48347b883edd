// Stand-in for the StartApp SDK's Ad: the base of StartAppAd, carrying a load or show error message.
package com.startapp.android.publish.adsCommon;

public class Ad {

    String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }
}

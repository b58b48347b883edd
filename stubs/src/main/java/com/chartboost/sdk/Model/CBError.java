// Stand-in for the Chartboost SDK's CBError: the reasons an impression fails to load.
package com.chartboost.sdk.Model;

public class CBError {

    public enum CBImpressionError {
        INVALID_LOCATION
    }
}

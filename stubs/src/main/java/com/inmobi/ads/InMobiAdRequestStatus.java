// Stand-in for the InMobi SDK's InMobiAdRequestStatus: why an ad request failed.
package com.inmobi.ads;

public class InMobiAdRequestStatus {

    private final String statusCode;
    private final String message;

    InMobiAdRequestStatus(String statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    /**
     * A String here, where the SDK returns an InMobiAdRequestStatus.StatusCode enum value.
     */
    public String getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}

// Stand-in for the IronSource mediation SDK's IronSourceError: what went wrong.
package com.ironsource.mediationsdk.logger;

public class IronSourceError {

    private final String errorMessage;

    /**
     * Carries no error code, which the SDK's IronSourceError also has.
     */
    public IronSourceError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}

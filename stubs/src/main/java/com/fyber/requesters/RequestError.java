// Stand-in for the Fyber SDK's ad request errors.
package com.fyber.requesters;

public enum RequestError {
    NULL_PLACEMENT_ID("The placement id is empty");

    private final String description;

    RequestError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}

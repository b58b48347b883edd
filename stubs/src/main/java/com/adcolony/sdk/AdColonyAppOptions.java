// Stand-in for the AdColony SDK's AdColonyAppOptions: app-wide options given to configure (the user id).
package com.adcolony.sdk;

public class AdColonyAppOptions {

    private String userId;

    public AdColonyAppOptions setUserID(String userId) {
        this.userId = userId;
        return this;
    }
}

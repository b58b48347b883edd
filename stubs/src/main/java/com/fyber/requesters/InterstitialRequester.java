// Stand-in for the Fyber SDK's interstitial requester.
package com.fyber.requesters;

public class InterstitialRequester extends Requester<InterstitialRequester> {

    private InterstitialRequester(RequestCallback callback) {
        super(callback);
    }

    public static InterstitialRequester create(RequestCallback callback) {
        return new InterstitialRequester(callback);
    }
}

// Stand-in for the Fyber SDK's rewarded video requester.
package com.fyber.requesters;

public class RewardedVideoRequester extends Requester<RewardedVideoRequester> {

    private RewardedVideoRequester(RequestCallback callback) {
        super(callback);
    }

    public static RewardedVideoRequester create(RequestCallback callback) {
        return new RewardedVideoRequester(callback);
    }
}

// Stand-in for the older Pokkt ads SDK's VideoResponse: the reward answer for a played video.
package com.app.pokktsdk.model;

public class VideoResponse {

    private final String coinStatus;
    private final float coins;
    private final String transactionId;

    public VideoResponse(String coinStatus, float coins, String transactionId) {
        this.coinStatus = coinStatus;
        this.coins = coins;
        this.transactionId = transactionId;
    }

    public String getCoinStatus() {
        return coinStatus;
    }

    public float getCoins() {
        return coins;
    }

    public String getTransactionId() {
        return transactionId;
    }

    @Override
    public String toString() {
        return "coinStatus=" + coinStatus + " coins=" + coins + " transactionId=" + transactionId;
    }
}

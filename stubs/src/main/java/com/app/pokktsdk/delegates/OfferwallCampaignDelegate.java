// Stand-in for the older Pokkt ads SDK's OfferwallCampaignDelegate: the offerwall events the SDK reports to the app.
package com.app.pokktsdk.delegates;

import android.content.Context;

public interface OfferwallCampaignDelegate {

    void earnedCoins(int coins);

    void earnedCoins(int coins, String transactionId);

    void requestFailed(String error);

    void onOfferwallCampaignCheck(Context context, boolean isCampaignAvailable);

    void onOfferwallClosed(Context context);
}

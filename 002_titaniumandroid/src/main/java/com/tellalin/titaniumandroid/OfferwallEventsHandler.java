/*
 * Receives offerwall callbacks from the SDK and passes each one to JavaScript through
 * TellalinNativeExtension.NotifyTitanium as a TellalinEvents name with a string payload. After
 * every notification, a toast repeats the event when the SDK logger reports that logging is on.
 * The JS event is sent whether or not logging is on. The coin callbacks and requestFailed toast on
 * the shared root activity, while the campaign and close callbacks use the context the SDK passes
 * in.
 */
package com.tellalin.titaniumandroid;

import android.content.Context;
import android.widget.Toast;

import com.app.pokktsdk.delegates.OfferwallCampaignDelegate;
import com.app.pokktsdk.util.Logger;

public class OfferwallEventsHandler implements OfferwallCampaignDelegate
{
	@Override
	public void earnedCoins(final int coins) {
		
		// send the coin response event to javascript
		TellalinNativeExtension.NotifyTitanium(TellalinEvents.CoinResponseEvent, String.valueOf(coins));

		// The toast appears only when SDK logging is enabled; the JS notification above has
		// already been sent.
		if(Logger.getShouldLog())
		{
			Toast.makeText(TellalinNativeExtension.getActivity(), "Points earned "
					+ coins, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void earnedCoins(int coins, String transaction_id)
	{
		// send the coin response with transaction id event to javascript
		String jsonParams = coins +","+ transaction_id;
		// The payload is a plain comma-joined string, so 50 coins with transaction id "tx9"
		// becomes "50,tx9".
		TellalinNativeExtension.NotifyTitanium(TellalinEvents.CoinResponseWithTransIdEvent, jsonParams);
		
		if(Logger.getShouldLog())
		{
			Toast.makeText(TellalinNativeExtension.getActivity(), "Points earned "
					+ coins + " with transaction id " + transaction_id, Toast.LENGTH_LONG)
					.show();
		}
	}
	
	@Override
	public void requestFailed(String error) {
		// send the coin response failed event to javascript
		TellalinNativeExtension.NotifyTitanium(TellalinEvents.CoinResponseFailedEvent, "0");
		
		if(Logger.getShouldLog())
		{
			Toast.makeText(TellalinNativeExtension.getActivity(),
					"Request not successful :" + error, Toast.LENGTH_LONG)
					.show();
		}
	}
	
	@Override
	public void onOfferwallCampaignCheck(Context context,
			boolean isCampaignAvailable) {
		
		// send the campaign availability event to javascript
		TellalinNativeExtension.NotifyTitanium(TellalinEvents.CampaignAvailabilityEvent, isCampaignAvailable == true? "true":"false");
		
		if(Logger.getShouldLog())
		{
			if (isCampaignAvailable)
				Toast.makeText(context, "Campaigns Available!!",
						Toast.LENGTH_LONG).show();
			else
				Toast.makeText(context, "No Campaigns Available!!",
						Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onOfferwallClosed(Context context) {	

		// send the offerwall closed event to javascript
		TellalinNativeExtension.NotifyTitanium(TellalinEvents.OfferwallClosedEvent, "");

		if(Logger.getShouldLog()) {
			Toast.makeText(context, "Offer wall is closed!!",
					Toast.LENGTH_LONG).show();
		}

	}
}

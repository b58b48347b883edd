package com.tellalin.titaniumandroid;

import android.widget.Toast;

import com.app.pokktsdk.delegates.VideoCampaignDelegate;
import com.app.pokktsdk.model.VideoResponse;
import com.app.pokktsdk.util.Logger;

/**
 * Each SDK video callback is forwarded to JavaScript as an event; a toast is shown only when SDK
 * logging is on.
 */
public class VideoEventsHandler implements VideoCampaignDelegate
{
	@Override
	public void onVideoClosed(boolean backButtonPressed) {

		// Backbutton or Auto Close
		String msg = "Video closed!";

		// The payload text lets JavaScript tell a back-press close from an automatic close.
		if (backButtonPressed)
			msg = "You closed the video with back press!";

		// send the video closed event to javascript
		TellalinNativeExtension.NotifyTitanium(TellalinEvents.VideoClosedEvent, msg);

		if(Logger.getShouldLog())
		{
			Toast.makeText(TellalinNativeExtension.getActivity(), "Video Closed",
				Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onVideoCompleted() {
		
		// send the video completed event to javascript
		TellalinNativeExtension.NotifyTitanium(TellalinEvents.VideoCompletedEvent, "Video completed!");
		
		if(Logger.getShouldLog())
		{
			Toast.makeText(TellalinNativeExtension.getActivity(), "Video Completed",
				Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onVideoDisplayed() {
		
		//send the video displayed event to javascript
		TellalinNativeExtension.NotifyTitanium(TellalinEvents.VideoDisplayedEvent, "true");

		if(Logger.getShouldLog())
		{
			Toast.makeText(TellalinNativeExtension.getActivity(), "Video Displayed",
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only coin status "1" (case-insensitive compare) produces a VideoGratified event; any other
	 * status sends nothing to JavaScript.
	 */
	@Override
	public void onVideoGratified(VideoResponse videoResponse) 
	{
		/** 
		 * To get status : response.getCoinStatus()
		 * To get coins : response.getCoins()
		 * To get transaction id : response.getTransactionId()
		 * VideoResponse model object consists of all these values!
		 */
		
		Logger.e("video gratified, response: "+ videoResponse.toString());
		/* On successful video play, check for the coin status, 
		 * if it is 1, continue further, else the response is ignored. */
		if ("1".equalsIgnoreCase(videoResponse.getCoinStatus())) 
		{
			// send the video gratified event to javascript
			TellalinNativeExtension.NotifyTitanium(TellalinEvents.VideoGratifiedEvent, String.valueOf(videoResponse.getCoins()));
			
			if(Logger.getShouldLog())
			{
				String ansText = "Points earned "
								+ videoResponse.getCoins();
	
				// A null id is not equal to "", so it is appended and shows as "null".
				if (!"".equalsIgnoreCase(videoResponse.getTransactionId())) {
					ansText += " with transaction id "
							+ videoResponse.getTransactionId();
				}
	
				Toast.makeText(TellalinNativeExtension.getActivity(), ansText,
						Toast.LENGTH_LONG).show();
			}

		}
	}

	@Override
	public void onVideoSkipped() {
		
		// send the video skipped event to javascript
		TellalinNativeExtension.NotifyTitanium(TellalinEvents.VideoSkippedEvent, "You skipped the video!");

		if(Logger.getShouldLog())
		{
			Toast.makeText(TellalinNativeExtension.getActivity(), "Video Skipped",
				Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onDownloadCompleted(float videoVc) {
		// send the Download completed event to javascript
		TellalinNativeExtension.NotifyTitanium(TellalinEvents.DownloadCompletedEvent, String.valueOf(videoVc));
		
		if(Logger.getShouldLog())
		{
			Toast.makeText(TellalinNativeExtension.getActivity(), "downloaded complete", 
					Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onDownloadFailed(String error) {

		// send the video download failed event to javascript
		TellalinNativeExtension.NotifyTitanium(TellalinEvents.DownloadFailedEvent, "");
		
		if(Logger.getShouldLog())
		{
			Toast.makeText(TellalinNativeExtension.getActivity(), "video download error: "
					+ error, Toast.LENGTH_LONG).show();
		}
	}
}

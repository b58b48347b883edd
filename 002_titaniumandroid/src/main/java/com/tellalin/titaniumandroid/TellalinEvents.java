package com.tellalin.titaniumandroid;

/* Elements to be treated as Constants */
public class TellalinEvents 
{
	// Video Events
    
	// causes : when video is closed (both in case of gratified or not gratified)
	protected static final String VideoClosedEvent = "TellalinVideoClosed";
	
	// causes : when video is displayed
	protected static final String VideoDisplayedEvent = "TellalinVideoDisplayed";
	
	// causes : when the video is skipped
	protected static final String VideoSkippedEvent = "TellalinVideoSkipped";
	
	// causes: when video is completed
	protected static final String VideoCompletedEvent = "TellalinVideoCompleted";
	
	// causes: when the video reward is granted; carries the earned coins

	protected static final String VideoGratifiedEvent = "TellalinVideoGratified";

	// causes: On video download failed.

	protected static final String DownloadFailedEvent = "TellalinDownloadFailed";
	
	// Triggers when the caching of video is completed
	// this event carries the VC value of the cached video
	protected static final String DownloadCompletedEvent = "TellalinDownloadCompleted";
	
	// Offerwall Events
	
	//Triggers on coin response request
	protected static final String CoinResponseEvent = "TellalinCoinResponse";
	
	//Triggers on coin response request with a particular transaction id
	protected static final String CoinResponseWithTransIdEvent = "TellalinCoinResponseWithTransId";
	
	//Triggers on coin response failed request
	protected static final String CoinResponseFailedEvent = "TellalinCoinResponseFailed";
	
	//Triggers on campaign availability request
	protected static final String CampaignAvailabilityEvent = "TellalinCampaignAvailability";
	
	//Triggers on offerwall closed request
	protected static final String OfferwallClosedEvent = "TellalinOfferwallClosed";
	
};

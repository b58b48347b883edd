// Stand-in for the older Pokkt ads SDK's VideoCampaignDelegate: the video events the SDK reports to the app.
package com.app.pokktsdk.delegates;

import com.app.pokktsdk.model.VideoResponse;

public interface VideoCampaignDelegate {

    void onVideoClosed(boolean backButtonPressed);

    void onVideoCompleted();

    void onVideoDisplayed();

    void onVideoGratified(VideoResponse videoResponse);

    void onVideoSkipped();

    void onDownloadCompleted(float videoVc);

    void onDownloadFailed(String error);
}

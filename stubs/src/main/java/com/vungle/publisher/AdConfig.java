// Stand-in for the Vungle SDK's AdConfig: the options of one play (incentivized user and cancel dialog).
package com.vungle.publisher;

public class AdConfig {

    /**
     * These values are only stored: nothing here reads them and VunglePub.playAd ignores its
     * config, unlike the SDK, where they shape the play.
     */
    private String incentivizedUserId;
    private String cancelDialogTitle;
    private String cancelDialogBodyText;
    private String cancelDialogCloseButtonText;
    private String cancelDialogKeepWatchingButtonText;

    public void setIncentivizedUserId(String userId) {
        incentivizedUserId = userId;
    }

    public void setIncentivizedCancelDialogTitle(String title) {
        cancelDialogTitle = title;
    }

    public void setIncentivizedCancelDialogBodyText(String bodyText) {
        cancelDialogBodyText = bodyText;
    }

    public void setIncentivizedCancelDialogCloseButtonText(String buttonText) {
        cancelDialogCloseButtonText = buttonText;
    }

    public void setIncentivizedCancelDialogKeepWatchingButtonText(String buttonText) {
        cancelDialogKeepWatchingButtonText = buttonText;
    }
}

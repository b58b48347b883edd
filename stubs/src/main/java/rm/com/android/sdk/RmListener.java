// Stand-in for the RevMob SDK's listener types: cache results, show events, banner events, and the
// end of a rewarded video.
package rm.com.android.sdk;

public interface RmListener {

    interface Cache {
        void onRmAdReceived();

        void onRmAdNotReceived(String message);
    }

    interface Show {
        void onRmAdDisplayed();

        void onRmAdDismissed();

        void onRmAdClicked();

        void onRmAdFailed(String message);
    }

    interface Get {
        void onRmAdDisplayed();

        void onRmAdFailed(String message);

        void onRmAdClicked();

        void onRmAdDismissed();
    }

    interface ShowRewardedVideo extends Show {
        void onRmRewardedVideoCompleted();
    }
}

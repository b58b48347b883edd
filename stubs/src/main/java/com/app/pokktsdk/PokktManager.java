// Stand-in for the older Pokkt ads SDK's PokktManager: answers each call the Titanium module makes and
// reports through the delegates registered with it, posted to the main looper as the SDK answers later.
// Initialisation holds for the application it was made in; video and offerwall calls before it fail.
package com.app.pokktsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.app.pokktsdk.delegates.OfferwallCampaignDelegate;
import com.app.pokktsdk.delegates.VideoCampaignDelegate;
import com.app.pokktsdk.model.VideoResponse;
import com.app.pokktsdk.util.Logger;

import java.io.File;
import java.nio.file.Files;

/**
 * Keeps its state in static fields and answers through the registered delegates on the main
 * looper, with no network or screen work behind any call, unlike the Pokkt SDK.
 */
public class PokktManager {

    private static final float VIDEO_VC = 5f;
    private static final int OFFERWALL_COINS = 10;
    private static final String NOT_INITIALISED = "SDK not initialised";

    private static VideoCampaignDelegate videoDelegate;
    private static OfferwallCampaignDelegate offerwallDelegate;
    private static Context initialisedApp;
    private static boolean videoCached;
    private static int transactions;

    public static void setVideoCampaignDelegate(VideoCampaignDelegate delegate) {
        videoDelegate = delegate;
    }

    public static void setOfferwallCampaignDelegate(OfferwallCampaignDelegate delegate) {
        offerwallDelegate = delegate;
    }

    public static void initTellalin(Context context, PokktConfig config) {
        initialisedApp = context.getApplicationContext();
        Logger.d("PokktManager initialised for application " + config.getApplicationId());
    }

    private static boolean isInitialised(Context context) {
        return context != null && initialisedApp == context.getApplicationContext();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void setDebug(Context context, boolean debug) {
        Logger.setShouldLog(debug);
    }

    public static void startSession(Context context, PokktConfig config) {
        Logger.d("PokktManager session started for application " + config.getApplicationId());
    }

    public static void endSession() {
        Logger.d("PokktManager session ended");
    }

    public static void sendAppInfo(Context context, PokktConfig config) {
        Logger.d("PokktManager app info sent: " + config);
    }

    /**
     * Nothing is downloaded in this stub: for the initialised application it marks a video cached
     * and reports a fixed 5 vc, where the Pokkt SDK fetches a campaign.
     */
    public static void cacheVideoCampaign(Context context, PokktConfig config) {
        final boolean ready = isInitialised(context);
        post(new Runnable() {
            public void run() {
                if (ready) videoCached = true;
                if (videoDelegate == null) return;
                if (ready) videoDelegate.onDownloadCompleted(VIDEO_VC);
                else videoDelegate.onDownloadFailed(NOT_INITIALISED);
            }
        });
    }

    public static boolean isVideoAvailable() {
        return videoCached;
    }

    public static float getVideoVc(Context context) {
        return videoCached ? VIDEO_VC : 0f;
    }

    /**
     * No video is shown in this stub, unlike the Pokkt SDK; the display, completion, optional
     * gratification and close callbacks just follow one another in one posted task.
     */
    public static void playVideoCampaign(Context context, PokktConfig config) {
        final boolean incentivised = config.isIncentivised();
        videoCached = false;
        post(new Runnable() {
            public void run() {
                if (videoDelegate == null) return;
                videoDelegate.onVideoDisplayed();
                videoDelegate.onVideoCompleted();
                if (incentivised) videoDelegate.onVideoGratified(new VideoResponse("1", VIDEO_VC, "video-" + ++transactions));
                videoDelegate.onVideoClosed(false);
            }
        });
    }

    /**
     * No offerwall opens in this stub: it reports a fixed 10 coins and an immediate close, where
     * the Pokkt SDK shows its offerwall.
     */
    public static void getCoins(final Context context, PokktConfig config) {
        final boolean ready = isInitialised(context);
        post(new Runnable() {
            public void run() {
                if (offerwallDelegate == null) return;
                if (!ready) {
                    offerwallDelegate.requestFailed(NOT_INITIALISED);
                    return;
                }
                offerwallDelegate.earnedCoins(OFFERWALL_COINS);
                offerwallDelegate.onOfferwallClosed(context);
            }
        });
    }

    public static void getPendingCoins(Context context, PokktConfig config) {
        final boolean ready = isInitialised(context);
        post(new Runnable() {
            public void run() {
                if (offerwallDelegate == null) return;
                if (ready) offerwallDelegate.earnedCoins(OFFERWALL_COINS, "offerwall-" + ++transactions);
                else offerwallDelegate.requestFailed(NOT_INITIALISED);
            }
        });
    }

    public static void checkCampaignAvailable(final Context context, PokktConfig config) {
        final boolean ready = isInitialised(context);
        post(new Runnable() {
            public void run() {
                if (offerwallDelegate == null) return;
                if (ready) offerwallDelegate.onOfferwallCampaignCheck(context, true);
                else offerwallDelegate.requestFailed(NOT_INITIALISED);
            }
        });
    }

    /** Writes the log lines kept so far to pokkt_log.txt in the app's files folder. */
    public static void exportLog(Context context) {
        File file = new File(context.getFilesDir(), "pokkt_log.txt");
        try {
            Files.write(file.toPath(), Logger.getLines());
            Logger.d("PokktManager log exported to " + file);
        } catch (Exception e) {
            Logger.printStackTrace("PokktManager log export failed", e);
        }
    }
}

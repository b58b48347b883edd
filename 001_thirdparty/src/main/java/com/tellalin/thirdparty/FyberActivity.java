/*
 * Hosts a rewarded video for FyberNetwork. onCreate reads the AdConfig and AdNetworkInfo from the
 * launching intent, gets the video intent from FyberNetwork.getIntent and starts it for a result.
 * onActivityResult maps the returned ENGAGEMENT_STATUS to AdManager adCompleted or adSkipped. On
 * every path it then clears the stored intent with FyberNetwork.setIntent(null, ...), reports
 * adClosed and finishes.
 */
package com.tellalin.thirdparty;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;

/**
 * Activity to show Fyber Video Ad
 */

public class FyberActivity extends Activity {

    private static final String TAG = FyberActivity.class.getName();
    /**
     * Read from the "adRequestInfo" extra and needed again in onActivityResult and onDestroy.
     */
    private AdConfig adConfig;
    private AdNetworkInfo adNetworkInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isRewarded = false;
        try {
            // An extra of the wrong type throws ClassCastException, which the catch below handles.
            adConfig = (AdConfig) getIntent().getSerializableExtra("adRequestInfo");
            adNetworkInfo = (AdNetworkInfo) getIntent().getSerializableExtra("network");
            Intent intent = FyberNetwork.getIntent(adConfig);
            startActivityForResult(intent, FyberNetwork.REWARDED_VIDEO_REQUEST_CODE);
        } catch (Exception e) {
            // After any failure the stored intent is cleared, adClosed is reported and the
            // activity finishes, so no result is awaited.
            Logger.printStackTrace(TAG, e);
            FyberNetwork.setIntent(null, adConfig);
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            this.finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Other codes, such as RESULT_CANCELED, skip status handling but still reach the
            // finally block.
            if (resultCode == RESULT_OK && requestCode == FyberNetwork.REWARDED_VIDEO_REQUEST_CODE) {
                String offerStatus = data.getStringExtra("ENGAGEMENT_STATUS");
                if ("CLOSE_FINISHED".equals(offerStatus)) {
                    Logger.d(TAG + " The video has finished after completing. The user will be rewarded.");
                    AdManager.getInstance().adCompleted(adConfig, adNetworkInfo);
                } else if ("CLOSE_ABORTED".equals(offerStatus)) {
                    Logger.d(TAG + " Video has been skipped");
                    AdManager.getInstance().adSkipped(adConfig, adNetworkInfo);
                } else if ("ERROR".equals(offerStatus)) {
                    // ERROR only logs; adClosed is then sent with no completed or skipped event
                    // before it.
                    Logger.d(TAG + " The video was interrupted or failed to play due to an error.");
                }
            }
        } catch (Exception e) {
            Logger.printStackTrace(TAG, e);
        } finally {
            // The finally block runs for every result, so adClosed always follows any adCompleted
            // or adSkipped.
            FyberNetwork.setIntent(null, adConfig);
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing here too covers the activity being destroyed without onActivityResult running.
        FyberNetwork.setIntent(null, adConfig);
    }
}

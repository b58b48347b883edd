// Stand-in for the Tellalin ads SDK's AdManager: holds what the host sets (activity, third-party user
// id) and logs every ad event an adapter reports, so the example and tests can see them.
package com.tellalin.sdk;

import android.app.Activity;

import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;

import java.util.ArrayList;
import java.util.List;

public class AdManager {

    private static AdManager instance;
    private Activity assignedActivity;
    private String thirdPartyUserId;
    private final List<String> events = new ArrayList<>();

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public Activity getAssignedActivity() {
        return assignedActivity;
    }

    public void setAssignedActivity(Activity activity) {
        assignedActivity = activity;
    }

    public String getThirdPartyUserId() {
        return thirdPartyUserId;
    }

    public void setThirdPartyUserId(String userId) {
        thirdPartyUserId = userId;
    }

    /** Every event reported so far, oldest first, as "event screen format network [amount]". */
    public List<String> getEvents() {
        return events;
    }

    public void adDisplayed(AdConfig adConfig, AdNetworkInfo info) {
        log("adDisplayed", adConfig, info, null);
    }

    public void adCompleted(AdConfig adConfig, AdNetworkInfo info) {
        log("adCompleted", adConfig, info, null);
    }

    public void adGratified(AdConfig adConfig, double amount, AdNetworkInfo info) {
        log("adGratified", adConfig, info, amount);
    }

    public void adSkipped(AdConfig adConfig, AdNetworkInfo info) {
        log("adSkipped", adConfig, info, null);
    }

    public void adClosed(AdConfig adConfig, AdNetworkInfo info) {
        log("adClosed", adConfig, info, null);
    }

    private void log(String event, AdConfig adConfig, AdNetworkInfo info, Double amount) {
        String line = event + " " + (adConfig == null ? "null" : adConfig.screenName + " " + adConfig.adFormat)
                + " " + (info == null ? "null" : info.getName()) + (amount == null ? "" : " " + amount);
        events.add(line);
        Logger.i("AdManager " + line);
    }
}

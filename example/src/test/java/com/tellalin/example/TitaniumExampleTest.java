/*
 * Exercises the Titanium module through TitaniumHost, which runs comma-separated command scripts
 * and returns log, toast, proxy and notifyJS lines. Most tests filter that output by prefix with
 * only and compare the remainder, so they check just the events or SDK log lines of interest.
 * Initialisation needs a security key and an application id set before initTellalin, and caching
 * must come before playing videos or querying their value. Each test gets its own activity and
 * host because JUnit creates a new instance per test.
 */
package com.tellalin.example;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.app.pokktsdk.util.Logger;
import com.tellalin.titaniumandroid.TitaniumandroidModule;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** One test per job of the Titanium module, run through TitaniumHost as JavaScript joins the module. */
@RunWith(RobolectricTestRunner.class)
public class TitaniumExampleTest {

    /**
     * Sets both keys before initTellalin; the initTellalin test shows that an empty application id
     * makes initialisation fail.
     */
    private static final String INIT = "setSecurityKey key,setApplicationId app,initTellalin";
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final TitaniumHost host = new TitaniumHost(activity);

    /**
     * Splitting on commas lets one string script several commands, so a value in these scripts
     * cannot itself contain a comma.
     */
    private List<String> run(String lines) {
        return host.run(asList(lines.split(",")));
    }

    /**
     * Keeps the lines that start with prefix and strips it, so "notifyJS TellalinDownloadCompleted
     * 5.0" with prefix "notifyJS " becomes "TellalinDownloadCompleted 5.0".
     */
    private static List<String> only(String prefix, List<String> output) {
        List<String> lines = new ArrayList<>();
        for (String line : output) if (line.startsWith(prefix)) lines.add(line.substring(prefix.length()));
        return lines;
    }

    @Test
    public void registerCallbacks() {
        List<String> out = run(INIT);
        HashMap<String, Object> args = new HashMap<>();
        // notifyJS is given a plain string rather than a function, and the host is still expected
        // to report the availability event afterwards.
        args.put("notifyJS", "not a function");
        new TitaniumandroidModule().registerCallbacks(args);
        host.send("checkOfferWallCampaign", "");
        // out is read after host.send, so the assertion relies on the list returned by run still
        // collecting later output.
        assertEquals(asList("TellalinCampaignAvailability true"), only("notifyJS ", out));
    }

    @Test
    public void configurationCommands() {
        // Each name becomes a "set" command whose value is "v-" plus the name, so the app info can
        // be searched for every field.
        String[] names = {"SecurityKey", "ApplicationId", "ThirdPartyUserId", "CustomSkipMessage", "Name", "Age",
                "Sex", "MobileNo", "EmailAddress", "Location", "Birthday", "MaritalStatus", "FacebookId",
                "TwitterHandle", "Education", "Nationality", "Employment", "MaturityRating", "GoogleAnalyticsID",
                "MixPanelProjectToken", "FlurryApplicationKey"};
        List<String> lines = new ArrayList<>();
        for (String name : names) lines.add("set" + name + " v-" + name);
        // Mixed inputs check normalisation: TRUE is expected as true, setAutoCaching shows up as
        // autoCacheVideo, and integration type 1 as OFFERWALL.
        lines.addAll(asList("setAutoCaching true", "setCloseOnSuccessFlag TRUE", "setSkipEnabled true",
                "setBackButtonDisabled true", "setDefaultSkipTime 7", "setIntegrationType 1",
                "setSelectedAnalyticsType MIXPANEL", "sendAppInfo"));
        String sent = only("log PokktManager app info sent: ", host.run(lines)).get(0);
        for (String name : names) {
            // The expected key lowercases the first letter, so "EmailAddress" must appear as
            // "emailAddress=v-EmailAddress".
            assertTrue(name, sent.contains(Character.toLowerCase(name.charAt(0)) + name.substring(1) + "=v-" + name));
        }
        for (String value : asList("autoCacheVideo=true", "closeOnSuccessFlag=true", "skipEnabled=true",
                "backButtonDisabled=true", "defaultSkipTime=7", "integrationType=OFFERWALL", "selectedAnalyticsType=MIXPANEL")) {
            assertTrue(value, sent.contains(value));
        }
    }

    @Test
    public void initTellalin() {
        // The first initTellalin runs with an empty application id; caching after it should fail,
        // and only the second attempt, with "app", succeeds.
        List<String> out = run("setSecurityKey key,setApplicationId ,initTellalin,cacheVideoCampaign,"
                + "setApplicationId app,initTellalin,cacheVideoCampaign");
        assertTrue(out.contains("log cannot initialize tellalin, invalid configuration!"));
        assertTrue(out.contains("log PokktManager initialised for application app"));
        // The failed download carries an empty payload, while the successful one reports 5.0.
        assertEquals(asList("TellalinDownloadFailed ", "TellalinDownloadCompleted 5.0"), only("notifyJS ", out));
    }

    @Test
    public void debugLogToastAndExport() throws Exception {
        // With debug on, showLog, showToast and exportLog should produce a log line, a toast line
        // and a file on disk.
        List<String> out = run("setDebug true,showLog hello,showToast Welcome,exportLog");
        assertTrue(out.contains("log hello"));
        assertTrue(out.contains("toast Welcome"));
        // exportLog is expected to write the logged text into pokkt_log.txt in the activity's
        // files directory.
        assertTrue(Files.readAllLines(new File(activity.getFilesDir(), "pokkt_log.txt").toPath()).contains("hello"));
        assertTrue(Logger.getShouldLog());
    }

    @Test
    public void sessionsAndAppInfo() {
        // The three SDK lines must come in order: session start, app info, session end.
        List<String> out = run("setApplicationId app5,startSession,sendAppInfo,endSession");
        List<String> sdk = only("log PokktManager ", out);
        assertEquals("session started for application app5", sdk.get(0));
        assertTrue(sdk.get(1).startsWith("app info sent: {") && sdk.get(1).contains("applicationId=app5"));
        assertEquals("session ended", sdk.get(2));
    }

    @Test
    public void cacheAndPlayVideos() {
        // One cache serves one getVideo menu; the second getVideo menu adds no notifyJS line, and
        // the non-incentivised play after a new cache has no Gratified event.
        List<String> out = run(INIT + ",cacheVideoCampaign,getVideo menu,getVideo menu,cacheVideoCampaign,getVideoNonIncent end");
        assertEquals(asList("TellalinDownloadCompleted 5.0", "TellalinVideoDisplayed true", "TellalinVideoCompleted Video completed!",
                "TellalinVideoGratified 5.0", "TellalinVideoClosed Video closed!", "TellalinDownloadCompleted 5.0",
                "TellalinVideoDisplayed true", "TellalinVideoCompleted Video completed!", "TellalinVideoClosed Video closed!"),
                only("notifyJS ", out));
    }

    @Test
    public void offerwall() {
        // getCoins before a valid init fails with 0; after INIT the same call returns 10, and
        // pending coins and campaign availability follow.
        List<String> events = only("notifyJS ", run("setSecurityKey ,initTellalin,getCoins asset,"
                + INIT + ",getCoins asset,getPendingCoins,checkOfferWallCampaign"));
        assertEquals(asList("TellalinCoinResponseFailed 0", "TellalinCoinResponse 10", "TellalinOfferwallClosed "),
                events.subList(0, 3));
        // Only the prefix of the transaction id line is compared.
        assertTrue(events.get(3).startsWith("TellalinCoinResponseWithTransId 10,offerwall-"));
        assertEquals("TellalinCampaignAvailability true", events.get(4));
        assertEquals(5, events.size());
    }

    @Test
    public void videoAvailabilityValueAndVersion() {
        List<String> out = run(INIT + ",cacheVideoCampaign");
        // The last output line reports video availability, video value and SDK version together
        // after a single cache.
        assertEquals("isVideoAvailable=true getVideoVc=5.0 getTellalinSDKVersion=stand-in 1.0", out.get(out.size() - 1));
    }

    @Test
    public void exampleProxy() {
        // The layout word maps to an arrangement only on an exact match: "Horizontal" with a
        // capital H gives DEFAULT. The rest of the line becomes the logged message.
        List<String> out = only("proxy ", run("proxy horizontal Hi there,proxy vertical V,proxy Horizontal O"));
        assertEquals(asList("layout=horizontal arrangement=HORIZONTAL autoFillsWidth=true autoFillsHeight=true",
                "log example created with message: Hi there",
                "layout=vertical arrangement=VERTICAL autoFillsWidth=true autoFillsHeight=true",
                "log example created with message: V",
                "layout=Horizontal arrangement=DEFAULT autoFillsWidth=true autoFillsHeight=true",
                "log example created with message: O"), out);
    }
}

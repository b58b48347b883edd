/*
 * Parses the whole script before acting, then drives one adapter in a fixed order: AdManager
 * setup, creation by reflection, initNetwork, then a support check per request. After every
 * adapter call, runLooper drains the main looper, plays any activities the adapter started, and
 * prints AdManager events that are new since eventsSeen. Recorder callbacks and those events all
 * go through print, so the returned list is the run's complete transcript in call order.
 */
package com.tellalin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.banners.BannerUnit;
import com.tellalin.sdk.banners.TellalinBannerView;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Does what the Tellalin ads SDK does with an adapter, and no more: sets the activity and user id on
 * AdManager, creates the adapter by class name, initialises it, then caches and shows each request
 * (or loads and destroys a banner). Every result and every AdManager event becomes an output line.
 *
 * Input lines: "network CLASS", "data KEY=VALUE", "userId ID", "request FORMAT rewarded|plain SCREEN".
 */
public class ThirdpartyHost {

    private final Activity activity;
    private final List<String> output = new ArrayList<>();
    /**
     * Index of the first AdManager event not yet printed. It is set just before initNetwork, so
     * events already held by the shared singleton are never printed.
     */
    private int eventsSeen;

    public ThirdpartyHost(Activity activity) {
        this.activity = activity;
    }

    public List<String> run(List<String> input) throws Exception {
        String networkClass = null;
        String userId = null;
        Map<String, String> customData = new LinkedHashMap<>();
        List<AdConfig> requests = new ArrayList<>();
        for (String line : input) {
            // Splits into at most two words, the keyword and the rest with its inner spaces kept.
            // A blank line yields one empty word and is skipped.
            String[] words = line.trim().split("\\s+", 2);
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            String rest = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "network": networkClass = rest; break;
                case "userId": userId = rest; break;
                case "data":
                    int eq = rest.indexOf('=');
                    // Splits at the first '=' only, so "a=b=c" stores key a and value b=c. A line
                    // with no '=' makes substring(0, -1) throw. A repeated key keeps its first
                    // position but takes the last value.
                    customData.put(rest.substring(0, eq), rest.substring(eq + 1));
                    break;
                case "request":
                    String[] parts = rest.split("\\s+");
                    // Needs three words: a format name matched case-sensitively by valueOf,
                    // "rewarded" (any other word means plain), and the screen. Fewer words throw.
                    requests.add(new AdConfig(AdFormat.valueOf(parts[0]), "rewarded".equals(parts[1]), parts[2]));
                    break;
                default: throw new IllegalArgumentException("Unknown input line: " + line);
            }
        }

        // Both are set on the singleton before the adapter class is loaded or instantiated, so
        // they are in place before any adapter code runs.
        AdManager.getInstance().setAssignedActivity(activity);
        AdManager.getInstance().setThirdPartyUserId(userId);
        // With no network line, networkClass is null and Class.forName throws. The class needs a
        // public no-argument constructor and must implement AdNetwork, or the cast throws.
        AdNetwork network = (AdNetwork) Class.forName(networkClass).newInstance();
        String name = network.getClass().getSimpleName();
        eventsSeen = AdManager.getInstance().getEvents().size();
        network.initNetwork(activity, new AdNetworkInfo(name, customData));
        // Runs queued work before isInitialised is read, so initialisation that completes on the
        // main looper is reported as finished.
        runLooper();
        print("initNetwork " + name + " isInitialised=" + network.isInitialised());
        for (AdConfig adConfig : requests) {
            boolean supported = network.supportsAdConfig(adConfig);
            print("request " + adConfig + " supportsAdConfig=" + supported);
            // An unsupported request prints only its request line, as the AdColony banner test
            // expects.
            if (!supported) continue;
            if (adConfig.adFormat == AdFormat.BANNER) {
                TellalinBannerView container = new TellalinBannerView(activity);
                // Width -1 is MATCH_PARENT and height -2 is WRAP_CONTENT. The container is
                // attached to the activity before the load.
                activity.addContentView(container, new android.view.ViewGroup.LayoutParams(-1, -2));
                network.loadBannerAd(adConfig, new BannerUnit(container), new Recorder<AdCampaign>("loadBannerAd"));
                runLooper();
                print("banner views in container=" + container.getChildCount());
                // The child count is read again after destroy. Adapters differ here: some leave
                // the view (count stays 1), others remove it (count 0).
                network.destroyBannerAd(adConfig);
                runLooper();
                print("destroyBannerAd views in container=" + container.getChildCount());
            } else {
                network.cacheAd(adConfig, new Recorder<Double>("cacheAd"));
                runLooper();
                // Read after cacheAd's callbacks have run. The value Recorder printed for
                // onSuccess can differ from getAdVC, e.g. 0.0 against 10.0 for a rewarded AdMob
                // video.
                print("isAdCached=" + network.isAdCached(adConfig) + " getAdVC=" + network.getAdVC(adConfig));
                network.showAd(adConfig, new Recorder<Void>("showAd"));
                runLooper();
            }
        }
        return output;
    }

    /**
     * Runs everything posted to the main looper and every activity started meanwhile, printing the
     * AdManager events it brought.
     */
    public void runLooper() {
        // Activities run first, so events raised while they run or return results are printed in
        // the same drain.
        runActivities(activity);
        List<String> events = AdManager.getInstance().getEvents();
        while (eventsSeen < events.size()) {
            print("event " + events.get(eventsSeen++));
        }
    }

    /**
     * Plays Android's part for started activities: runs each one (and those it starts), then hands a
     * finished one's result back to the caller that asked for it. Intents naming no class are left.
     */
    private void runActivities(Activity caller) {
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        IntentForResult started;
        // Each call pops one recorded start, so the loop ends once the caller has no unhandled
        // starts. A start whose intent names no component is popped and dropped.
        while ((started = shadowOf(caller).getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() == null) continue;
            Activity callee;
            try {
                // The callee is built with the exact intent it was started with and taken through
                // setup: create, start and resume.
                callee = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                        .asSubclass(Activity.class), started.intent).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Recursion plays any activities the callee starts before its own result is read.
            runActivities(callee);
            // A negative request code means no result was asked for. A callee that has not
            // finished returns nothing and is left as built.
            if (started.requestCode >= 0 && callee.isFinishing()) {
                shadowOf(caller).receiveResult(started.intent, shadowOf(callee).getResultCode(),
                        shadowOf(callee).getResultIntent());
                // Delivering the result may post more tasks in the caller; these run before the
                // next start is popped.
                shadowOf(Looper.getMainLooper()).runToEndOfTasks();
            }
        }
    }

    private void print(String line) {
        output.add(line);
        // Every line is both kept for the returned transcript and echoed to standard output.
        System.out.println(line);
    }

    /**
     * Non-static so it can reach print. Each callback line is prefixed with the call it answers,
     * and a null success value prints as "null", as banner loads show.
     */
    private class Recorder<S> implements Callbacks.WithSuccessAndFailure<S, String> {
        private final String call;

        Recorder(String call) {
            this.call = call;
        }

        @Override
        public void onSuccess(S success) {
            print(call + " onSuccess " + success);
        }

        @Override
        public void onFailure(String failure) {
            print(call + " onFailure " + failure);
        }
    }
}

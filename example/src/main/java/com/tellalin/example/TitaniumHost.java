/*
 * Registers the notifyJS callback before any command, so events caused by the first command are
 * printed too. Command lines are sent through send as they are read. Proxy lines are held until
 * after the availability query. Each step's output follows its notifyNative line, so every command
 * is followed by exactly the events, log lines and toast it caused.
 */
package com.tellalin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.app.pokktsdk.util.Logger;
import com.tellalin.titaniumandroid.ExampleProxy;
import com.tellalin.titaniumandroid.TitaniumandroidModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.view.TiCompositeLayout;
import org.appcelerator.titanium.view.TiUIView;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Does what Titanium and the app's JavaScript do with the module, and no more: makes the activity
 * Titanium's current one, creates TitaniumandroidModule, registers a notifyJS function that prints each
 * event, sends each command through notifyNative, then asks isVideoAvailable, getVideoVc and
 * getTellalinSDKVersion and builds an ExampleProxy for each proxy line. After each command (and the main
 * looper) it prints the events, then the SDK log lines, then the latest toast if any was shown.
 *
 * Input lines: "OPERATION PARAMS" (PARAMS may hold spaces or be left out), "proxy LAYOUT MESSAGE".
 */
public class TitaniumHost {

    private final Activity activity;
    private final List<String> output = new ArrayList<>();
    private TitaniumandroidModule module;
    /**
     * Logger lines written before this host was built are skipped; only lines logged during its
     * commands are printed.
     */
    private int logsSeen = Logger.getLines().size();
    /**
     * Compared with the toast count rather than printed per toast. Several toasts in one step
     * produce a single line holding the latest text.
     */
    private int toastsSeen;

    public TitaniumHost(Activity activity) {
        this.activity = activity;
    }

    public List<String> run(List<String> input) {
        // The activity is made current before the module is created or called.
        TiApplication.setCurrentActivity(activity);
        module = new TitaniumandroidModule();
        HashMap<String, Object> callbacks = new HashMap<>();
        // Prints the operation and params entries of each event map the module hands back.
        callbacks.put("notifyJS", (KrollFunction) (krollObject, event) ->
                print("notifyJS " + event.get("operation") + " " + event.get("params")));
        module.registerCallbacks(callbacks);
        List<String[]> proxies = new ArrayList<>();
        for (String line : input) {
            String[] words = line.trim().split("\\s+", 2);
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            String params = words.length > 1 ? words[1] : "";
            // The layout is the first word and the message is everything after it. A proxy line
            // with no message gets an empty one.
            if (words[0].equals("proxy")) proxies.add(params.split("\\s+", 2));
            else send(words[0], params);
        }
        // Queried once, after every command has run, so the values reflect the state those
        // commands left.
        print("isVideoAvailable=" + module.isVideoAvailable() + " getVideoVc=" + module.getVideoVc()
                + " getTellalinSDKVersion=" + module.getTellalinSDKVersion());
        for (String[] proxy : proxies) {
            createProxy(proxy[0], proxy.length > 1 ? proxy[1] : "");
        }
        return output;
    }

    /** Sends one command as JavaScript does, then runs the main looper. */
    public void send(String operation, String params) {
        print("notifyNative " + operation + " " + params);
        HashMap<String, Object> args = new HashMap<>();
        args.put("operation", operation);
        args.put("params", params);
        module.notifyNative(args);
        // Runs queued main-looper work, so callbacks, log lines and toasts posted by the command
        // appear before this step's output ends.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        List<String> logs = Logger.getLines();
        while (logsSeen < logs.size()) {
            // logsSeen advances, so each log line is printed once across all commands.
            print("log " + logs.get(logsSeen++));
        }
        if (toastsSeen < ShadowToast.shownToastCount()) {
            toastsSeen = ShadowToast.shownToastCount();
            print("toast " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void createProxy(String layout, String message) {
        KrollDict dict = new KrollDict();
        dict.put("layout", layout);
        dict.put("message", message);
        ExampleProxy proxy = new ExampleProxy();
        proxy.handleCreationDict(dict);
        TiUIView view = proxy.createView(activity);
        // Throws ClassCastException if the view's native view is not a TiCompositeLayout.
        TiCompositeLayout nativeView = (TiCompositeLayout) view.getNativeView();
        print("proxy layout=" + layout + " arrangement=" + nativeView.getArrangement()
                + " autoFillsWidth=" + view.getLayoutParams().autoFillsWidth
                + " autoFillsHeight=" + view.getLayoutParams().autoFillsHeight);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ExampleProxy");
        // Prints the newest log entry under the ExampleProxy tag. If there is none, get(-1)
        // throws.
        print("proxy log " + logs.get(logs.size() - 1).msg);
    }

    private void print(String line) {
        output.add(line);
        System.out.println(line);
    }
}

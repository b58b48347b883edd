/*
 * Tests how TitaniumandroidModule dispatches notifyNative operations, handles bad input and
 * delivers events through the notifyJS callback. register() installs a KrollFunction that appends
 * "operation params" for each event, and send() builds the argument map from alternating keys and
 * values. Config changes are detected by comparing TellalinNativeExtension.config.toString()
 * before and after, and logging through the last of Logger.getLines(). The config and notifyJS are
 * static, so state carries between tests unless a test resets it.
 */
package com.tellalin.titaniumandroid;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.app.pokktsdk.model.VideoResponse;
import com.app.pokktsdk.util.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.appcelerator.kroll.KrollFunction;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the module's jobs rest on: dispatch, error paths and event delivery. */
@RunWith(RobolectricTestRunner.class)
public class TitaniumandroidModuleTest {

    private final List<String> events = new ArrayList<>();
    private final TitaniumandroidModule module = new TitaniumandroidModule();

    private void register() {
        HashMap<String, Object> args = new HashMap<>();
        // The callback joins the event map's "operation" and "params" entries into one string.
        args.put("notifyJS", (KrollFunction) (krollObject, event) -> events.add(event.get("operation") + " " + event.get("params")));
        module.registerCallbacks(args);
    }

    private void send(String... keysAndValues) {
        HashMap<String, Object> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) args.put(keysAndValues[i], keysAndValues[i + 1]);
        module.notifyNative(args);
    }

    private static String lastLog() {
        // Reads the newest log line; throws IndexOutOfBoundsException if nothing has been logged
        // yet.
        return Logger.getLines().get(Logger.getLines().size() - 1);
    }

    @Test
    public void unknownOperationIsOnlyLogged() {
        register();
        String config = TellalinNativeExtension.config.toString();
        // Operation names match case-sensitively: "setname" is unknown, so it is logged, and the
        // config and events stay as they were.
        send("operation", "setname", "params", "x");
        assertEquals("Unknown operation requested : setname, with param: x", lastLog());
        assertEquals(config, TellalinNativeExtension.config.toString());
        assertTrue(events.isEmpty());
    }

    @Test
    public void missingKeyIsCaught() {
        TellalinNativeExtension.config.setName("before");
        // Without a "params" key the handler fails with a NullPointerException, which is caught
        // and logged, and the name stays "before".
        send("operation", "setName");
        assertTrue(lastLog().contains("NullPointerException"));
        assertTrue(TellalinNativeExtension.config.toString().contains("name=before"));
    }

    @Test
    public void badNumbersAndAnalyticsNamesDoNotReachTheConfig() {
        // Valid values are set first so the snapshot holds a known state.
        send("operation", "setIntegrationType", "params", "1");
        send("operation", "setDefaultSkipTime", "params", "5");
        String config = TellalinNativeExtension.config.toString();
        // "two" is not an integer, "5.5" is not whole, and "mixpanel" is not an accepted analytics
        // name; none of them changes the config.
        send("operation", "setIntegrationType", "params", "two");
        send("operation", "setDefaultSkipTime", "params", "5.5");
        send("operation", "setSelectedAnalyticsType", "params", "mixpanel");
        assertEquals(config, TellalinNativeExtension.config.toString());
    }

    @Test
    public void gratifiedWithOtherCoinStatusSendsNothing() {
        register();
        // A gratification with this status sends no event to JavaScript.
        new VideoEventsHandler().onVideoGratified(new VideoResponse("0", 5f, "t1"));
        assertTrue(events.isEmpty());
    }

    @Test
    public void eventsBeforeRegisterCallbacksAreDropped() throws Exception {
        // notifyJS is static and may hold a callback from an earlier test; clearing it by
        // reflection gives a real "not yet registered" state.
        Field notifyJS = TitaniumandroidModule.class.getDeclaredField("notifyJS");
        notifyJS.setAccessible(true);
        notifyJS.set(null, null);
        // With no callback the event is dropped, not queued: after register only "Late 2" arrives.
        TellalinNativeExtension.NotifyTitanium("Early", "1");
        register();
        TellalinNativeExtension.NotifyTitanium("Late", "2");
        assertEquals(asList("Late 2"), events);
    }
}

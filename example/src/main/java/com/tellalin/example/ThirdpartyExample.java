/*
 * Builds a set-up blank Activity and feeds every line of the input file to ThirdpartyHost. Nothing
 * is asserted, so the run fails only if parsing or an adapter call throws.
 */
package com.tellalin.example;

import android.app.Activity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The thirdparty example: runs the ads SDK host's part for one adapter, from the input file named by
 * the system property "input", under Robolectric (the Android host here).
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdpartyExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // If the "input" property is unset, Paths.get receives null and throws. The returned
        // transcript is dropped here, so results reach only standard output.
        new ThirdpartyHost(activity).run(Files.readAllLines(Paths.get(System.getProperty("input")), StandardCharsets.UTF_8));
    }
}

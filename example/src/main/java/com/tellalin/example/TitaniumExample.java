/*
 * Builds a set-up blank Activity and feeds every line of the input file to TitaniumHost. Nothing
 * is asserted, so the run fails only if a command, proxy or query throws.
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
 * The Titanium example: runs Titanium's and the JavaScript's part for TitaniumandroidModule, from the
 * input file named by the system property "input", under Robolectric (the Android host here).
 */
@RunWith(RobolectricTestRunner.class)
public class TitaniumExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // If the "input" property is unset, Paths.get receives null and throws. The returned
        // transcript is dropped, so results reach only standard output.
        new TitaniumHost(activity).run(Files.readAllLines(Paths.get(System.getProperty("input")), StandardCharsets.UTF_8));
    }
}

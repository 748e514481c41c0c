/*
 * Replays a script of plugin calls against one started MainActivity, one line at a time, so the
 * answers can be read in order.
 */
package com.solnerex.robotics.ts.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app in its host, Robolectric, and plays the web page: each line of the file named by
 * -Dcalls is "<plugin> <method> <JSON data>", sent through the activity's Bridge. Each answer and
 * event is printed as it arrives, after the call that got it. Not one of the tests:
 * mvn -q test -Dtest=Launcher -Dcalls=src/test/java/com/solnerex/robotics/ts/app/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without a calls property, getProperty gives null and Paths.get throws, so the run fails
        // before any call is sent.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // A limit of three keeps the JSON whole even when it holds spaces: "BlePlugin
            // startScan {"services": ["180D"]}" splits into the plugin, the method and the full
            // JSON.
            String[] parts = line.trim().split(" ", 3);
            // Blank lines, and lines with only a plugin name, are skipped.
            if (parts.length < 2) {
                continue;
            }
            // A line with no JSON part sends an empty object.
            JSONObject data = new JSONObject(parts.length == 3 ? parts[2] : "{}");
            activity.getBridge().callPluginMethod(parts[0], new PluginCall(parts[1], data,
                    (call, answer, error) -> System.out.println(line + " -> " + (error == null ? answer : "error: " + error))));
            // Runs the work queued on the main looper, such as anything passed to
            // executeOnMainThread, before the next line is sent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

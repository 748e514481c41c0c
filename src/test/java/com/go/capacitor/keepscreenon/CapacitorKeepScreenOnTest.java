/*
 * Exercises the CapacitorKeepScreenOn plugin through the same Bridge the web page uses, and checks
 * each answer against the window's FLAG_KEEP_SCREEN_ON bit. JUnit builds a new instance for each
 * test, so every test gets its own started MainActivity and WebPage.
 */
package com.go.capacitor.keepscreenon;

import static org.junit.Assert.assertEquals;

import android.view.WindowManager;

import com.solnerex.robotics.ts.app.MainActivity;
import com.solnerex.robotics.ts.app.WebPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CapacitorKeepScreenOnTest {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebPage page = new WebPage(activity);

    private boolean flagSet() {
        // Masks out every other window flag, so flags that MainActivity sets itself don't change
        // the result.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void enableSetsTheFlag() throws Exception {
        page.call("CapacitorKeepScreenOn", "enable", "{}");
        assertEquals("enable {\"isEnabled\":true}", page.last());
        assertEquals(true, flagSet());
    }

    @Test
    public void disableClearsTheFlag() throws Exception {
        // Enabling first gives disable a set flag to clear; without it the test would pass even if
        // disable did nothing.
        page.call("CapacitorKeepScreenOn", "enable", "{}");
        page.call("CapacitorKeepScreenOn", "disable", "{}");
        assertEquals("disable {\"isEnabled\":false}", page.last());
        assertEquals(false, flagSet());
    }

    @Test
    public void getStateReportsTheFlagInEffect() throws Exception {
        page.call("CapacitorKeepScreenOn", "getState", "{}");
        assertEquals("getState {\"isEnabled\":false}", page.last());
        // Sets the flag on the window directly, so the second getState can only report true by
        // reading the window, not from the plugin's own last call.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        page.call("CapacitorKeepScreenOn", "getState", "{}");
        assertEquals("getState {\"isEnabled\":true}", page.last());
        assertEquals(true, flagSet());
    }
}

/*
 * Checks what MainActivity sets up when it starts: its three plugins registered in the Bridge
 * under their simple class names, and immersive system UI flags on the decor view. The activity is
 * expected to put these flags back when the bars return or the window regains focus.
 */
package com.solnerex.robotics.ts.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.go.capacitor.keepscreenon.CapacitorKeepScreenOn;
import com.solnerex.utunnel.Utunnel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import xyz.lorsator.capacitorble.BlePlugin;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This is the exact value expected: assertEquals compares the whole int, so one flag too many
     * or too few fails.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final View decorView = activity.getWindow().getDecorView();

    @Test
    public void startRegistersThePluginsAndGoesImmersive() throws Exception {
        assertTrue(activity.getBridge().getPlugin("BlePlugin") instanceof BlePlugin);
        assertTrue(activity.getBridge().getPlugin("CapacitorKeepScreenOn") instanceof CapacitorKeepScreenOn);
        assertTrue(activity.getBridge().getPlugin("Utunnel") instanceof Utunnel);
        assertEquals(IMMERSIVE, decorView.getSystemUiVisibility());

        WebPage page = new WebPage(activity);
        // Utunnel has no method called connect, so the Bridge answers with its not-a-method error
        // and invokes nothing.
        page.call("Utunnel", "connect", "{}");
        assertEquals("connect error: method connect is not a method of Utunnel", page.last());
    }

    @Test
    public void barsComingBackOrFocusReturningReapplyTheFlags() {
        // A change that still keeps FULLSCREEN is expected to leave the flags as they are.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        decorView.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, decorView.getSystemUiVisibility());

        // Clearing every flag, as happens when the bars come back, is expected to restore the full
        // IMMERSIVE set.
        decorView.setSystemUiVisibility(0);
        decorView.dispatchSystemUiVisibilityChanged(0);
        assertEquals(IMMERSIVE, decorView.getSystemUiVisibility());

        // Clears the flags without a visibility event, so only the focus gain can bring them back.
        decorView.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertEquals(IMMERSIVE, decorView.getSystemUiVisibility());
    }
}

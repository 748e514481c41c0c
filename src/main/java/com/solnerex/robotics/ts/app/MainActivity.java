/*
 * Starts the Capacitor bridge with the BLE, keep-screen-on and tunnel plugins registered, so the
 * web layer can call them. It also keeps the window in immersive fullscreen, reapplying one fixed
 * set of system UI flags at start, whenever the bars reappear and whenever the window regains
 * focus.
 */
package com.solnerex.robotics.ts.app;

import android.os.Bundle;
import android.view.View;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import com.go.capacitor.keepscreenon.CapacitorKeepScreenOn;
import com.solnerex.utunnel.Utunnel;

import java.util.ArrayList;

import xyz.lorsator.capacitorble.BlePlugin;

public class MainActivity extends BridgeActivity {

  private View decorView;
  /**
   * The layout flags keep content laid out as if the bars were hidden; the hide flags remove the
   * bars; IMMERSIVE_STICKY lets a swipe show them only briefly.
   */
  private final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Only plugin classes listed here are reachable from JavaScript; init runs after
    // super.onCreate.
    this.init(savedInstanceState, new ArrayList<Class<? extends Plugin>>() {{
      add(BlePlugin.class);
      add(CapacitorKeepScreenOn.class);
      add(Utunnel.class);
    }});

    // Keeps the app in immersive fullscreen, re-hiding the system bars whenever they reappear.
    this.decorView = getWindow().getDecorView();
    this.decorView.setSystemUiVisibility(this.flags); // Hide the toolbars.
    this.decorView.setOnSystemUiVisibilityChangeListener(
            new View.OnSystemUiVisibilityChangeListener() {
              @Override
              public void onSystemUiVisibilityChange(int visibility) {
                // Only the FULLSCREEN bit is tested: once it is cleared, meaning the bars are
                // showing, the full flag set is applied again.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                  MainActivity.this.decorView.setSystemUiVisibility(MainActivity.this.flags);
                }
              }
            });

  }

  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Regaining focus, for example after a dialog or after returning to the app, reapplies the
    // flags, which the system may have reset.
    if (hasFocus) {
      this.decorView.setSystemUiVisibility(this.flags);
    }
  }
}

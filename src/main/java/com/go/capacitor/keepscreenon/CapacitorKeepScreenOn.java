/*
 * Lets the web layer switch the activity window's keep-screen-on flag on or off and read it back.
 * Each of the three plugin methods posts a runnable to the main thread through the bridge. That
 * runnable changes or reads FLAG_KEEP_SCREEN_ON on the window, then resolves the call with an
 * object whose isEnabled entry is read back from the window attributes.
 */
package com.go.capacitor.keepscreenon;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

@NativePlugin
public class CapacitorKeepScreenOn extends Plugin {

    private Activity activity;


    @PluginMethod
    public void enable(final PluginCall call){
        activity = getActivity();
        // Window flags are changed on the main thread, so the call resolves later from the posted
        // runnable, not when enable returns.
        bridge.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                Window window = getActivity().getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                // isEnabled comes from the flags the window now holds, not from the requested
                // change.
                int flags = window.getAttributes().flags;
                Boolean isSet = (flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
                JSObject ret = new JSObject();
                ret.put("isEnabled", isSet);

                call.success(ret);
            }
        });
    }


    @PluginMethod
    public void disable(final PluginCall call){
        activity = getActivity();
        bridge.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                Window window = getActivity().getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                int flags = window.getAttributes().flags;
                Boolean isSet = (flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
                JSObject ret = new JSObject();
                ret.put("isEnabled", isSet);

                call.success(ret);
            }
        });
    }


    /**
     * Changes nothing; it only reports the current flag in the same isEnabled shape that enable
     * and disable return.
     */
    @PluginMethod
    public void getState(final PluginCall call){
        activity = getActivity();
        bridge.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                Window window = getActivity().getWindow();
                int flags = window.getAttributes().flags;
                Boolean isSet = (flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
                JSObject ret = new JSObject();
                ret.put("isEnabled", isSet);

                call.success(ret);
            }
        });

    }
}

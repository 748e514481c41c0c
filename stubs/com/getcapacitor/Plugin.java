// Stand-in for Capacitor's Android runtime (com.getcapacitor), which is not served: only what the app calls.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the native plugins. The Bridge sets the bridge field when it registers the plugin.
 */
public class Plugin {

    protected Bridge bridge;

    private PluginCall savedCall;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public boolean hasPermission(String permission) {
        return getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void saveCall(PluginCall call) {
        savedCall = call;
    }

    public PluginCall getSavedCall() {
        return savedCall;
    }

    public void freeSavedCall() {
        savedCall = null;
    }

    public void pluginRequestPermission(String permission, int requestCode) {
        getActivity().requestPermissions(new String[]{permission}, requestCode);
    }

    /**
     * Starts the activity only; a plugin that wants the call back in handleOnActivityResult saves it
     * itself with saveCall.
     */
    public void startActivityForResult(PluginCall call, Intent intent, int requestCode) {
        getActivity().startActivityForResult(intent, requestCode);
    }

    protected void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Answers each listener call registered for the event. No plugin here asks to retain events
     * that no listener receives, so retain is not kept.
     */
    protected void notifyListeners(String eventName, JSObject data, boolean retain) {
        for (PluginCall listener : listeners.getOrDefault(eventName, new ArrayList<>())) {
            listener.success(data);
        }
    }

    /**
     * The web page registers a listener for {eventName}; the call is kept and answered per event.
     */
    @PluginMethod
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName", null);
        // Nothing removes listeners in this stub, while Capacitor's Plugin also offers
        // removeAllListeners.
        listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(call);
    }
}

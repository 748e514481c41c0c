// Stand-in for Capacitor's Android runtime (com.getcapacitor), which is not served: only what the app calls.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the registered plugins, each under its class's simple name, and carries the web page's
 * calls to them and Android's results back to the plugin that asked.
 */
public class Bridge {

    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public Bridge(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        try {
            Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
            plugin.bridge = this;
            plugins.put(pluginClass.getSimpleName(), plugin);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot register " + pluginClass.getName(), e);
        }
    }

    public Plugin getPlugin(String pluginName) {
        return plugins.get(pluginName);
    }

    public void executeOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * The web page's way in: invokes the plugin's @PluginMethod named by the call.
     */
    public void callPluginMethod(String pluginName, PluginCall call) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.error("plugin " + pluginName + " is not registered");
            return;
        }
        Method method;
        try {
            method = plugin.getClass().getMethod(call.getMethodName(), PluginCall.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.error("method " + call.getMethodName() + " is not a method of " + pluginName);
            return;
        }
        try {
            // Runs the plugin method at once on the caller's thread, whereas Capacitor's Bridge
            // hands plugin calls to its own background thread; here, answers can arrive before
            // callPluginMethod returns.
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(pluginName + "." + call.getMethodName() + " failed", e);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Plugin plugin = pluginFor(requestCode);
        if (plugin != null) {
            plugin.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Plugin plugin = pluginFor(requestCode);
        if (plugin != null) {
            plugin.handleOnActivityResult(requestCode, resultCode, data);
        }
    }

    private Plugin pluginFor(int requestCode) {
        for (Plugin plugin : plugins.values()) {
            NativePlugin annotation = plugin.getClass().getAnnotation(NativePlugin.class);
            for (int code : annotation.requestCodes()) {
                if (code == requestCode) {
                    return plugin;
                }
            }
        }
        return null;
    }
}

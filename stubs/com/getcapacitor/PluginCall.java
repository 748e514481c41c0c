// Stand-in for Capacitor's Android runtime (com.getcapacitor), which is not served: only what the app calls.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One call from the web page: the method's name, its data, and the way back to the caller. A
 * listener call is answered once per event.
 */
public class PluginCall {

    /**
     * The web page's side of a call, which receives its answers: data on success, else the error.
     */
    public interface Callback {
        void answer(PluginCall call, JSObject data, String error);
    }

    private final String methodName;
    private final JSONObject data;
    private final Callback callback;

    public PluginCall(String methodName, JSONObject data, Callback callback) {
        this.methodName = methodName;
        this.data = data;
        this.callback = callback;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getString(String key, String defaultValue) {
        // optString turns a number into text, so {"address":5} gives "5"; Capacitor's getString
        // returns the default for any value that is not a string.
        return data.isNull(key) ? defaultValue : data.optString(key);
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        return data.isNull(key) ? defaultValue : data.optBoolean(key);
    }

    public JSArray getArray(String key, JSArray defaultValue) {
        JSONArray array = data.optJSONArray(key);
        if (array == null) {
            return defaultValue;
        }
        JSArray ret = new JSArray();
        for (int i = 0; i < array.length(); i++) {
            ret.put(array.opt(i));
        }
        return ret;
    }

    public void success() {
        success(new JSObject());
    }

    public void success(JSObject data) {
        callback.answer(this, data, null);
    }

    public void error(String message) {
        callback.answer(this, null, message);
    }
}

/*
 * Lets tests act as the web page. Each call goes through MainActivity's Bridge, and then the main
 * looper runs, so answers posted there arrive before call returns.
 */
package com.solnerex.robotics.ts.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.PluginCall;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the web page for the tests: sends calls through MainActivity's Bridge and keeps each
 * answer and event as "<method> <data>" or "<method> error: <message>", in order.
 */
public class WebPage {

    public final List<String> answers = new ArrayList<>();
    private final MainActivity activity;

    public WebPage(MainActivity activity) {
        this.activity = activity;
    }

    public void call(String plugin, String method, String json) throws JSONException {
        activity.getBridge().callPluginMethod(plugin, new PluginCall(method, new JSONObject(json),
                (call, data, error) -> answers.add(call.getMethodName() + (error == null ? " " + data : " error: " + error))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public String last() {
        // Throws IndexOutOfBoundsException when nothing has been answered yet.
        return answers.get(answers.size() - 1);
    }
}

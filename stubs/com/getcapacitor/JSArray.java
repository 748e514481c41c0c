// Stand-in for Capacitor's Android runtime (com.getcapacitor), which is not served: only what the app calls.
package com.getcapacitor;

import org.json.JSONArray;

/**
 * Nothing is added to JSONArray here; Capacitor's JSArray adds helpers such as toList.
 */
public class JSArray extends JSONArray {
}

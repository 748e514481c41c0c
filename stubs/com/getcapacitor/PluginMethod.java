// Stand-in for Capacitor's Android runtime (com.getcapacitor), which is not served: only what the app calls.
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a plugin method that the web page may call through the Bridge.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {
}

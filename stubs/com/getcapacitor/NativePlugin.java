// Stand-in for Capacitor's Android runtime (com.getcapacitor), which is not served: only what the app calls.
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a plugin class. The Bridge routes a permission or activity result to the plugin whose
 * requestCodes hold its request code.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface NativePlugin {
    /**
     * Unlike Capacitor's, this annotation takes no name.
     */
    String[] permissions() default {};

    int[] requestCodes() default {};
}

package com.solnerex.utunnel;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;

/**
 * Registered by MainActivity; the first commit holds no method of it.
 */
@NativePlugin
public class Utunnel extends Plugin {
}

/* Plain stand-in for the management server's plugin API. */
package com.intel.dcm.core;

public class PluginLogger {
	public static void error(String message) {
		System.err.println(message);
	}
}

/* Plain stand-in for the management server's plugin API. */
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginUnsupportedOperationException extends Exception {
	public PluginUnsupportedOperationException() {
	}

	public PluginUnsupportedOperationException(String message) {
		super(message);
	}
}

/* Plain stand-in for the management server's plugin API. */
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginIllegalArgumentException extends Exception {
	public PluginIllegalArgumentException() {
	}

	public PluginIllegalArgumentException(String message) {
		super(message);
	}
}

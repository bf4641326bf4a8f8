/* Plain stand-in for the management server's plugin API. */
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginOperationFailedException extends Exception {
	public PluginOperationFailedException(String message) {
		super(message);
	}
}

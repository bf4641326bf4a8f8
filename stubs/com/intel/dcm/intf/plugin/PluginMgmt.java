/* Plain stand-in for the management server's plugin API. */
package com.intel.dcm.intf.plugin;

public interface PluginMgmt {
	NodeMgmt createNodeInstance();
}

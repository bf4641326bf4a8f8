/* Plain stand-in for the management server's plugin API. */
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

public interface VmHypervisorMgmt {
	void getHypervisorData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
}

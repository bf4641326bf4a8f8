/* Plain stand-in for the management server's plugin API. */
package com.intel.dcm.intf.plugin.helpers;

import java.util.ArrayList;
import java.util.List;

public class NodeCapabilities {
	private List<NodeCapabilityType> capabilities = new ArrayList<NodeCapabilityType>();

	public void addCapability(NodeCapabilityType type) {
		capabilities.add(type);
	}

	public List<NodeCapabilityType> getCapabilities() {
		return capabilities;
	}
}

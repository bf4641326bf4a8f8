/* Plain stand-in for the management server's plugin API. */
package com.intel.dcm.intf.plugin.helpers;

public enum NodeCapabilityType {
	MONITORING_SYSTEM_ON_STATUS, MONITORING_NODE_CPU_UTIL, INSTANT_POWER
}

/* Plain stand-in for the management server's plugin API. */
package com.intel.dcm.intf.plugin.helpers;

public class VmRawData {
	public String vmName;
	public String UUID;
	public String ip;
	public String status;
	public int virtualCpuNumber;
	public float virtualCpuUtilization;
	public float physicalCpuUtilization;
}

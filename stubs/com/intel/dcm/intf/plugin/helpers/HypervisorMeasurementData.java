/* Plain stand-in for the management server's plugin API. */
package com.intel.dcm.intf.plugin.helpers;

public class HypervisorMeasurementData {
	private String hyperisorInfo;
	private VmRawData[] vmRawData;
	private int physicalCpuNumber;
	private int logicalThreadNumber;

	public void setHyperisorInfo(String hyperisorInfo) {
		this.hyperisorInfo = hyperisorInfo;
	}

	public String getHyperisorInfo() {
		return hyperisorInfo;
	}

	public void setVmRawData(VmRawData[] vmRawData) {
		this.vmRawData = vmRawData;
	}

	public VmRawData[] getVmRawData() {
		return vmRawData;
	}

	public void setPhysicalCpuNumber(int physicalCpuNumber) {
		this.physicalCpuNumber = physicalCpuNumber;
	}

	public int getPhysicalCpuNumber() {
		return physicalCpuNumber;
	}

	public void setLogicalThreadNumber(int logicalThreadNumber) {
		this.logicalThreadNumber = logicalThreadNumber;
	}

	public int getLogicalThreadNumber() {
		return logicalThreadNumber;
	}
}

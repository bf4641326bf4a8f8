package priletor;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.HypervisorMeasurementData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.VmRawData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.List;

import ni.esxlib.EsxCommands;

/**
 * Receives the utilization callback, builds HypervisorMeasurementData and reports to userHandler
 * exactly once, either data or an exception.
 */
public class GetHypervisorDataHandler implements NodeCommEventHandler {
	PrileTorImpl node = null;
	NodeCommEventHandler userHandler = null;
	HypervisorMeasurementData data = null;
	int globalCpuUtilization = 0;
	EsxCommands command = null;

	public GetHypervisorDataHandler(PrileTorImpl node,
			NodeCommEventHandler nceh) {
		this.node = node;
		this.userHandler = nceh;
	}

	/* requests utilization data; the result arrives in handleEvent */
	public void issue() {
		// When not connected, the failure is reported at once and handleEvent is never called.
		if (node.inbandCommand != null && node.inbandCommand.getConnected()) {
			node.inbandCommand.getUtilizationData(this);
		} else {
			userHandler.handleEvent(null, new PluginOperationFailedException(
					"Node is not connected!"));
		}
	}

	@Override
	public int handleEvent(Object arg, Throwable err) {
		// On an error globalCpuUtilization becomes -1, so VM physical utilization is reported as not
		// supported; a non-Integer result keeps its earlier value (0 on first use). VM and host data
		// are still gathered.
		if (err == null) {
			// for success call handler

			if (arg instanceof Integer) {
				// get the cpu utilized percentage
				globalCpuUtilization = (Integer) arg;
			}
		} else {
			globalCpuUtilization = -1;
		}

		data = new HypervisorMeasurementData();
		data.setHyperisorInfo(node.inbandCommand.hyperisorVersionInfo);
		try {
			command = node.getVmWebService();
			// all VM level information only worked after we get VM names
			// successfully
			VmRawData[] vmDataList;

			// get all VM names
			List<String> vmNames = command.getVmNames();

			int totalUsed = 0;
			// if all the status of all VMs are off, CPU utilization for VM
			// level will be 0
			boolean allStateOff = true;

			// for get all vm level information
			if (vmNames == null || vmNames.isEmpty()) {
				vmDataList = new VmRawData[0];
			} else {
				vmDataList = new VmRawData[vmNames.size()];
				int index = 0;
				for (String name : vmNames) {
					VmRawData vmData = new VmRawData();
					vmDataList[index] = vmData;
					// get status
					String status = command.getVmStatusByName(name);
					// Any status other than POWERED_ON counts as off.
					vmData.status = (status
							.equals("POWERED_ON")) ? "on"
							: "off";
					vmData.ip = command.getVmHostIpByVmName(name);
					vmData.virtualCpuNumber = command.getVmCpuNumByVmName(name);
					vmData.UUID = command.getVmUUIDByVmName(name);
					vmData.vmName = name;
					// Set VM CPU Utilization to 0 if the VM is turned off.
					if (vmData.status.equals("off")) {
						vmData.virtualCpuUtilization = 0;
					} else {
						// set the flag to false if any of the VM is usable
						allStateOff = false;
						// get used MHz of this VM on host
						int used = command.getHostCpuVmUsageByVmName(name);

						// get total MHz allocated to this VM on host
						int total = command
								.getVmAllocatedCpuResourceByVmName(name);

						// get VM CPU utilization percentage
						if (used >= 0 && total > 0) {
							// Example: used 600 MHz of a 2000 MHz allocation gives 30; the result
							// is capped at 100.
							vmData.virtualCpuUtilization = (float) (used * 100.0)
									/ total;
							vmData.virtualCpuUtilization = (vmData.virtualCpuUtilization > 100) ? 100
									: vmData.virtualCpuUtilization;
							// get total used for all VMs and use in CPU
							// utilization
							// calculation for processor level
							totalUsed += used;
							// Holds raw used MHz for now; it is turned into a share of the host
							// percentage below.
							vmData.physicalCpuUtilization = used;
						} else {
							// -1 marks the VM as unavailable; its physical utilization also
							// becomes -1 below.
							vmData.virtualCpuUtilization = -1;
						}
					}
					index++;
				}
			}
			data.setVmRawData(vmDataList);

			// get host information
			List<String> hostNames = command.getHostNames();
			// Exactly one host is required; anything else is a communication failure.
			if (hostNames == null || hostNames.isEmpty()
					|| hostNames.size() != 1) {
				PluginLogger
						.error("Fail to read host from hypervisor. Need reconnect ESXi web service");
				throw new PluginCommunicationException(
						"Fail to read host from hypervisor");
			}
			String hostName = hostNames.get(0);
			data.setPhysicalCpuNumber(command.getHostCpuNumByHostName(hostName));
			data.setLogicalThreadNumber(command
					.getHostLogicalThreadNumByHostName(hostName));

			if (allStateOff) {
				for (VmRawData vm : data.getVmRawData()) {
					vm.physicalCpuUtilization = 0;
				}
			} else if (globalCpuUtilization >= 0) {
				for (VmRawData vm : data.getVmRawData()) {
					// set to not support if this VM is not available
					// the processor usable percentage for this VM is globalCpuUtilization * vm.physicalCpuUtilization / totalUsed
					if (vm.virtualCpuUtilization < 0 || totalUsed <= 0) {
						vm.physicalCpuUtilization = -1;
					} else {
						// Example: host at 50%, VM using 600 of 1500 MHz used by all running VMs
						// gives 20.
						vm.physicalCpuUtilization = (float) (globalCpuUtilization
								* vm.physicalCpuUtilization * 1.0 / totalUsed);
						vm.physicalCpuUtilization = (vm.physicalCpuUtilization > 100) ? 100
								: vm.physicalCpuUtilization;
					}
				}
			} else {
				for (VmRawData vm : data.getVmRawData()) {
					vm.physicalCpuUtilization = -1;
				}
			}
		} catch (PluginCommunicationException actualE) {
			// Only communication failures clear node.wsCommand; other exceptions leave it set.
			node.wsCommand = null;
			userHandler.handleEvent(null, actualE);
			return 0;
		} catch (Exception e) {
			userHandler.handleEvent(null, e);
			return 0;
		}
		// callback to user calling this method
		userHandler.handleEvent(data, null);
		return 0;
	}

}

/*
 * Adapts one remote node to a set of plugin management interfaces, delivering every result or
 * error through a NodeCommEventHandler callback as handleEvent(result, exception).
 * setNodeProperties stores the address, credentials, SSH port, auth flag and timeout in fields.
 * connect or nodeDetect reads those fields into a new inband command object, which the monitoring
 * calls then delegate to. Most other operations answer at once with an unsupported-operation
 * event. Properties must therefore be set before connect or nodeDetect, and changing them later
 * has no effect until one of those is called again.
 */
package priletor;

import com.intel.dcm.intf.plugin.NodeControl;
import com.intel.dcm.intf.plugin.NodeDetect;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.OSMgmt;
import com.intel.dcm.intf.plugin.VmHypervisorMgmt;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.InbandOSType;
import com.intel.dcm.intf.plugin.helpers.Loadfactors;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PlatformEventData;
import com.intel.dcm.intf.plugin.helpers.PowerControlOption;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.net.InetAddress;
import java.util.Properties;

import ni.esxlib.EsxCommands;
import ni.inband.InbandCommand;
import ni.inband.InbandCommandInstance;
import ni.inband.SSHCommander;

public class PrileTorImpl implements NodeMgmt, NodeControl, NodeMonitoring, OSMgmt, VmHypervisorMgmt, NodeDetect  {

	/**
	 * Holds the command object that connect or nodeDetect creates, replacing it on each call. It
	 * stays null until then. Methods that only test it for null return without calling the handler
	 * while it is null. Being volatile, a replacement made on one thread is visible to calls on
	 * other threads.
	 */
	protected volatile InbandCommand inbandCommand = null;
	/**
	 * Starts empty. connect and nodeDetect refuse to build a command unless both this and
	 * inbandUser are non-empty.
	 */
	protected String inbandAddress  = "";
	protected String inbandUser     = "";
	protected String inbandPassword = "";
	protected String inbandOsType = "";
	/**
	 * Kept as text. setNodeProperties compares it case-insensitively and puts the default back
	 * when the port property is absent.
	 */
	protected String inbandSshPort = SSHESXCommand.defaultPort;
	/**
	 * False unless the AUTHENTICATE_ENTITY property parses as true. It is passed to the command
	 * through setAuth before connecting.
	 */
	protected boolean inbandSshAuth = false;

	/**
	 * Unlike port and auth, this keeps its previous value when REQUESTED_TIMEOUT is absent from
	 * the properties.
	 */
	protected int timeout   = SSHESXCommand.defaultTimeout;
	/**
	 * Created lazily by getVmWebService and then reused; it stays null until the first successful
	 * connect there.
	 */
	protected volatile EsxCommands wsCommand = null;

	/**
	 * Shared by most operations. A null handler throws; otherwise the handler receives a null
	 * result and a PluginUnsupportedOperationException, synchronously on the caller's thread.
	 */
	private void unSupportFunction(NodeCommEventHandler nceh) throws PluginIllegalArgumentException  {
	        if ( nceh == null ) throw new PluginIllegalArgumentException();
	        nceh.handleEvent(null, new PluginUnsupportedOperationException());
	}

	public void getNodePowerMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	public void getNodePowerMeasurementEx(NodeCommEventHandler nceh, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	public void getNodeOutletThermalMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	public void getNodeAirflowMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	public void getNodeThermalMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	public void getNodeInstantaneousPowerData(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
	    if ( nceh == null ) throw new PluginIllegalArgumentException("event handler is null");
	    if (this.inbandCommand != null) {
	    	// The cast assumes InbandCommandInstance.createInstance returned an SSHCommander. Any
	    	// other implementation would make it throw ClassCastException.
	    	SSHCommander sshCommand = (SSHCommander)this.inbandCommand;
	    	sshCommand.getNodeInstantaneousPowerData(nceh);
	    }
	}

	/**
	 * Reports one fixed range of 1 to 3600 whether or not a node is connected. The Ex variant
	 * below returns the same range for every domain.
	 */
	public void getAvailablePowerSamplingPeriods(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		SamplingPeriod [] samplingPeriods = new SamplingPeriod[1];
		samplingPeriods[0] = new SamplingPeriod();
		samplingPeriods[0].minVal = 1;
		samplingPeriods[0].maxVal = 3600;
		nceh.handleEvent(samplingPeriods, null);
	}

	public void getAvailablePowerSamplingPeriodsEx(NodeCommEventHandler nceh, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		this.getAvailablePowerSamplingPeriods(nceh);
	}

	public void getAvailableThermalSamplingPeriods(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	public void setPowerSamplingPeriod(NodeCommEventHandler nceh,
			int samplingPeriod) throws PluginIllegalArgumentException {
		// Acknowledges with a null result and no error, but the period value is not stored
		// anywhere.
		nceh.handleEvent(null, null);
		}

	public void removePowerSamplingPeriod(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		nceh.handleEvent(null, null);
	}

	public void setPowerSamplingPeriodEx(NodeCommEventHandler nceh,
			int samplingPeriod, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
		this.setPowerSamplingPeriod(nceh, samplingPeriod);
	}

	public void removePowerSamplingPeriodEx(NodeCommEventHandler nceh,
			StatisticsDomainId domainId) throws PluginIllegalArgumentException {
		this.removePowerSamplingPeriod(nceh);
	}

	public void setThermalSamplingPeriod(NodeCommEventHandler nceh,
			int samplingPeriod) throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	public void removeThermalSamplingPeriod(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	public void getNodePowerMeasurementInCorrectionTime(
			NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	public void getNodePowerControlPolicy(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	public void setNodePowerControlPolicy(NodeCommEventHandler nceh,
			ControlPolicy cp) throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	public void setNodePowerControlPolicyEx(NodeCommEventHandler nceh,
			ControlPolicy cp, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	public void removeNodePowerControlPolicy(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	public void clearAllNodePowerControlPolicies(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	public void getNodePowerDrawRange(NodeCommEventHandler nceh, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	public void setNodePowerDrawRange(NodeCommEventHandler nceh,
			PowerDrawRange pdr) throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	public void removeNodePowerControlPolicyEx(NodeCommEventHandler nceh,
			StatisticsDomainId domainId) throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}


	public void disableCore(int disableCoreNumber, NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}


	public void setNodePowerEfficientPolicy(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}


	public void removeNodePowerEfficientPolicy(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}


	/**
	 * Each call builds a fresh command from the current fields and stores it before connecting.
	 * Port, timeout and auth are applied first so that the connection uses them.
	 */
	public void connect(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException,
			PluginInitializationException {
	    if ( nceh == null ) throw new PluginIllegalArgumentException("event handler is null");
		InbandOSType osType = InbandOSType.ESX;
	    if(inbandAddress.length()> 0 && inbandUser.length()> 0){
		    inbandCommand = InbandCommandInstance.createInstance(osType, inbandAddress, inbandUser, inbandPassword);
		    inbandCommand.setPort(inbandSshPort);
		    inbandCommand.setTimeout(timeout);
		    inbandCommand.setAuth(inbandSshAuth);
		    inbandCommand.connect(nceh, true);
	    } else {
		    // The failure is reported through the handler with a false result rather than thrown.
		    // The only condition tested is that address and user are both non-empty.
		    nceh.handleEvent(false, new PluginIllegalArgumentException("(inband Address/UserName/Password should not be empty."));
	    }
	}


	/**
	 * When no command was ever created, this reports success (true) directly. It does not set
	 * inbandCommand back to null.
	 */
	public void disconnect(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
	    if ( nceh == null ) throw new PluginIllegalArgumentException("event handler is null");
	    if(inbandCommand != null) {
            inbandCommand.disconnect(nceh, true);
	    } else {
		    nceh.handleEvent(true,null);
	    }
	}


	public void getNodeSysInfo(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if(nceh == null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}
		if(inbandCommand != null) {
		    inbandCommand.getNodeSysInfo(nceh);
		}
	}

	/**
	 * Completes immediately with a null result and no error, without contacting the node.
	 */
	public void getNodeSysInfoBottomHalf(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {

	    if (nceh == null)
	    	throw new PluginIllegalArgumentException();

	    nceh.handleEvent(null, null);
	}

	public void setNodeEventsDestinationAddress(NodeCommEventHandler nceh,
			InetAddress address) throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}


	public void clearNodeEventsDestinationAddress(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}


	public void sendTestPlatformEvent(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}


	public void verifyEventRoute(NodeCommEventHandler nceh,
			InetAddress localAddress) throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}


	public void registerOnEvents(NodeCommEventHandler nceh,
			NodeCapabilityType[] eventTypes)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}


	public void deregisterOnEvents(NodeCommEventHandler nceh,
			NodeCapabilityType[] eventTypes)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}


	public void getNodeSelState(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	public void getNodePowerOnOffState(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
	    if (nceh == null) {
	    	throw new PluginIllegalArgumentException("event handler is null");
	    }
	    if (inbandCommand != null) {
	        inbandCommand.getNodePowerOnOffState(nceh);
	    }
	}


	public void setNodePowerOnOffState(NodeCommEventHandler nceh,
			SystemOnStatusData systemStatus, boolean isGraceful)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}


	/**
	 * Returns null for any input, including null.
	 */
	public PlatformEventData parsePlatformEvent(byte[] rawEvent)
			throws PluginIllegalArgumentException {
		return null;
	}


	public byte[] getNodeSNMPEngineID() {
		return null;
	}


	/**
	 * Returns true only when at least one stored setting actually changed, and false for null or
	 * empty properties. It never reconnects, so new values reach the node only on the next connect
	 * or nodeDetect. For example, resending the same address and user with a different password
	 * returns true.
	 */
	public boolean setNodeProperties(Properties nodeProperties)
			throws PluginIllegalArgumentException,
			PluginInitializationException {
		if((nodeProperties == null) || (nodeProperties.size() == 0))
		{
			return false;
		} else {
			boolean ret = false;
			// Address is checked first, so a missing address throws before any field has changed.
			String strAddress = nodeProperties.getProperty(EntityProperty.INBAND_ADDRESS.toString());
			if(strAddress !=null) {
	 			if(!strAddress.equals(this.inbandAddress)) {
	 				this.inbandAddress = strAddress;
	 				ret = true;
		 		}
			} else {
 				throw new PluginIllegalArgumentException("(inband address should not be empty.");
			}
			String strName = nodeProperties.getProperty(EntityProperty.INBAND_USERNAME.toString());
			if(strName != null) {
	 			if(!strName.equals(this.inbandUser)) {
	                this.inbandUser = strName;
	    		    ret = true;
	    	    }
			} else {
				// By this point the address may already have been updated. If the username key is
				// missing, the call throws but the new address stays stored.
				throw new PluginIllegalArgumentException("(inband username should not be empty.");
			}
			String strPassword = nodeProperties.getProperty(EntityProperty.INBAND_PASSWORD.toString());
			if(strPassword != null) {
	 			if(!strPassword.equals(this.inbandPassword)) {
	                this.inbandPassword = strPassword;
	    		    ret = true;
	    	    }
			} else {
	 			// An absent password clears the stored one, so a later properties set without a
	 			// password does not reuse an earlier one.
	 			if(!this.inbandPassword.equals("")) {
	                this.inbandPassword = "";
	    		    ret = true;
	    	    }
			}

			String strSshPort = nodeProperties.getProperty(EntityProperty.INBAND_SSH_PORT.toString());
			if(strSshPort != null) {
	 			// Case-insensitive comparison only matters for non-numeric text; "22" against "22"
	 			// counts as unchanged.
	 			if(!strSshPort.equalsIgnoreCase(this.inbandSshPort)) {
	                this.inbandSshPort = strSshPort;
	    		    ret = true;
	    	    }
			} else {
	 			// An absent port resets to the default and counts as a change only if a custom
	 			// port was set.
	 			if(!this.inbandSshPort.equalsIgnoreCase(SSHESXCommand.defaultPort)) {
	                this.inbandSshPort = SSHESXCommand.defaultPort;
	    		    ret = true;
	    	    }
			}
			String strEnableAuth = nodeProperties.getProperty(EntityProperty.AUTHENTICATE_ENTITY.toString());
			if(strEnableAuth != null) {
	 			// Boolean.parseBoolean gives true only for "true" in any case. "yes" or "1"
	 			// disables auth.
	 			boolean toAuth = Boolean.parseBoolean(strEnableAuth);
	 			if(this.inbandSshAuth != toAuth) {
	 				this.inbandSshAuth = toAuth;
	 				ret = true;
	 			}
			} else if (this.inbandSshAuth) {
				this.inbandSshAuth = false;
				ret = true;
			}
			// containsKey is checked so that an absent timeout leaves the current one untouched.
			if (nodeProperties.containsKey(EntityProperty.REQUESTED_TIMEOUT.toString())) {
				// Non-numeric text makes Integer.parseInt throw NumberFormatException, which is
				// unchecked and reaches the caller. Fields updated earlier in this call stay
				// changed.
				int newTimeout = Integer.parseInt(nodeProperties.getProperty(EntityProperty.REQUESTED_TIMEOUT.toString()));
				if(this.timeout != newTimeout) {
					this.timeout = newTimeout;
					ret = true;
				}
			}
			return ret;
	   }
	}


	/**
	 * System-on status and CPU utilization are always advertised. Instant power is added only when
	 * the SSH commander reports it monitors it, so before connect or nodeDetect it is left out.
	 */
	public void getNodeCapabilities(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if(nceh == null)
			throw new PluginIllegalArgumentException();
		NodeCapabilities nodeCaps = new NodeCapabilities();
		nodeCaps.addCapability(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS);
		nodeCaps.addCapability(NodeCapabilityType.MONITORING_NODE_CPU_UTIL);

		// Casting null does not throw, so the null test that follows still covers the case where
		// nothing has connected yet.
		SSHCommander sshCommand = (SSHCommander)this.inbandCommand;
		if (sshCommand != null && sshCommand.getMonitorInstPower()){
			nodeCaps.addCapability(NodeCapabilityType.INSTANT_POWER);
		}

		nceh.handleEvent(nodeCaps, null);
	}


	public void recycleNodeEventResource(NodeCommEventHandler nceh,
			String pefResource) throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}


	public void setNodeLocationInfo(NodeCommEventHandler nceh, LocationInfo info)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	public void getStaticCUPSData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	public void getLoadfactors(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	public void setLoadfactors(NodeCommEventHandler nceh, Loadfactors loadfactors)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	public void getEstimationData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {

	    if ( nceh == null ) throw new PluginIllegalArgumentException("event handler is null");

	    // A missing command and a disconnected command produce the same communication error, so
	    // the handler is always called here.
	    if ( (inbandCommand == null) || (inbandCommand.getConnected() == false)) {
	    	nceh.handleEvent(null, new PluginCommunicationException("Node is not connected!"));
	    	return;
		}

	    inbandCommand.getEstimationData(nceh);
	}

	/**
	 * Unlike getEstimationData, a null command returns without calling the handler. Only an
	 * existing command that is disconnected produces the communication error.
	 */
	public void getUtilizationData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {

	    if ( nceh == null ) throw new PluginIllegalArgumentException("event handler is null");
	    if (inbandCommand != null) {
		    if (inbandCommand.getConnected() == false) {
		    	nceh.handleEvent(null, new PluginCommunicationException("Node is not connected!"));
		    	return;
			}
	    	inbandCommand.getUtilizationData(nceh);
	    }
	}

	public void getNodeSensorMeasurement(NodeCommEventHandler nceh)throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	public void getDiskIOData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if(nceh == null) {
	    		throw new PluginIllegalArgumentException("event handler is null");
	    	}
		if(inbandCommand != null) {
		    if (inbandCommand.getConnected() == false) {
		    	nceh.handleEvent(null, new PluginCommunicationException("Node is not connected!"));
		    	return;
			}
	    	inbandCommand.getDiskIOData(nceh);
		}
	}

	/**
	 * Does not check getConnected, so an existing but disconnected command still receives the
	 * request. A null command is reported as PluginOperationFailedException rather than a
	 * communication error.
	 */
	public void getPerformanceData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
	    if(nceh == null) {
    		throw new PluginIllegalArgumentException("event handler is null");
    	}
	    if (inbandCommand != null) {
		    inbandCommand.getPerformanceData(nceh);
		} else {
	    	nceh.handleEvent(null, new PluginOperationFailedException("Node is not connected!"));
		}
	}

	public void getPSUPowerData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	public void executeNodePowerControl(NodeCommEventHandler nceh,
			PowerControlOption option) throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	public void getNodeTempHealthSensorMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	public void getFanFailureMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		this.unSupportFunction(nceh);
	}

	/**
	 * Any Exception raised while building or issuing the handler is passed to the callback with a
	 * null result instead of propagating to the caller.
	 */
	public void getHypervisorData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}
		try {
			GetHypervisorDataHandler handler = new GetHypervisorDataHandler(this, nceh);
			handler.issue();
		}
		catch (Exception e) {
			nceh.handleEvent(null, e);
		}
	}


	/**
	 * Lazily builds one shared web-service client, checked once before and once inside the lock so
	 * concurrent callers create and connect only one instance. The volatile field is assigned only
	 * after connect, so other threads never see an unconnected client. Credentials and address are
	 * read when the client is created. Nothing here clears it after a successful connect, so later
	 * setNodeProperties changes do not reach an existing client.
	 */
	protected EsxCommands getVmWebService() throws PluginCommunicationException {
		if (wsCommand == null) {
			synchronized(this) {
				if (wsCommand == null) {
					EsxCommands newCommand = new EsxCommands(inbandUser, inbandPassword, "https://" + inbandAddress + "/sdk/vimService");
					try {
						newCommand.connect();
					} catch (Exception e1) {
						// Left unset so the next call retries the connection instead of
						// returning a client that never connected.
						throw new PluginCommunicationException (e1.getMessage());
					}
					wsCommand = newCommand;
				}
			}
		}

		return wsCommand;

	}

	@Override
	public void getHealthData(NodeCommEventHandler nceh)
	        throws PluginIllegalArgumentException {
	    this.unSupportFunction(nceh);
	}

	@Override
	public void getSmartData(NodeCommEventHandler nceh)
	        throws PluginIllegalArgumentException {
	    this.unSupportFunction(nceh);
	}

	/**
	 * Builds the command from the fields just as connect does, but calls nodeDetect on it instead
	 * of connect. The new command replaces any earlier one, so later calls such as
	 * getNodeCapabilities consult it.
	 */
	@Override
	public void nodeDetect(NodeCommEventHandler nceh)
	        throws PluginIllegalArgumentException {
	    if ( nceh == null ) throw new PluginIllegalArgumentException("event handler is null");
	    InbandOSType osType = InbandOSType.ESX;
	    if(inbandAddress.length()> 0 && inbandUser.length()> 0){
	    	inbandCommand = InbandCommandInstance.createInstance(osType, inbandAddress, inbandUser, inbandPassword);
	    	inbandCommand.setPort(inbandSshPort);
	    	inbandCommand.setAuth(inbandSshAuth);
	    	inbandCommand.setTimeout(timeout);
	        inbandCommand.nodeDetect(nceh);
	     } else {
		    // As in connect, only an empty address or user triggers this, and the result is
		    // reported as false through the handler.
		    nceh.handleEvent(false, new PluginIllegalArgumentException("(inband Address/UserName/Password should not be empty."));
	     }
	}
}

package ni.inband;

import com.intel.dcm.intf.plugin.helpers.InbandOSType;

public class InbandCommandInstance {
	/* ESX, the only type there is, is reached over SSH */
	public static InbandCommand createInstance(InbandOSType osType, String address, String user, String password) {
		return new SSHCommander(address, user, password);
	}
}

package priletor;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginMgmt;

/**
 * The plug-in's single PluginMgmt service; each node the host asks for is a new PrileTorImpl.
 */
public class PrileTorMgmt implements PluginMgmt {
	private static final PrileTorMgmt instance = new PrileTorMgmt();

	public static PrileTorMgmt getInstance() {
		return instance;
	}

	public NodeMgmt createNodeInstance() {
		return new PrileTorImpl();
	}
}

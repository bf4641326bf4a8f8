/*
 * Base for inband node queries. Callers set port, timeout and auth, then connect, query and
 * disconnect; each operation answers through the handler it is given.
 */
package ni.inband;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

/**
 * Node queries over an inband channel. Each call answers its handler once, with the result or an
 * exception.
 */
public abstract class InbandCommand {
	/**
	 * SSHCommander stores the trimmed version output here while connecting.
	 */
	public String hyperisorVersionInfo;
	/**
	 * Kept as text; SSHCommander turns it into a number with Integer.parseInt when it logs in.
	 */
	protected String port = "22";
	protected int timeout = 30;
	/**
	 * SSHCommander hands this to its SSH command object before logging in.
	 */
	protected boolean auth = false;

	public void setPort(String port) {
		this.port = port;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setAuth(boolean auth) {
		this.auth = auth;
	}

	public abstract void connect(NodeCommEventHandler nceh, boolean keepAlive);

	public abstract void disconnect(NodeCommEventHandler nceh, boolean flag);

	public abstract boolean getConnected();

	public abstract void nodeDetect(NodeCommEventHandler nceh);

	public abstract void getNodeSysInfo(NodeCommEventHandler nceh);

	public abstract void getNodePowerOnOffState(NodeCommEventHandler nceh);

	public abstract void getUtilizationData(NodeCommEventHandler nceh);

	public abstract void getDiskIOData(NodeCommEventHandler nceh);

	public abstract void getPerformanceData(NodeCommEventHandler nceh);

	public abstract void getEstimationData(NodeCommEventHandler nceh);
}

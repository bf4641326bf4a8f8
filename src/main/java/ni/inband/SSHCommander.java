package ni.inband;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import ni.ssh2lib.SSH2ResponseListener;
import priletor.ESXCallbackCtx;
import priletor.SSHESXCommand;

/**
 * ESX node queries through one SSH shell session. Each call hands an ESXCallbackCtx with the
 * caller's handler to its listener, which answers that handler once; failures answer
 * PluginCommunicationException.
 */
public class SSHCommander extends InbandCommand {
	private static final String VERSION_COMMAND = "vmware -v";
	private static final String ESXTOP_COMMAND = "esxtop -b -n 1";
	private static final String CPU_GROUP = "Physical Cpu(_Total)\\";
	private static final String POWER_COUNTER = "Power\\Power Usage Now Watts";

	private String address;
	private String user;
	private String password;
	private SSHESXCommand ssh = new SSHESXCommand();
	/* learnt at connect: whether esxtop reports the host's power */
	private volatile boolean monitorInstPower = false;

	/* starts one SSH call with the listener and the context that carries the caller's handler */
	private interface Call {
		void start(SSH2ResponseListener listener, ESXCallbackCtx ctx) throws Exception;
	}

	/* takes a call's output and answers the handler, or starts the next call */
	private interface Step {
		void take(String output, NodeCommEventHandler nceh) throws Exception;
	}

	public SSHCommander(String address, String user, String password) {
		this.address = address;
		this.user = user;
		this.password = password;
	}

	@Override
	public void connect(NodeCommEventHandler nceh, boolean keepAlive) {
		open(nceh, keepAlive, (version, handler) -> handler.handleEvent(true, null));
	}

	@Override
	public void nodeDetect(NodeCommEventHandler nceh) {
		open(nceh, false, (version, handler) -> handler.handleEvent(version.contains("VMware ESX"), null));
	}

	/* logs in, reads the version, learns from esxtop whether the host reports power, then hands the version to done; a failure answers false */
	private void open(NodeCommEventHandler nceh, boolean keepAlive, Step done) {
		ssh.setTimeout(timeout);
		ssh.setAuth(auth);
		send(nceh, false, (l, c) -> ssh.asynConnect(address, Integer.parseInt(port), user, password, l, c), (banner, handler) -> {
			ssh.setConnected(true);
			if (keepAlive) {
				ssh.beginKeepAlive();
			}
			send(handler, false, (l, c) -> ssh.executeCommand(VERSION_COMMAND, l, c), (version, h) -> {
				hyperisorVersionInfo = version.trim();
				send(h, false, (l, c) -> ssh.executeCommand(ESXTOP_COMMAND, l, c), (csv, last) -> {
					monitorInstPower = esxtop(csv).containsKey(POWER_COUNTER);
					done.take(hyperisorVersionInfo, last);
				});
			});
		});
	}

	@Override
	public void disconnect(NodeCommEventHandler nceh, boolean flag) {
		ssh.endKeepAlive();
		ssh.setConnected(false);
		send(nceh, false, (l, c) -> ssh.asynDisconnect(l, c), (output, handler) -> handler.handleEvent(true, null));
	}

	@Override
	public boolean getConnected() {
		return ssh.isConnected();
	}

	public boolean getMonitorInstPower() {
		return monitorInstPower;
	}

	@Override
	public void getNodePowerOnOffState(NodeCommEventHandler nceh) {
		SystemOnStatusData state = new SystemOnStatusData();
		state.on = getConnected();
		nceh.handleEvent(state, null);
	}

	/* each "Name: Value" line of the platform information */
	@Override
	public void getNodeSysInfo(NodeCommEventHandler nceh) {
		query("esxcli hardware platform get", nceh, output -> {
			Map<String, String> info = new LinkedHashMap<String, String>();
			for (String line : output.split("\n")) {
				int colon = line.indexOf(": ");
				if (colon > 0) {
					info.put(line.substring(0, colon).trim(), line.substring(colon + 2).trim());
				}
			}
			return info;
		});
	}

	/* the host's CPU utilization in percent, as an Integer */
	@Override
	public void getUtilizationData(NodeCommEventHandler nceh) {
		query(ESXTOP_COMMAND, nceh, output -> (int) Math.round(esxtop(output).get(CPU_GROUP + "% Util Time")));
	}

	/* the host's power draw in watts, as an Integer */
	public void getNodeInstantaneousPowerData(NodeCommEventHandler nceh) {
		if (!monitorInstPower) {
			nceh.handleEvent(null, new PluginUnsupportedOperationException("The host does not report its power"));
			return;
		}
		query(ESXTOP_COMMAND, nceh, output -> (int) Math.round(esxtop(output).get(POWER_COUNTER)));
	}

	@Override
	public void getDiskIOData(NodeCommEventHandler nceh) {
		query(ESXTOP_COMMAND, nceh, output -> group(esxtop(output), "Physical Disk"));
	}

	@Override
	public void getPerformanceData(NodeCommEventHandler nceh) {
		query(ESXTOP_COMMAND, nceh, output -> group(esxtop(output), CPU_GROUP, "Memory\\"));
	}

	@Override
	public void getEstimationData(NodeCommEventHandler nceh) {
		query(ESXTOP_COMMAND, nceh, output -> group(esxtop(output), CPU_GROUP, "Power\\"));
	}

	/* runs one command on the open session and answers what parse makes of its output */
	private void query(String command, NodeCommEventHandler nceh, Function<String, Object> parse) {
		if (!getConnected()) {
			nceh.handleEvent(null, new PluginCommunicationException("Node is not connected!"));
			return;
		}
		send(nceh, null, (l, c) -> ssh.executeCommand(command, l, c), (output, handler) -> handler.handleEvent(parse.apply(output), null));
	}

	/* starts call; its listener takes the caller's handler from the context and hands the output to step, or answers failure with the error */
	private void send(NodeCommEventHandler nceh, Object failure, Call call, Step step) {
		ESXCallbackCtx ctx = new ESXCallbackCtx();
		ctx.callerCallback = nceh;
		try {
			call.start((result, transmit) -> {
				NodeCommEventHandler handler = ((ESXCallbackCtx) transmit.context).callerCallback;
				try {
					if (transmit.error != null) {
						throw transmit.error;
					}
					step.take(result, handler);
				} catch (Exception e) {
					handler.handleEvent(failure, new PluginCommunicationException(e.getMessage()));
				}
			}, ctx);
		} catch (Exception e) {
			nceh.handleEvent(failure, new PluginCommunicationException(e.getMessage()));
		}
	}

	/* esxtop's batch CSV: a header row of counters named \\<host>\<group>\<counter> and a row of values, keyed group\counter */
	private static Map<String, Double> esxtop(String csv) {
		String[] rows = csv.trim().split("\n");
		String[] names = fields(rows[0]);
		String[] values = fields(rows[1]);
		Map<String, Double> counters = new LinkedHashMap<String, Double>();
		for (int i = 1; i < names.length; i++) {
			counters.put(names[i].substring(names[i].indexOf('\\', 2) + 1), Double.valueOf(values[i]));
		}
		return counters;
	}

	private static String[] fields(String row) {
		return row.substring(1, row.length() - 1).split("\",\"");
	}

	/* the counters whose group\counter key starts with one of the prefixes */
	private static Map<String, Double> group(Map<String, Double> counters, String... prefixes) {
		Map<String, Double> picked = new LinkedHashMap<String, Double>();
		for (Map.Entry<String, Double> counter : counters.entrySet()) {
			for (String prefix : prefixes) {
				if (counter.getKey().startsWith(prefix)) {
					picked.put(counter.getKey(), counter.getValue());
				}
			}
		}
		return picked;
	}
}

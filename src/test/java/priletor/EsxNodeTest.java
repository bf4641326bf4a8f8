/*
 * Integration tests that build nodes through PrileTorMgmt, run them against an EsxHost loaded from
 * stubs/esxhost.properties, and check each job's single handler answer through ask. All tests
 * share one host and one settings set. A test that changes host.data puts the old value back in a
 * finally block, so the other tests see the original replies. The tests cover SSH jobs,
 * power-counter detection and hypervisor data, along with their failure answers.
 */
package priletor;

import static org.junit.Assert.*;
import static priletor.PrileTorImplTest.ask;

import com.intel.dcm.intf.plugin.helpers.HypervisorMeasurementData;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.VmRawData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.io.FileReader;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import priletor.PrileTorImplTest.Answer;
import standin.EsxHost;

/* nodes from PrileTorMgmt against the ESXi stand-in */
public class EsxNodeTest {
	/**
	 * Key in host.data that holds the reply to the esxtop batch command SSHCommander runs; tests
	 * swap it to change that output.
	 */
	private static final String ESXTOP = "cmd.esxtop -b -n 1";
	private static EsxHost host;
	private static Properties settings = new Properties();

	@BeforeClass
	public static void startHost() throws Exception {
		host = new EsxHost("stubs/esxhost.properties");
		try (FileReader in = new FileReader("stubs/node.properties")) {
			settings.load(in);
		}
	}

	@AfterClass
	public static void stopHost() throws Exception {
		host.stop();
	}

	/* a node with the stand-in's settings, one of them changed */
	private static PrileTorImpl node(String key, String value) throws Exception {
		PrileTorImpl node = (PrileTorImpl) PrileTorMgmt.getInstance().createNodeInstance();
		// Clones the settings so that the shared copy stays as loaded for the other tests.
		Properties changed = (Properties) settings.clone();
		changed.setProperty(key, value);
		node.setNodeProperties(changed);
		return node;
	}

	private static PrileTorImpl connected() throws Exception {
		PrileTorImpl node = node("INBAND_USERNAME", "root");
		assertEquals(true, ask(node, "connect").arg());
		return node;
	}

	@Test
	public void sshJobsAnswerFromTheHost() throws Exception {
		PrileTorImpl node = connected();
		Map<?, ?> info = (Map<?, ?>) ask(node, "getNodeSysInfo").arg();
		assertEquals("Dell Inc. 5JNC4N2", info.get("Vendor Name") + " " + info.get("Serial Number"));
		assertTrue(((SystemOnStatusData) ask(node, "getNodePowerOnOffState").arg()).on);
		// INSTANT_POWER is present because connect found the power counter in esxtop's output.
		assertEquals("[MONITORING_SYSTEM_ON_STATUS, MONITORING_NODE_CPU_UTIL, INSTANT_POWER]",
				((NodeCapabilities) ask(node, "getNodeCapabilities").arg()).getCapabilities().toString());
		// The utilization counter is 50.4, as the estimation map below shows; Math.round gives 50,
		// boxed as an Integer so that it equals 50.
		assertEquals(50, ask(node, "getUtilizationData").arg());
		assertEquals(212, ask(node, "getNodeInstantaneousPowerData").arg());
		// Holds only the counters under the CPU total and Power groups, in the order of the header
		// row.
		assertEquals("{Physical Cpu(_Total)\\% Util Time=50.4, Physical Cpu(_Total)\\% Core Util Time=61.2, "
				+ "Power\\Power Usage Now Watts=212.0, Power\\Power Cap Watts=750.0}", ask(node, "getEstimationData").arg().toString());
		assertEquals("{Physical Disk SCSI Device(naa.600508b1001c)\\Reads/sec=12.5, Physical Disk SCSI Device(naa.600508b1001c)\\Writes/sec=30.25}",
				ask(node, "getDiskIOData").arg().toString());
		// Memory keys come first although the CPU prefix is passed first, because group walks the
		// counters in header order and tests every prefix against each one.
		assertEquals("[Memory\\Machine MBytes, Memory\\Free MBytes, Physical Cpu(_Total)\\% Util Time, Physical Cpu(_Total)\\% Core Util Time]",
				((Map<?, ?>) ask(node, "getPerformanceData").arg()).keySet().toString());
		assertEquals(true, ask(node, "disconnect").arg());
		// After disconnect, the power state follows getConnected, and queries are refused with
		// PluginCommunicationException before any command is sent.
		assertFalse(((SystemOnStatusData) ask(node, "getNodePowerOnOffState").arg()).on);
		assertTrue(ask(node, "getUtilizationData").err() instanceof PluginCommunicationException);
	}

	@Test
	public void refusedLoginAnswersFalse() throws Exception {
		// A wrong password and host-key checking through AUTHENTICATE_ENTITY both make connect
		// answer false with a PluginCommunicationException.
		for (PrileTorImpl node : new PrileTorImpl[] { node("INBAND_PASSWORD", "wrong"), node("AUTHENTICATE_ENTITY", "true") }) {
			Answer answer = ask(node, "connect");
			assertEquals(false, answer.arg());
			assertTrue(answer.err() instanceof PluginCommunicationException);
		}
	}

	@Test
	public void nodeDetectFindsEsx() throws Exception {
		assertEquals(true, ask(node("INBAND_USERNAME", "root"), "nodeDetect").arg());
	}

	@Test
	public void noPowerCounterMeansNoInstantPower() throws Exception {
		String esxtop = host.data.getProperty(ESXTOP);
		// With the counter renamed, connect no longer finds Power Usage Now Watts. Instant power
		// then drops out of the capabilities and its job answers as unsupported.
		host.data.setProperty(ESXTOP, esxtop.replace("Power Usage Now", "Power Usage Max"));
		try {
			PrileTorImpl node = connected();
			assertEquals(2, ((NodeCapabilities) ask(node, "getNodeCapabilities").arg()).getCapabilities().size());
			assertTrue(ask(node, "getNodeInstantaneousPowerData").err() instanceof PluginUnsupportedOperationException);
		} finally {
			host.data.setProperty(ESXTOP, esxtop);
		}
	}

	@Test
	public void hypervisorDataFromVmsAndHost() throws Exception {
		// Gives the nostats VM a power state; its row shows absent values as null and -1, as
		// EsxCommands returns them.
		host.data.setProperty("vm.nostats.runtime.powerState", "poweredOn");
		try {
			HypervisorMeasurementData data = (HypervisorMeasurementData) ask(connected(), "getHypervisorData").arg();
			assertEquals("VMware ESXi 6.7.0 build-8169922", data.getHyperisorInfo());
			assertEquals(2, data.getPhysicalCpuNumber());
			assertEquals(32, data.getLogicalThreadNumber());
			StringBuilder vms = new StringBuilder();
			for (VmRawData vm : data.getVmRawData()) {
				vms.append(vm.vmName + " " + vm.status + " " + vm.ip + " " + vm.virtualCpuNumber + " " + vm.UUID + " "
						+ vm.virtualCpuUtilization + " " + vm.physicalCpuUtilization + "\n");
			}
			assertEquals("db01 on 10.0.0.22 4 4211c2e0-5d3a-9a1f-0a5e-2b7c1d9e0a02 45.0 30.0\n"
					+ "nostats on null -1 null -1.0 -1.0\n"
					+ "test01 off null 1 4211c2e0-5d3a-9a1f-0a5e-2b7c1d9e0a03 0.0 0.0\n"
					+ "web01 on 10.0.0.21 2 4211c2e0-5d3a-9a1f-0a5e-2b7c1d9e0a01 30.0 20.0\n", vms.toString());
		} finally {
			host.data.remove("vm.nostats.runtime.powerState");
		}
	}

	@Test
	public void hypervisorDataFailures() throws Exception {
		// Without a connect first, the job answers PluginOperationFailedException.
		assertTrue(ask(node("INBAND_USERNAME", "root"), "getHypervisorData").err() instanceof PluginOperationFailedException);

		PrileTorImpl node = connected();
		Properties wrong = (Properties) settings.clone();
		wrong.setProperty("INBAND_PASSWORD", "wrong");
		// The changed password reaches the web-service login, and the fault text comes back as the
		// error message.
		node.setNodeProperties(wrong);
		assertTrue(ask(node, "getHypervisorData").err().getMessage().contains("incorrect user name or password"));

		node.setNodeProperties(settings);
		// With this value set, the job fails with PluginCommunicationException and the node drops
		// its web-service command. Once the value is removed, the next call succeeds again.
		host.data.setProperty("host.esx2.hardware.cpuInfo.numCpuThreads", "8");
		try {
			assertTrue(ask(node, "getHypervisorData").err() instanceof PluginCommunicationException);
			assertNull(node.wsCommand);
		} finally {
			host.data.remove("host.esx2.hardware.cpuInfo.numCpuThreads");
		}
		assertNotNull(ask(node, "getHypervisorData").arg());
	}
}

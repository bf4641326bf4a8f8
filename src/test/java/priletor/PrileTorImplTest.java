/*
 * Unit tests for PrileTorImpl and the plug-in registration that need no host. Answer turns a
 * node's handler callback into a future. ask calls a node operation by name through reflection.
 * Each test then waits up to 30 seconds for the single answer and checks its argument or its
 * error.
 */
package priletor;

import static org.junit.Assert.*;

import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/* the jobs that need no host */
public class PrileTorImplTest {
	/* the one answer a node gives a handler */
	static class Answer implements NodeCommEventHandler {
		/**
		 * Only the first handleEvent completes the future; later calls leave the first answer in
		 * place.
		 */
		private CompletableFuture<Object[]> answer = new CompletableFuture<Object[]>();

		public int handleEvent(Object arg, Throwable err) {
			answer.complete(new Object[] { arg, err });
			return 0;
		}

		Object arg() throws Exception {
			// Waits at most 30 seconds; after that, get throws TimeoutException.
			return answer.get(30, TimeUnit.SECONDS)[0];
		}

		Throwable err() throws Exception {
			return (Throwable) answer.get(30, TimeUnit.SECONDS)[1];
		}
	}

	/* runs a node operation that takes only a handler */
	static Answer ask(PrileTorImpl node, String operation) throws Exception {
		Answer answer = new Answer();
		// getMethod finds only public methods that take exactly one NodeCommEventHandler.
		PrileTorImpl.class.getMethod(operation, NodeCommEventHandler.class).invoke(node, answer);
		return answer;
	}

	@Test
	public void activatorRegistersPluginMgmtUntilStop() throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		// The framework cache lives under target and is wiped the first time the framework
		// initializes.
		config.put(Constants.FRAMEWORK_STORAGE, "target/felix-test");
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Framework framework = new FrameworkFactory().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		Activator activator = new Activator();
		activator.start(context);
		PluginMgmt mgmt = context.getService(context.getServiceReference(PluginMgmt.class));
		assertSame(PrileTorMgmt.getInstance(), mgmt);
		// The service is the single PrileTorMgmt instance, yet each createNodeInstance call gives
		// a new node.
		assertNotSame(mgmt.createNodeInstance(), mgmt.createNodeInstance());
		activator.stop(context);
		// Stopping the activator unregisters the service.
		assertNull(context.getServiceReference(PluginMgmt.class));
		framework.stop();
	}

	@Test
	public void setNodePropertiesTellsChangesAndFallsBack() throws Exception {
		PrileTorImpl node = new PrileTorImpl();
		Properties settings = new Properties();
		// Empty properties change nothing, so the call returns false.
		assertFalse(node.setNodeProperties(settings));
		settings.put("INBAND_ADDRESS", "127.0.0.1");
		try {
			// An address without a user name is rejected.
			node.setNodeProperties(settings);
			fail("no username");
		} catch (PluginIllegalArgumentException e) {
		}
		settings.put("INBAND_USERNAME", "root");
		settings.put("INBAND_PASSWORD", "secret");
		settings.put("INBAND_SSH_PORT", "2222");
		// Upper-case TRUE still turns authentication on.
		settings.put("AUTHENTICATE_ENTITY", "TRUE");
		settings.put("REQUESTED_TIMEOUT", "10");
		assertTrue(node.setNodeProperties(settings));
		// Setting the same values again reports no change.
		assertFalse(node.setNodeProperties(settings));
		assertTrue(node.inbandSshAuth);
		assertEquals(10, node.timeout);
		settings.remove("INBAND_PASSWORD");
		settings.remove("INBAND_SSH_PORT");
		assertTrue(node.setNodeProperties(settings));
		// A missing password falls back to empty text, and a missing port falls back to 22.
		assertEquals("", node.inbandPassword);
		assertEquals("22", node.inbandSshPort);
		settings.remove("INBAND_ADDRESS");
		try {
			node.setNodeProperties(settings);
			fail("no address");
		} catch (PluginIllegalArgumentException e) {
		}
	}

	@Test
	public void powerSamplingIsOneRangeAndAcknowledged() throws Exception {
		PrileTorImpl node = new PrileTorImpl();
		Answer periods = new Answer();
		node.getAvailablePowerSamplingPeriodsEx(periods, null);
		SamplingPeriod[] range = (SamplingPeriod[]) periods.arg();
		// The answer is one range from 1 to 3600; setting and removing a period both answer
		// without error.
		assertEquals(1, range.length);
		assertEquals(1, range[0].minVal);
		assertEquals(3600, range[0].maxVal);
		Answer set = new Answer();
		node.setPowerSamplingPeriodEx(set, 60, null);
		assertNull(set.err());
		Answer remove = new Answer();
		node.removePowerSamplingPeriodEx(remove, null);
		assertNull(remove.err());
	}

	@Test
	public void capabilitiesBeforeConnectLeaveOutInstantPower() throws Exception {
		// Before connect no esxtop check has run, so INSTANT_POWER is absent.
		assertEquals("[MONITORING_SYSTEM_ON_STATUS, MONITORING_NODE_CPU_UTIL]",
				((NodeCapabilities) ask(new PrileTorImpl(), "getNodeCapabilities").arg()).getCapabilities().toString());
	}

	@Test
	public void unsupportedOperationAnswersThroughHandler() throws Exception {
		PrileTorImpl node = new PrileTorImpl();
		// An unsupported job answers through the handler, but a null handler is refused by
		// throwing.
		assertTrue(ask(node, "getSmartData").err() instanceof PluginUnsupportedOperationException);
		try {
			node.getSmartData(null);
			fail("null handler");
		} catch (PluginIllegalArgumentException e) {
		}
	}
}

package priletor;

import com.intel.dcm.intf.plugin.PluginMgmt;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {
	private static BundleContext context;
	private ServiceRegistration reg;
	static BundleContext getContext() {
		return Activator.context;
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bundleContext) throws Exception {
		Activator.context = bundleContext;

		// Registers the single PrileTorMgmt instance as the PluginMgmt OSGi service; the
		// handle is kept for stop.
		reg = Activator.context.registerService(
				PluginMgmt.class.getName(),
				PrileTorMgmt.getInstance(),
				null);
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		// The static context is cleared first, so getContext returns null once stopping begins.
		Activator.context = null;
		reg.unregister();
	}
}

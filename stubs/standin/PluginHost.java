/* Plain stand-in for the management server: loads the plug-in bundle in Apache Felix and runs node operations. */
package standin;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Usage: PluginHost &lt;bundle jar&gt; &lt;node properties&gt; &lt;operation&gt;... where each operation is a
 * node method that takes only a NodeCommEventHandler. Prints "operation: result" or the error.
 */
public class PluginHost {
	private static final int ANSWER_SECONDS = 60;

	public static void main(String[] args) throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "com.intel.dcm.core,com.intel.dcm.intf.plugin,"
				+ "com.intel.dcm.intf.plugin.helpers,com.intel.dcm.intf.plugin.helpers.pluginexceptions");
		Framework framework = new FrameworkFactory().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		Bundle bundle = context.installBundle(new File(args[0]).toURI().toString());
		bundle.start();

		PluginMgmt mgmt = (PluginMgmt) context.getService(context.getServiceReference(PluginMgmt.class.getName()));
		NodeMgmt node = mgmt.createNodeInstance();
		Properties settings = new Properties();
		try (FileReader in = new FileReader(args[1])) {
			settings.load(in);
		}
		node.setNodeProperties(settings);
		for (int i = 2; i < args.length; i++) {
			System.out.println(args[i] + ": " + run(node, args[i]));
		}

		bundle.stop();
		framework.stop();
		framework.waitForStop(10000);
		System.exit(0);
	}

	private static String run(NodeMgmt node, String operation) {
		CompletableFuture<Object> answer = new CompletableFuture<Object>();
		NodeCommEventHandler handler = (arg, err) -> {
			if (err != null) {
				answer.completeExceptionally(err);
			} else {
				answer.complete(arg);
			}
			return 0;
		};
		try {
			node.getClass().getMethod(operation, NodeCommEventHandler.class).invoke(node, handler);
			return show(answer.get(ANSWER_SECONDS, TimeUnit.SECONDS));
		} catch (InvocationTargetException | ExecutionException e) {
			return "error " + e.getCause();
		} catch (TimeoutException e) {
			return "no answer within " + ANSWER_SECONDS + " seconds";
		} catch (Exception e) {
			return "error " + e;
		}
	}

	/* arrays and maps entry by entry, the plug-in API's types field by field */
	private static String show(Object value) throws IllegalAccessException {
		if (value == null) {
			return "null";
		}
		StringBuilder text = new StringBuilder();
		if (value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				text.append("\n  [" + i + "] " + show(Array.get(value, i)).replace("\n", "\n  "));
			}
		} else if (value instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				text.append("\n  " + entry.getKey() + " = " + show(entry.getValue()));
			}
		} else if (value.getClass().getName().startsWith("com.intel.dcm")) {
			for (Field field : value.getClass().getDeclaredFields()) {
				field.setAccessible(true);
				text.append("\n  " + field.getName() + " = " + show(field.get(value)).replace("\n", "\n  "));
			}
		} else {
			text.append(value);
		}
		return text.toString();
	}
}

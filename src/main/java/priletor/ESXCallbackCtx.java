/*
 * Carries a node and its caller's callback through asynchronous SSH calls.
 */
package priletor;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

public class ESXCallbackCtx {
	public NodeMgmt node;
	public NodeCommEventHandler callerCallback;
}

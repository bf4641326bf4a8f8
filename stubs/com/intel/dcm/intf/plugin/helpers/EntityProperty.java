/* Plain stand-in for the management server's plugin API. */
package com.intel.dcm.intf.plugin.helpers;

public enum EntityProperty {
	INBAND_ADDRESS, INBAND_USERNAME, INBAND_PASSWORD, INBAND_SSH_PORT, AUTHENTICATE_ENTITY, REQUESTED_TIMEOUT
}

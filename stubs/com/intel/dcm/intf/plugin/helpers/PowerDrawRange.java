/* Plain stand-in for the management server's plugin API. */
package com.intel.dcm.intf.plugin.helpers;

public class PowerDrawRange {
}

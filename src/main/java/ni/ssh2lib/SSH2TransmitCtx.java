package ni.ssh2lib;

/**
 * What a call hands back to its listener: the caller's context, and the failure if there was one.
 */
public class SSH2TransmitCtx {
	public Object context;
	public Exception error;
}

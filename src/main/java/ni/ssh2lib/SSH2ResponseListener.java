package ni.ssh2lib;

/**
 * Answered once for each asynchronous call of SSH2Impl, with its output or with ctx.error set.
 */
public interface SSH2ResponseListener {
	void onResponse(String result, SSH2TransmitCtx ctx);
}

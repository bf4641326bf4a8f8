package ni.ssh2lib;

/**
 * Makes SSH sessions; each has its own JSch, so a host key accepted by one is not trusted by another.
 */
public class SSH2Instance {
	public SSH2Impl createImplement() {
		return new SSH2Impl();
	}
}

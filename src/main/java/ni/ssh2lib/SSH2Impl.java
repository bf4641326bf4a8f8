package ni.ssh2lib;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One SSH session over JSch. Calls run in order on the session's own background thread (ended when
 * idle) and each answers its listener once. Output is read from a shell channel up to the prompt.
 */
public class SSH2Impl {
	private final JSch jsch = new JSch();
	private final ThreadPoolExecutor worker = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	private volatile Session session;
	private ChannelShell shell;
	/* what the shell prints; JSch writes it here from its own thread */
	private ByteArrayOutputStream received = new ByteArrayOutputStream();
	private OutputStream out;

	/* seconds, for connecting and for waiting on the prompt */
	private int timeout = 30;
	private String prompt = "# ";
	private boolean useOneShellChannel = false;
	/* true: the host key must be in ~/.ssh/known_hosts; false: any host key is taken */
	private boolean auth = false;

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	public void setUseOneShellChannel(boolean useOneShellChannel) {
		this.useOneShellChannel = useOneShellChannel;
	}

	public void setAuth(boolean auth) {
		this.auth = auth;
	}

	public boolean isConnected() {
		Session s = session;
		return s != null && s.isConnected();
	}

	/* logs in; with one shell channel, opens it and waits for the prompt */
	public void asynConnect(String address, int port, String user, String password,
			SSH2ResponseListener listener, Object context) {
		submit(listener, context, () -> {
			if (auth) {
				jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
			}
			Session s = jsch.getSession(user, address, port);
			s.setPassword(password);
			s.setConfig("StrictHostKeyChecking", auth ? "yes" : "no");
			s.connect(timeout * 1000);
			session = s;
			return useOneShellChannel ? openShell() : "";
		});
	}

	/* runs one command line; its output ends after the given number of prompts */
	public void asynExec(String cmd, SSH2ResponseListener listener, Object context, int prompts) {
		submit(listener, context, () -> {
			if (!useOneShellChannel) {
				openShell();
			}
			out.write((cmd + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			String text = readToPrompt(prompts);
			if (!useOneShellChannel) {
				shell.disconnect();
			}
			// the terminal's echo of the command line
			return text.startsWith(cmd + "\n") ? text.substring(cmd.length() + 1) : text;
		});
	}

	public void asynDisconnect(SSH2ResponseListener listener, Object context) {
		submit(listener, context, () -> {
			Session s = session;
			if (s != null) {
				s.disconnect();
			}
			return "";
		});
	}

	private String openShell() throws Exception {
		shell = (ChannelShell) session.openChannel("shell");
		shell.setOutputStream(received);
		out = shell.getOutputStream();
		shell.connect(timeout * 1000);
		return readToPrompt(1);
	}

	/* reads until the given number of reads end with the prompt; the last line, the prompt's, is taken off */
	private String readToPrompt(int prompts) throws Exception {
		long deadline = System.currentTimeMillis() + timeout * 1000L;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		while (prompts > 0) {
			byte[] chunk;
			synchronized (received) {
				chunk = received.toByteArray();
				received.reset();
			}
			if (chunk.length > 0) {
				text.write(chunk);
				if (text.toString(StandardCharsets.UTF_8).endsWith(prompt)) {
					prompts--;
				}
			} else if (shell.isClosed()) {
				throw new IOException("The shell channel was closed");
			} else if (System.currentTimeMillis() > deadline) {
				throw new IOException("No prompt within " + timeout + " seconds");
			} else {
				Thread.sleep(20);
			}
		}
		String result = text.toString(StandardCharsets.UTF_8).replace("\r", "");
		return result.substring(0, result.lastIndexOf('\n') + 1);
	}

	private void submit(SSH2ResponseListener listener, Object context, Callable<String> call) {
		worker.execute(() -> {
			SSH2TransmitCtx ctx = new SSH2TransmitCtx();
			ctx.context = context;
			String result = null;
			try {
				result = call.call();
			} catch (Exception e) {
				ctx.error = e;
			}
			listener.onResponse(result, ctx);
		});
	}
}

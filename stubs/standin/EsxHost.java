/* Plain stand-in for an ESXi host: an SSH shell and the vSphere web service, answering from one properties file. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads user, password, ssh.port, cmd.&lt;command line&gt; (what the shell prints for it) and
 * vm.&lt;name&gt;.&lt;property path&gt; / host.&lt;name&gt;.&lt;property path&gt; (the inventory). SSH with a
 * new host key each start; HTTPS on 443 with the key in esxhost.p12 beside the properties file.
 */
public class EsxHost {
	private static final String PROMPT = "~ # ";
	/* the password of esxhost.p12 */
	private static final char[] KEY_PASSWORD = "esxhost".toCharArray();

	public final Properties data = new Properties();
	private Set<String> sessions = ConcurrentHashMap.newKeySet();
	private SshServer ssh = SshServer.setUpDefaultServer();
	private HttpsServer https;

	public static void main(String[] args) throws Exception {
		new EsxHost(args.length > 0 ? args[0] : "stubs/esxhost.properties");
		System.out.println("ESXi stand-in listening on 127.0.0.1 (SSH and HTTPS 443)");
	}

	public EsxHost(String file) throws Exception {
		try (FileReader in = new FileReader(file)) {
			data.load(in);
		}
		ssh.setHost("127.0.0.1");
		ssh.setPort(Integer.parseInt(data.getProperty("ssh.port")));
		ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		ssh.setPasswordAuthenticator((user, password, session) -> user.equals(data.getProperty("user")) && password.equals(data.getProperty("password")));
		ssh.setShellFactory(channel -> new Shell());
		ssh.start();

		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(new File(file).getAbsoluteFile().getParentFile(), "esxhost.p12"))) {
			keys.load(in, KEY_PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, KEY_PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/sdk/vimService", this::soap);
		https.start();
	}

	public void stop() throws IOException {
		ssh.stop(true);
		https.stop(0);
	}

	/* the shell: a prompt, then for each line its echo, its cmd. text (or "not found") and the prompt again */
	private class Shell implements Command {
		private InputStream in;
		private OutputStream out;
		private ExitCallback exit;

		public void setInputStream(InputStream in) {
			this.in = in;
		}

		public void setOutputStream(OutputStream out) {
			this.out = out;
		}

		public void setErrorStream(OutputStream err) {
		}

		public void setExitCallback(ExitCallback exit) {
			this.exit = exit;
		}

		public void start(ChannelSession channel, Environment env) {
			new Thread(() -> {
				try {
					BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
					String reply = PROMPT;
					while (reply != null) {
						out.write(reply.getBytes(StandardCharsets.UTF_8));
						out.flush();
						String line = lines.readLine();
						reply = line == null ? null : answer(line);
					}
				} catch (IOException e) {
					// the client went away
				}
				exit.onExit(0);
			}).start();
		}

		public void destroy(ChannelSession channel) {
		}

		private String answer(String line) {
			String command = line.trim();
			String text = data.getProperty("cmd." + command, "-sh: " + command.split(" ")[0] + ": not found");
			return line + "\r\n" + (command.isEmpty() ? "" : text.replace("\n", "\r\n") + "\r\n") + PROMPT;
		}
	}

	/* the vim25 calls the plug-in makes; all but RetrieveServiceContent and Login need the session cookie */
	private void soap(HttpExchange exchange) throws IOException {
		String operation = "";
		String reply;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element body = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody()).getElementsByTagNameNS("*", "Body").item(0);
			Element call = (Element) body.getElementsByTagNameNS("*", "*").item(0);
			operation = call.getLocalName();
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			if (operation.equals("RetrieveServiceContent")) {
				// Only these four members are answered, whereas a real ESXi ServiceContent carries
				// many more, such as about and the other managers.
				reply = "<returnval><rootFolder type=\"Folder\">ha-folder-root</rootFolder><propertyCollector type=\"PropertyCollector\">ha-property-collector</propertyCollector>"
						+ "<viewManager type=\"ViewManager\">ViewManager</viewManager><sessionManager type=\"SessionManager\">ha-sessionmgr</sessionManager></returnval>";
			} else if (operation.equals("Login")) {
				if (!text(call, "userName").equals(data.getProperty("user")) || !text(call, "password").equals(data.getProperty("password"))) {
					fault(exchange, "InvalidLogin", "Cannot complete login due to an incorrect user name or password.");
					return;
				}
				String session = "vmware_soap_session=\"" + UUID.randomUUID() + "\"";
				sessions.add(session);
				exchange.getResponseHeaders().add("Set-Cookie", session + "; Path=/; HttpOnly");
				// A real Login answers with a UserSession that holds its key, full name and login
				// times; this one gives back only the user name.
				reply = "<returnval><userName>" + data.getProperty("user") + "</userName></returnval>";
			} else if (cookie == null || sessions.stream().noneMatch(cookie::contains)) {
				fault(exchange, "NotAuthenticated", "The session is not authenticated.");
				return;
			} else if (operation.equals("CreateContainerView")) {
				// The container and recursive arguments are ignored, so the view is named by type
				// alone, whereas vSphere creates a new view object over the given container on
				// each call.
				reply = "<returnval type=\"ContainerView\">view-" + text(call, "type") + "</returnval>";
			} else if (operation.equals("RetrieveProperties")) {
				reply = retrieve(text(call, "type"), call.getElementsByTagNameNS("*", "pathSet"));
			} else {
				fault(exchange, "NotImplemented", operation + " is not implemented by the stand-in.");
				return;
			}
		} catch (Exception e) {
			fault(exchange, "InvalidRequest", String.valueOf(e.getMessage()));
			return;
		}
		respond(exchange, 200, "<" + operation + "Response xmlns=\"urn:vim25\">" + reply + "</" + operation + "Response>");
	}

	/* one ObjectContent for each entity of the type, with the asked paths it has */
	private String retrieve(String type, NodeList paths) {
		// The objectSet and its traversal specs are ignored, so every entity of the type in the
		// properties file is returned, whereas vSphere returns only objects reached from the given
		// start object.
		String prefix = type.equals("VirtualMachine") ? "vm." : "host.";
		Set<String> names = new TreeSet<String>();
		for (String key : data.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				names.add(key.substring(prefix.length()).split("\\.")[0]);
			}
		}
		StringBuilder objects = new StringBuilder();
		for (String name : names) {
			objects.append("<returnval><obj type=\"" + type + "\">" + name + "</obj>");
			for (int i = 0; i < paths.getLength(); i++) {
				String path = paths.item(i).getTextContent();
				String value = path.equals("name") ? name : data.getProperty(prefix + name + "." + path);
				if (value != null) {
					// Values go out as bare text, without the xsi:type attribute that vSphere puts
					// on each val.
					objects.append("<propSet><name>" + path + "</name><val>" + value + "</val></propSet>");
				}
			}
			objects.append("</returnval>");
		}
		return objects.toString();
	}

	private static String text(Element parent, String tag) {
		return parent.getElementsByTagNameNS("*", tag).item(0).getTextContent();
	}

	private static void fault(HttpExchange exchange, String kind, String text) throws IOException {
		respond(exchange, 500, "<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>" + text
				+ "</faultstring><detail><" + kind + "Fault xmlns=\"urn:vim25\"/></detail></soapenv:Fault>");
	}

	private static void respond(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" + body
				+ "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}

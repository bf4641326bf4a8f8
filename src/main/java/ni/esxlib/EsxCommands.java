/*
 * Talks to an ESX host's vim25 SOAP web service over HTTPS. It builds each request body as a
 * string and parses each reply with DOM. connect must run first: it keeps the property collector,
 * view manager and root folder references, then logs in, and call carries the session cookie on
 * every later request. Each public getter goes through read, which costs one RetrieveProperties
 * round trip and returns the value for the entity whose name matches.
 */
package ni.esxlib;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The host's vSphere web service (vim25) in plain SOAP. connect logs in and keeps the session
 * cookie; each getter reads one property of every VirtualMachine or HostSystem through a container
 * view and picks the entity by name. A value the host does not give is null, or -1 for a number.
 */
public class EsxCommands {
	private String user;
	private String password;
	private String url;
	/**
	 * The name=value part of the last Set-Cookie header seen. It is null until a reply sets one,
	 * and from then on it is sent as the Cookie header.
	 */
	private String cookie;
	/**
	 * References read from the service content by connect. read pastes them into request bodies,
	 * so no getter works before connect has run.
	 */
	private String propertyCollector;
	private String viewManager;
	private String rootFolder;
	/* one container view per managed object type */
	private Map<String, String> views = new HashMap<String, String>();

	public EsxCommands(String user, String password, String url) {
		this.user = user;
		this.password = password;
		this.url = url;
	}

	public void connect() throws Exception {
		Document content = call("<RetrieveServiceContent xmlns=\"urn:vim25\"><_this type=\"ServiceInstance\">ServiceInstance</_this></RetrieveServiceContent>");
		propertyCollector = text(content.getDocumentElement(), "propertyCollector");
		viewManager = text(content.getDocumentElement(), "viewManager");
		rootFolder = text(content.getDocumentElement(), "rootFolder");
		// The Login reply body is never read; the session lives on through the cookie that call
		// takes from the reply headers.
		call("<Login xmlns=\"urn:vim25\"><_this type=\"SessionManager\">" + text(content.getDocumentElement(), "sessionManager")
				+ "</_this><userName>" + escape(user) + "</userName><password>" + escape(password) + "</password></Login>");
	}

	public List<String> getVmNames() throws Exception {
		return new ArrayList<String>(read("VirtualMachine", "name").keySet());
	}

	/* POWERED_ON, POWERED_OFF or SUSPENDED */
	public String getVmStatusByName(String name) throws Exception {
		// Puts an underscore between each lower-case letter and the capital after it, then
		// upper-cases the result: poweredOn becomes powered_On, then POWERED_ON. An unknown name
		// gives null.
		String state = read("VirtualMachine", "runtime.powerState").get(name);
		return state == null ? null : state.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase();
	}

	public String getVmHostIpByVmName(String name) throws Exception {
		return read("VirtualMachine", "guest.ipAddress").get(name);
	}

	public int getVmCpuNumByVmName(String name) throws Exception {
		return number("VirtualMachine", "config.hardware.numCPU", name);
	}

	public String getVmUUIDByVmName(String name) throws Exception {
		return read("VirtualMachine", "config.uuid").get(name);
	}

	/* MHz the VM uses */
	public int getHostCpuVmUsageByVmName(String name) throws Exception {
		return number("VirtualMachine", "summary.quickStats.overallCpuUsage", name);
	}

	/* MHz allocated to the VM */
	public int getVmAllocatedCpuResourceByVmName(String name) throws Exception {
		return number("VirtualMachine", "runtime.maxCpuUsage", name);
	}

	public List<String> getHostNames() throws Exception {
		return new ArrayList<String>(read("HostSystem", "name").keySet());
	}

	public int getHostCpuNumByHostName(String name) throws Exception {
		return number("HostSystem", "hardware.cpuInfo.numCpuPackages", name);
	}

	public int getHostLogicalThreadNumByHostName(String name) throws Exception {
		return number("HostSystem", "hardware.cpuInfo.numCpuThreads", name);
	}

	/**
	 * Gives -1 for an unknown name or an entity with no value at the path. Text that is not a
	 * whole number makes parseInt throw NumberFormatException.
	 */
	private int number(String type, String path, String name) throws Exception {
		String value = read(type, path).get(name);
		return value == null ? -1 : Integer.parseInt(value);
	}

	/* the property at path of every entity of the type, by the entity's name */
	private Map<String, String> read(String type, String path) throws Exception {
		// A view is created once per type and reused for the life of this object, so only the
		// first read of a type sends CreateContainerView.
		String view = views.get(type);
		if (view == null) {
			view = text(call("<CreateContainerView xmlns=\"urn:vim25\"><_this type=\"ViewManager\">" + viewManager
					+ "</_this><container type=\"Folder\">" + rootFolder + "</container><type>" + type
					+ "</type><recursive>true</recursive></CreateContainerView>").getDocumentElement(), "returnval");
			views.put(type, view);
		}
		// The spec starts at the view, skips the view itself and follows its view property to each
		// contained object, asking each for name and path.
		Document result = call("<RetrieveProperties xmlns=\"urn:vim25\"><_this type=\"PropertyCollector\">" + propertyCollector
				+ "</_this><specSet><propSet><type>" + type + "</type><pathSet>name</pathSet><pathSet>" + path
				+ "</pathSet></propSet><objectSet><obj type=\"ContainerView\">" + view + "</obj><skip>true</skip>"
				+ "<selectSet xsi:type=\"TraversalSpec\"><type>ContainerView</type><path>view</path><skip>false</skip></selectSet>"
				+ "</objectSet></specSet></RetrieveProperties>");
		Map<String, String> values = new LinkedHashMap<String, String>();
		NodeList objects = result.getElementsByTagNameNS("*", "returnval");
		for (int i = 0; i < objects.getLength(); i++) {
			String name = null;
			String value = null;
			NodeList properties = ((Element) objects.item(i)).getElementsByTagNameNS("*", "propSet");
			for (int j = 0; j < properties.getLength(); j++) {
				Element property = (Element) properties.item(j);
				// Each returnval holds one propSet per returned property. The one named name gives
				// the key and any other gives the value, so an object lacking the path keeps null.
				// A later object with the same name replaces an earlier one.
				if (text(property, "name").equals("name")) {
					name = text(property, "val");
				} else {
					value = text(property, "val");
				}
			}
			values.put(name, value);
		}
		return values;
	}

	/* posts one SOAP body; a fault is thrown with its text */
	private Document call(String body) throws Exception {
		HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		connection.setRequestProperty("SOAPAction", "urn:vim25/6.0");
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
					+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>" + body
					+ "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8));
		}
		// A status of 400 or above means the body is a SOAP fault, which HttpURLConnection serves
		// only from the error stream.
		boolean fault = connection.getResponseCode() >= 400;
		String setCookie = connection.getHeaderField("Set-Cookie");
		if (setCookie != null) {
			// Drops the attributes after the first semicolon: a=b; Path=/ is stored as a=b.
			cookie = setCookie.split(";")[0];
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try (InputStream in = fault ? connection.getErrorStream() : connection.getInputStream()) {
			Document document = factory.newDocumentBuilder().parse(in);
			if (fault) {
				throw new Exception(text(document.getDocumentElement(), "faultstring"));
			}
			return document;
		}
	}

	/* the text of the first element of that local name under parent, or null */
	private static String text(Element parent, String tag) {
		// Searches all descendants, not just children, under any namespace; the first match in
		// document order wins.
		NodeList found = parent.getElementsByTagNameNS("*", tag);
		return found.getLength() == 0 ? null : found.item(0).getTextContent();
	}

	private static String escape(String value) {
		// & is replaced first so that the & of an inserted &lt; is not escaped a second time.
		return value.replace("&", "&amp;").replace("<", "&lt;");
	}
}

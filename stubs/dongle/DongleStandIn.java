// Plain stand-in for the screen-cast dongle (a device): the HTTPS Wi-Fi setup form on 127.0.0.1:443, SSDP answers on
// 127.0.0.1:1900 and a UPnP media renderer (AVTransport, RenderingControl, remote events) on 127.0.0.1:49153-49162.
package dongle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DongleStandIn {

	public static final String RENDERER_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
	public static final String AVTRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
	public static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";
	public static final String UDN_PREFIX = "898f9738-d930-4db4-a3cf";
	public static final String HOST = "127.0.0.1";
	public static final int HTTPS_PORT = 443;
	public static final int SSDP_PORT = 1900;
	public static final int FIRST_WEB_PORT = 49153;
	public static final int LAST_WEB_PORT = 49162;

	private final String ssid;
	private final String udn;
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "dongle-stand-in");
		t.setDaemon(true);
		return t;
	});
	private HttpsServer configServer;
	private HttpServer rendererServer;
	private DatagramSocket ssdpSocket;
	private DatagramSocket eventSocket;
	private MediaServerStandIn mediaServer;
	private int rendererPort;

	private volatile Map<String, String> lastForm;
	private volatile String currentUri = "";
	private volatile String currentUriMetaData = "";
	private volatile String transportState = "NO_MEDIA_PRESENT";
	private volatile int position;
	private volatile int volume = 50;
	private final List<String> remoteEvents = Collections.synchronizedList(new ArrayList<String>());

	private DongleStandIn(String ssid) {
		this.ssid = ssid;
		String tail = UUID.nameUUIDFromBytes(ssid.getBytes(StandardCharsets.UTF_8)).toString();
		this.udn = "uuid:" + UDN_PREFIX + tail.substring(tail.length() - 13);
	}

	/** Starts everything on 127.0.0.1 (the media server, when mediaFolder is not null, on 127.0.0.2). */
	public static DongleStandIn start(String ssid, File mediaFolder) {
		DongleStandIn d = new DongleStandIn(ssid);
		try {
			d.open(mediaFolder);
		} catch (IOException e) {
			d.stop();
			throw new UncheckedIOException(e);
		} catch (RuntimeException e) {
			d.stop();
			throw e;
		}
		return d;
	}

	private void open(File mediaFolder) throws IOException {
		configServer = HttpsServer.create(new InetSocketAddress(HOST, HTTPS_PORT), 0);
		configServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		configServer.createContext("/cgi-bin/appconnect.cgi", this::handleForm);
		configServer.setExecutor(executor);
		configServer.start();

		eventSocket = new DatagramSocket(new InetSocketAddress(HOST, 0));
		thread(this::receiveEvents);

		for (int port = FIRST_WEB_PORT; rendererServer == null; port++) {
			try {
				rendererServer = HttpServer.create(new InetSocketAddress(HOST, port), 0);
				rendererPort = port;
			} catch (BindException e) {
				if (port == LAST_WEB_PORT) {
					throw e;
				}
			}
		}
		byte[] icon = icon();
		rendererServer.createContext("/description.xml", ex -> send(ex, 200, "text/xml; charset=\"utf-8\"", description()));
		rendererServer.createContext("/upnp/icon.png", ex -> send(ex, 200, "image/png", icon));
		rendererServer.createContext("/upnp/btserv.txt", ex -> send(ex, 200, "text/plain", "DongleBT"));
		rendererServer.createContext("/upnp/rcserv.txt", ex -> send(ex, 200, "text/plain", "" + eventSocket.getLocalPort()));
		rendererServer.createContext("/upnp/rcmirror.txt", ex -> send(ex, 200, "text/plain", "http://" + HOST + ":" + rendererPort + "/mirror"));
		rendererServer.createContext("/upnp/control/rendertransport1", ex -> control(ex, AVTRANSPORT, this::renderer));
		rendererServer.createContext("/upnp/control/rendercontrol1", ex -> control(ex, RENDERING_CONTROL, this::renderer));
		rendererServer.setExecutor(executor);
		rendererServer.start();

		if (mediaFolder != null) {
			mediaServer = new MediaServerStandIn(ssid + " Media", mediaFolder, executor);
		}

		ssdpSocket = new DatagramSocket(null);
		ssdpSocket.setReuseAddress(true);
		ssdpSocket.bind(new InetSocketAddress(HOST, SSDP_PORT));
		thread(this::answerSearches);
	}

	/** Closes every socket and server; the ports are free when it returns. */
	public void stop() {
		if (ssdpSocket != null) {
			ssdpSocket.close();
		}
		if (eventSocket != null) {
			eventSocket.close();
		}
		if (configServer != null) {
			configServer.stop(0);
		}
		if (rendererServer != null) {
			rendererServer.stop(0);
		}
		if (mediaServer != null) {
			mediaServer.stop();
		}
		executor.shutdownNow();
	}

	public String getSsid() { return ssid; }
	public String getUdn() { return udn; }
	/** The last form posted to /cgi-bin/appconnect.cgi (ssid, password, flags, codeing, freq), or null. */
	public Map<String, String> getLastForm() { return lastForm; }
	public String getCurrentUri() { return currentUri; }
	public String getCurrentUriMetaData() { return currentUriMetaData; }
	public String getTransportState() { return transportState; }
	public int getPosition() { return position; }
	public int getVolume() { return volume; }
	public List<String> getRemoteEvents() { synchronized (remoteEvents) { return new ArrayList<>(remoteEvents); } }
	public int getRendererPort() { return rendererPort; }
	public String getRendererLocation() { return "http://" + HOST + ":" + rendererPort + "/description.xml"; }
	public int getRemoteEventPort() { return eventSocket.getLocalPort(); }
	/** The media server, or null when started without a media folder. */
	public MediaServerStandIn getMediaServer() { return mediaServer; }

	// ---- HTTPS setup form ----

	private void handleForm(HttpExchange ex) throws IOException {
		if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
			send(ex, 405, "text/plain", "Method Not Allowed");
			return;
		}
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : readBody(ex).trim().split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		lastForm = Collections.unmodifiableMap(form);
		send(ex, 200, "text/plain", "OK");
	}

	private static SSLContext sslContext() throws IOException {
		char[] password = "dongle".toCharArray();
		try (FileInputStream in = new FileInputStream(System.getProperty("dongle.keystore", "target/dongle.p12"))) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	// ---- UDP: SSDP search answers and remote events ----

	private void answerSearches() {
		byte[] buf = new byte[2048];
		while (!ssdpSocket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				ssdpSocket.receive(p);
				String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
				if (!text.startsWith("M-SEARCH")) {
					continue;
				}
				Matcher m = Pattern.compile("(?im)^ST:\\s*(.*?)\\s*$").matcher(text);
				String st = m.find() ? m.group(1) : "";
				reply(p, st, udn, RENDERER_TYPE, getRendererLocation());
				if (mediaServer != null) {
					reply(p, st, mediaServer.getUdn(), MediaServerStandIn.SERVER_TYPE, mediaServer.getLocation());
				}
			} catch (IOException e) {
				// closed by stop(), or a bad packet
			}
		}
	}

	private void reply(DatagramPacket request, String st, String devUdn, String devType, String location) throws IOException {
		List<String> targets = new ArrayList<>();
		if (st.equals("ssdp:all")) {
			targets.add("upnp:rootdevice");
			targets.add(devUdn);
			targets.add(devType);
		} else if (st.equals("upnp:rootdevice") || st.equals(devUdn) || st.equals(devType)) {
			targets.add(st);
		}
		for (String target : targets) {
			String usn = target.equals(devUdn) ? devUdn : devUdn + "::" + target;
			String answer = "HTTP/1.1 200 OK\r\n"
					+ "CACHE-CONTROL: max-age=1800\r\n"
					+ "EXT:\r\n"
					+ "LOCATION: " + location + "\r\n"
					+ "SERVER: Linux UPnP/1.0 DongleStandIn/1.0\r\n"
					+ "ST: " + target + "\r\n"
					+ "USN: " + usn + "\r\n"
					+ "\r\n";
			byte[] data = answer.getBytes(StandardCharsets.UTF_8);
			ssdpSocket.send(new DatagramPacket(data, data.length, request.getSocketAddress()));
		}
	}

	private void receiveEvents() {
		byte[] buf = new byte[2048];
		while (!eventSocket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				eventSocket.receive(p);
				remoteEvents.add(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private static void thread(Runnable r) {
		Thread t = new Thread(r, "dongle-stand-in-udp");
		t.setDaemon(true);
		t.start();
	}

	// ---- the renderer ----

	private String description() {
		String base = "http://" + HOST + ":" + rendererPort;
		// The service entries name SCPDURL and eventSubURL paths, but no context on the renderer
		// server covers them, so a request for the service description or a SUBSCRIBE gets the
		// HTTP server's 404; a UPnP device serves its service descriptions and accepts event
		// subscriptions at those paths.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
				+ "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
				+ "<specVersion><major>1</major><minor>0</minor></specVersion>"
				+ "<URLBase>" + base + "/</URLBase>"
				+ "<device>"
				+ "<deviceType>" + RENDERER_TYPE + "</deviceType>"
				+ "<friendlyName>" + xml(ssid) + "</friendlyName>"
				+ "<manufacturer>Stand-in</manufacturer>"
				+ "<modelName>Dongle stand-in</modelName>"
				+ "<UDN>" + udn + "</UDN>"
				+ "<iconList><icon><mimetype>image/png</mimetype><width>16</width><height>16</height><depth>24</depth>"
				+ "<url>/upnp/icon.png</url></icon></iconList>"
				+ "<serviceList>"
				+ service(AVTRANSPORT, "AVTransport", "/upnp/AVTransport.xml", "/upnp/control/rendertransport1", "/upnp/event/rendertransport1")
				+ service(RENDERING_CONTROL, "RenderingControl", "/upnp/RenderingControl.xml", "/upnp/control/rendercontrol1", "/upnp/event/rendercontrol1")
				+ "</serviceList>"
				+ "</device>"
				+ "</root>";
	}

	static String service(String type, String id, String scpd, String control, String event) {
		return "<service><serviceType>" + type + "</serviceType><serviceId>urn:upnp-org:serviceId:" + id + "</serviceId>"
				+ "<SCPDURL>" + scpd + "</SCPDURL><controlURL>" + control + "</controlURL><eventSubURL>" + event + "</eventSubURL></service>";
	}

	private static byte[] icon() throws IOException {
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 16; x++) {
				img.setRGB(x, y, (x == 0 || y == 0 || x == 15 || y == 15) ? 0x202020 : 0x3080d0);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private synchronized String renderer(String service, String action, String body) throws Fault {
		if (service.equals(RENDERING_CONTROL)) {
			if (action.equals("GetVolume")) {
				return "<CurrentVolume>" + volume + "</CurrentVolume>";
			} else if (action.equals("SetVolume")) {
				int v = number(arg(body, "DesiredVolume"), -1);
				if (v < 0 || v > 100) {
					throw new Fault(402, "Invalid Args");
				}
				volume = v;
				return "";
			}
			throw new Fault(401, "Invalid Action");
		}
		switch (action) {
			case "SetAVTransportURI":
				currentUri = unxml(arg(body, "CurrentURI"));
				currentUriMetaData = unxml(arg(body, "CurrentURIMetaData"));
				position = 0;
				transportState = "STOPPED";
				return "";
			case "Play":
				needUri();
				transportState = "PLAYING";
				return "";
			case "Pause":
				if (!transportState.equals("PLAYING")) {
					throw new Fault(701, "Transition not available");
				}
				transportState = "PAUSED_PLAYBACK";
				return "";
			case "Stop":
				transportState = "STOPPED";
				return "";
			case "Seek":
				needUri();
				String unit = arg(body, "Unit");
				if (!"REL_TIME".equals(unit) && !"ABS_TIME".equals(unit)) {
					throw new Fault(710, "Seek mode not supported");
				}
				position = seconds(arg(body, "Target"));
				return "";
			case "GetPositionInfo":
				// The position changes only through SetAVTransportURI, which resets it to 0, and
				// Seek, which sets it; it does not advance while the state is PLAYING, unlike a
				// renderer that is playing media. TrackDuration is always 0:00:00 whatever the
				// URI.
				String time = time(position);
				return "<Track>1</Track>"
						+ "<TrackDuration>0:00:00</TrackDuration>"
						+ "<TrackMetaData>" + xml(currentUriMetaData) + "</TrackMetaData>"
						+ "<TrackURI>" + xml(currentUri) + "</TrackURI>"
						+ "<RelTime>" + time + "</RelTime>"
						+ "<AbsTime>" + time + "</AbsTime>"
						+ "<RelCount>2147483647</RelCount>"
						+ "<AbsCount>2147483647</AbsCount>";
			case "GetTransportInfo":
				return "<CurrentTransportState>" + transportState + "</CurrentTransportState>"
						+ "<CurrentTransportStatus>OK</CurrentTransportStatus>"
						+ "<CurrentSpeed>1</CurrentSpeed>";
			default:
				throw new Fault(401, "Invalid Action");
		}
	}

	private void needUri() throws Fault {
		if (currentUri.isEmpty()) {
			throw new Fault(701, "Transition not available");
		}
	}

	private static int seconds(String target) throws Fault {
		String[] parts = target == null ? new String[0] : target.trim().split(":");
		try {
			if (parts.length == 3) {
				return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + (int) Double.parseDouble(parts[2]);
			}
		} catch (NumberFormatException e) {
			// falls through to the fault
		}
		throw new Fault(711, "Illegal seek target");
	}

	static String time(int secs) {
		return String.format("%d:%02d:%02d", secs / 3600, (secs / 60) % 60, secs % 60);
	}

	// ---- shared SOAP and HTTP helpers (also used by MediaServerStandIn) ----

	/** A UPnP error answered as a SOAP fault. */
	static class Fault extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		Fault(int code, String description) {
			super(description);
			this.code = code;
		}
	}

	interface Actions {
		/** Returns the out-arguments of the action as XML elements. */
		String invoke(String service, String action, String body) throws Fault;
	}

	static void control(HttpExchange ex, String service, Actions actions) throws IOException {
		String body = readBody(ex);
		String action = ex.getRequestHeaders().getFirst("SOAPAction");
		if (action != null && action.indexOf('#') >= 0) {
			action = action.substring(action.indexOf('#') + 1).replace("\"", "").trim();
		} else {
			Matcher m = Pattern.compile("Body[^>]*>\\s*<(?:[\\w.-]+:)?(\\w+)").matcher(body);
			action = m.find() ? m.group(1) : "";
		}
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
				+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
				+ "<s:Body>%s</s:Body></s:Envelope>";
		try {
			String out = actions.invoke(service, action, body);
			send(ex, 200, "text/xml; charset=\"utf-8\"", String.format(envelope,
					"<u:" + action + "Response xmlns:u=\"" + service + "\">" + out + "</u:" + action + "Response>"));
		} catch (Fault f) {
			send(ex, 500, "text/xml; charset=\"utf-8\"", String.format(envelope,
					"<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
					+ "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + f.code + "</errorCode>"
					+ "<errorDescription>" + xml(f.getMessage()) + "</errorDescription></UPnPError>"
					+ "</detail></s:Fault>"));
		}
	}

	/** The text of the first element with this local name (any prefix), still XML-escaped; null when absent. */
	static String arg(String body, String name) {
		Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + name + "(?:\\s[^>]*)?(?:/>|>(.*?)</(?:[\\w.-]+:)?" + name + ">)", Pattern.DOTALL).matcher(body);
		return m.find() ? (m.group(1) == null ? "" : m.group(1)) : null;
	}

	static int number(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	static String xml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String unxml(String s) {
		return s == null ? "" : s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	static String readBody(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("EXT", "");
		if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", "" + body.length);
			ex.sendResponseHeaders(code, -1);
		} else {
			ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}
}

// Stand-in for the UPnP control stack org.upnp.dmc that the library calls: SSDP discovery of
// media renderers and servers, AVTransport/RenderingControl actions, ContentDirectory browsing.
package org.upnp.dmc;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class UpnpController {

	// The search goes to the SSDP group unless this property names another host (port 1900 either way).
	public static final String SEARCH_HOST_PROPERTY = "upnp.search.host";
	private static final String SSDP_GROUP = "239.255.255.250";
	private static final int SSDP_PORT = 1900;
	private static final String[] SEARCH_TARGETS = {
		"urn:schemas-upnp-org:device:MediaRenderer:1",
		"urn:schemas-upnp-org:device:MediaServer:1"
	};
	private static final long SEARCH_INTERVAL = 3000;
	// a description location that has not answered a search for this long is dropped
	private static final long DEVICE_TIMEOUT = 10000;
	private static final int NO_ANSWER = -1;

	private final Object lock = new Object();
	private volatile UpnpControllerInterface listener = null;
	private volatile DatagramSocket socket = null;
	private Thread discoverThread = null;
	private ExecutorService actionQueue = null;

	// description location -> the renderers and servers described there, and when it last answered
	private final LinkedHashMap<String, List<DLNA_DeviceData>> described = new LinkedHashMap<String, List<DLNA_DeviceData>>();
	private final HashMap<String, Long> lastSeen = new HashMap<String, Long>();
	private List<DLNA_DeviceData> renderers = new ArrayList<DLNA_DeviceData>();
	private List<DLNA_DeviceData> servers = new ArrayList<DLNA_DeviceData>();

	private DLNA_DeviceData currentMR = null;
	private DLNA_DeviceData currentMS = null;
	// object ids from the root "0" down to the current folder
	private final LinkedList<String> cwd = new LinkedList<String>();

	public UpnpController() {}

	public void initUpnpProtocolControllerStack(Context ctx, UpnpControllerInterface l, String name, String arg, boolean flag)
	{
		synchronized (lock) {
			if (socket != null) {
				return;
			}
			try {
				socket = new DatagramSocket(0);
				socket.setSoTimeout(500);
			} catch (IOException e) {
				socket = null;
				return;
			}
			listener = l;
			actionQueue = Executors.newSingleThreadExecutor(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "upnp-action");
					t.setDaemon(true);
					return t;
				}
			});
			final DatagramSocket skt = socket;
			discoverThread = new Thread("upnp-discover") {
				public void run() {
					discoverLoop(skt);
				}
			};
			discoverThread.setDaemon(true);
			discoverThread.start();
		}
	}

	public void deinitUpnpProtocolControllerStack()
	{
		DatagramSocket skt;
		Thread t;
		ExecutorService q;
		synchronized (lock) {
			skt = socket;
			t = discoverThread;
			q = actionQueue;
			socket = null;
			discoverThread = null;
			actionQueue = null;
			listener = null;
		}
		if (skt != null) {
			skt.close();
		}
		if (t != null) {
			t.interrupt();
		}
		if (q != null) {
			q.shutdownNow();
		}
	}

	public List<DLNA_DeviceData> GetMR()
	{
		synchronized (lock) {
			return new ArrayList<DLNA_DeviceData>(renderers);
		}
	}

	public List<DLNA_DeviceData> GetMS()
	{
		synchronized (lock) {
			return new ArrayList<DLNA_DeviceData>(servers);
		}
	}

	/* ---------------- discovery ---------------- */

	private void discoverLoop(DatagramSocket skt)
	{
		String host = System.getProperty(SEARCH_HOST_PROPERTY);
		if (host == null || host.length() == 0) {
			host = SSDP_GROUP;
		}
		long nextSearch = 0;
		byte[] buf = new byte[4096];
		while (skt == socket) {
			long now = System.currentTimeMillis();
			if (now >= nextSearch) {
				sendSearch(skt, host);
				nextSearch = now + SEARCH_INTERVAL;
			}
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				skt.receive(p);
				String location = getLocation(new String(p.getData(), 0, p.getLength(), "UTF-8"));
				if (location != null) {
					deviceAnswered(location);
				}
			} catch (SocketTimeoutException e) {
			} catch (IOException e) {
				if (skt != socket) {
					break;
				}
				sleep(200);
			}
			expireDevices();
			publish(skt);
		}
	}

	private void sendSearch(DatagramSocket skt, String host)
	{
		for (String st : SEARCH_TARGETS) {
			String msg = "M-SEARCH * HTTP/1.1\r\n" +
				"HOST: " + host + ":" + SSDP_PORT + "\r\n" +
				"MAN: \"ssdp:discover\"\r\n" +
				"MX: 1\r\n" +
				"ST: " + st + "\r\n" +
				"\r\n";
			try {
				byte[] data = msg.getBytes("UTF-8");
				skt.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), SSDP_PORT));
			} catch (IOException e) {}
		}
	}

	// the LOCATION header of a search answer, or null
	private static String getLocation(String answer)
	{
		if (!answer.startsWith("HTTP/")) {
			return null;
		}
		for (String line : answer.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("LOCATION")) {
				String value = line.substring(colon + 1).trim();
				return value.length() > 0 ? value : null;
			}
		}
		return null;
	}

	private void deviceAnswered(String location)
	{
		synchronized (lock) {
			if (described.containsKey(location)) {
				lastSeen.put(location, System.currentTimeMillis());
				return;
			}
		}
		List<DLNA_DeviceData> devices = readDescription(location);
		if (devices == null) {
			return;
		}
		synchronized (lock) {
			described.put(location, devices);
			lastSeen.put(location, System.currentTimeMillis());
		}
	}

	private void expireDevices()
	{
		long now = System.currentTimeMillis();
		synchronized (lock) {
			Iterator<String> it = described.keySet().iterator();
			while (it.hasNext()) {
				String location = it.next();
				Long seen = lastSeen.get(location);
				if (seen == null || now - seen > DEVICE_TIMEOUT) {
					it.remove();
					lastSeen.remove(location);
				}
			}
		}
	}

	// Rebuilds both lists and tells the listener which of them changed (outside the lock: it calls GetMR/GetMS back).
	private void publish(DatagramSocket skt)
	{
		List<DLNA_DeviceData> mr = new ArrayList<DLNA_DeviceData>();
		List<DLNA_DeviceData> ms = new ArrayList<DLNA_DeviceData>();
		boolean mrChanged;
		boolean msChanged;
		synchronized (lock) {
			for (List<DLNA_DeviceData> devices : described.values()) {
				for (DLNA_DeviceData d : devices) {
					List<DLNA_DeviceData> list = d.deviceType.contains(":device:MediaRenderer:") ? mr : ms;
					if (indexOf(list, d.URN) < 0) {
						list.add(d);
					}
				}
			}
			mrChanged = !sameDevices(mr, renderers);
			msChanged = !sameDevices(ms, servers);
			renderers = mr;
			servers = ms;
		}
		UpnpControllerInterface l = listener;
		try {
			if (mrChanged && l != null && skt == socket) {
				l.OnUpdateRenderDevice();
			}
			if (msChanged && l != null && skt == socket) {
				l.OnUpdateServerDevice();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static int indexOf(List<DLNA_DeviceData> list, String urn)
	{
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).URN.equals(urn)) {
				return i;
			}
		}
		return -1;
	}

	private static boolean sameDevices(List<DLNA_DeviceData> a, List<DLNA_DeviceData> b)
	{
		if (a.size() != b.size()) {
			return false;
		}
		for (DLNA_DeviceData d : a) {
			int i = indexOf(b, d.URN);
			if (i < 0 || !b.get(i).location.equals(d.location) || !b.get(i).devicename.equals(d.devicename)) {
				return false;
			}
		}
		return true;
	}

	// The renderers and servers (root or embedded) of one device description, or null when it can't be read.
	private List<DLNA_DeviceData> readDescription(String location)
	{
		try {
			Document doc = parseXml(httpGet(location));
			URL base = new URL(location);
			String urlBase = childText(doc.getDocumentElement(), "URLBase");
			if (urlBase.length() > 0) {
				base = new URL(urlBase);
			}
			List<DLNA_DeviceData> devices = new ArrayList<DLNA_DeviceData>();
			Element root = child(doc.getDocumentElement(), "device");
			if (root != null) {
				addDevices(root, base, location, devices);
			}
			return devices;
		} catch (Exception e) {
			return null;
		}
	}

	private void addDevices(Element dev, URL base, String location, List<DLNA_DeviceData> devices) throws IOException
	{
		String type = childText(dev, "deviceType");
		if (type.contains(":device:MediaRenderer:") || type.contains(":device:MediaServer:")) {
			DLNA_DeviceData d = new DLNA_DeviceData();
			d.deviceType = type;
			d.devicename = childText(dev, "friendlyName");
			String udn = childText(dev, "UDN");
			d.URN = udn.startsWith("uuid:") ? udn.substring(5) : udn;
			d.localip = new URL(location).getHost();
			d.location = location;

			List<String> icons = new ArrayList<String>();
			for (Element icon : children(child(dev, "iconList"), "icon")) {
				String url = childText(icon, "url");
				if (url.length() > 0) {
					icons.add(new URL(base, url).toString());
				}
			}
			d.iconurl = icons.size() > 0 ? icons.toArray(new String[0]) : null;

			for (Element service : children(child(dev, "serviceList"), "service")) {
				String serviceType = childText(service, "serviceType");
				String controlUrl = childText(service, "controlURL");
				if (controlUrl.length() == 0) {
					continue;
				}
				controlUrl = new URL(base, controlUrl).toString();
				if (serviceType.contains(":service:AVTransport:")) {
					d.avtService = serviceType;
					d.avtControlUrl = controlUrl;
				} else if (serviceType.contains(":service:RenderingControl:")) {
					d.rcService = serviceType;
					d.rcControlUrl = controlUrl;
				} else if (serviceType.contains(":service:ContentDirectory:")) {
					d.cdService = serviceType;
					d.cdControlUrl = controlUrl;
				}
			}
			devices.add(d);
		}
		for (Element sub : children(child(dev, "deviceList"), "device")) {
			addDevices(sub, base, location, devices);
		}
	}

	/* ---------------- renderer actions ---------------- */

	public void SetMR(DLNA_DeviceData device)
	{
		synchronized (lock) {
			currentMR = device;
		}
	}

	public void SetCustomURI(String uri, String metadata)
	{
		queueAction(true, "SetAVTransportURI", "<InstanceID>0</InstanceID>" +
				"<CurrentURI>" + escape(uri) + "</CurrentURI>" +
				"<CurrentURIMetaData>" + (metadata != null ? metadata : "") + "</CurrentURIMetaData>");
	}

	public void Play()
	{
		queueAction(true, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>");
	}

	public void Pause()
	{
		queueAction(true, "Pause", "<InstanceID>0</InstanceID>");
	}

	public void Stop()
	{
		queueAction(true, "Stop", "<InstanceID>0</InstanceID>");
	}

	public void Seek(String target)
	{
		queueAction(true, "Seek", "<InstanceID>0</InstanceID><Unit>REL_TIME</Unit><Target>" + escape(target) + "</Target>");
	}

	public void GetPositionInfo()
	{
		queueAction(true, "GetPositionInfo", "<InstanceID>0</InstanceID>");
	}

	public void GetTransportInfo()
	{
		queueAction(true, "GetTransportInfo", "<InstanceID>0</InstanceID>");
	}

	public void GetVolume()
	{
		queueAction(false, "GetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel>");
	}

	public void SetVolume(int volume)
	{
		queueAction(false, "SetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredVolume>" + volume + "</DesiredVolume>");
	}

	// Sends the action to the current renderer on the action thread (in order) and reports its result to the listener.
	private void queueAction(final boolean avTransport, final String action, final String args)
	{
		final DLNA_DeviceData dev;
		ExecutorService q;
		synchronized (lock) {
			dev = currentMR;
			q = actionQueue;
		}
		if (dev == null || q == null) {
			return;
		}
		try {
			q.execute(new Runnable() {
				public void run() {
					HashMap<String, String> out = new HashMap<String, String>();
					int code;
					if (avTransport) {
						code = invoke(dev.avtControlUrl, dev.avtService, action, args, out);
					} else {
						code = invoke(dev.rcControlUrl, dev.rcService, action, args, out);
					}
					report(dev, action, code, out);
				}
			});
		} catch (RejectedExecutionException e) {}
	}

	private void report(DLNA_DeviceData dev, String action, int code, Map<String, String> out)
	{
		UpnpControllerInterface l = listener;
		if (l == null) {
			return;
		}
		if (action.equals("SetAVTransportURI")) {
			l.OnSetAVTransportURIResult(code, dev);
		} else if (action.equals("Play")) {
			l.OnPlayResult(code, dev);
		} else if (action.equals("Pause")) {
			l.OnPauseResult(code, dev);
		} else if (action.equals("Stop")) {
			l.OnStopResult(code, dev);
		} else if (action.equals("Seek")) {
			l.OnSeekResult(code, dev);
		} else if (action.equals("GetPositionInfo")) {
			DLNA_PositionInfo info = new DLNA_PositionInfo(parseInt(out.get("Track"), 0),
					parseTime(out.get("TrackDuration")), text(out.get("TrackMetaData")), text(out.get("TrackURI")),
					parseTime(out.get("RelTime")), parseTime(out.get("AbsTime")),
					parseInt(out.get("RelCount"), 0), parseInt(out.get("AbsCount"), 0));
			l.OnGetPositionInfoResult(code, dev, info);
		} else if (action.equals("GetTransportInfo")) {
			DLNA_TransportInfo info = new DLNA_TransportInfo(text(out.get("CurrentTransportState")),
					text(out.get("CurrentTransportStatus")), text(out.get("CurrentSpeed")));
			l.OnGetTransportInfoResult(code, dev, info);
		} else if (action.equals("GetVolume")) {
			l.OnGetVolumeResult(code, dev, "Master", parseInt(out.get("CurrentVolume"), 0));
		} else if (action.equals("SetVolume")) {
			l.OnSetVolumeResult(code, dev);
		}
	}

	/* ---------------- media server browsing ---------------- */

	public void SetMS(DLNA_DeviceData device)
	{
		synchronized (cwd) {
			currentMS = device;
			cwd.clear();
			cwd.add("0");
		}
	}

	public void CD(String objid)
	{
		synchronized (cwd) {
			cwd.addLast(objid);
		}
	}

	public boolean CDParent()
	{
		synchronized (cwd) {
			if (cwd.size() <= 1) {
				return false;
			}
			cwd.removeLast();
			return true;
		}
	}

	public List<DLNA_ContentObj> ListDir(int start, int count, Integer[] total)
	{
		DLNA_DeviceData ms;
		String objid;
		synchronized (cwd) {
			ms = currentMS;
			objid = cwd.size() > 0 ? cwd.getLast() : "0";
		}
		Map<String, String> out = browse(ms, objid, "BrowseDirectChildren", start, count);
		if (out == null) {
			return null;
		}
		try {
			Element didl = parseXml(text(out.get("Result")).getBytes("UTF-8")).getDocumentElement();
			List<DLNA_ContentObj> list = new ArrayList<DLNA_ContentObj>();
			for (Element e : children(didl, null)) {
				if (!e.getLocalName().equals("container") && !e.getLocalName().equals("item")) {
					continue;
				}
				DLNA_ContentObj obj = new DLNA_ContentObj();
				obj.objid = e.getAttribute("id");
				obj.name = childText(e, "title");
				obj.container = childText(e, "class");
				for (Element res : children(e, "res")) {
					obj.srcuri.add(res.getTextContent().trim());
				}
				list.add(obj);
			}
			if (total != null && total.length > 0) {
				total[0] = parseInt(out.get("TotalMatches"), list.size());
			}
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	public DLNA_MediaObject GetMediaObjectInfo(String objid)
	{
		DLNA_DeviceData ms;
		synchronized (cwd) {
			ms = currentMS;
		}
		Map<String, String> out = browse(ms, objid, "BrowseMetadata", 0, 0);
		if (out == null) {
			return null;
		}
		try {
			Element didl = parseXml(text(out.get("Result")).getBytes("UTF-8")).getDocumentElement();
			for (Element e : children(didl, null)) {
				if (!e.getLocalName().equals("container") && !e.getLocalName().equals("item")) {
					continue;
				}
				DLNA_MediaObject obj = new DLNA_MediaObject();
				obj.m_Date = childText(e, "date");
				for (Element res : children(e, "res")) {
					DLNA_MediaObject.ItemResource r = new DLNA_MediaObject.ItemResource();
					r.m_Size = res.hasAttribute("size") ? parseLong(res.getAttribute("size"), -1) : -1;
					r.m_Resolution = res.hasAttribute("resolution") ? res.getAttribute("resolution") : null;
					r.m_Uri = res.getTextContent().trim();
					obj.itemresource.add(r);
				}
				return obj;
			}
		} catch (Exception e) {}
		return null;
	}

	// the arguments of a successful Browse, or null
	private Map<String, String> browse(DLNA_DeviceData ms, String objid, String flag, int start, int count)
	{
		if (ms == null) {
			return null;
		}
		HashMap<String, String> out = new HashMap<String, String>();
		int code = invoke(ms.cdControlUrl, ms.cdService, "Browse",
				"<ObjectID>" + escape(objid) + "</ObjectID>" +
				"<BrowseFlag>" + flag + "</BrowseFlag>" +
				"<Filter>*</Filter>" +
				"<StartingIndex>" + start + "</StartingIndex>" +
				"<RequestedCount>" + count + "</RequestedCount>" +
				"<SortCriteria></SortCriteria>", out);
		return code == 0 ? out : null;
	}

	/* ---------------- SOAP and HTTP ---------------- */

	// Posts one action to a control URL. Returns 0 on success (out gets the response's arguments),
	// the UPnPError code of a fault, the HTTP status of another failure, or NO_ANSWER.
	private static int invoke(String controlUrl, String serviceType, String action, String args, Map<String, String> out)
	{
		if (controlUrl == null || controlUrl.length() == 0) {
			return NO_ANSWER;
		}
		String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" +
			"<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
			"s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
			"<s:Body>" +
			"<u:" + action + " xmlns:u=\"" + serviceType + "\">" + args + "</u:" + action + ">" +
			"</s:Body>" +
			"</s:Envelope>";
		HttpURLConnection c = null;
		try {
			byte[] data = body.getBytes("UTF-8");
			c = (HttpURLConnection) new URL(controlUrl).openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(15000);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setFixedLengthStreamingMode(data.length);
			c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
			c.setRequestProperty("SOAPAction", "\"" + serviceType + "#" + action + "\"");
			OutputStream os = c.getOutputStream();
			os.write(data);
			os.close();
			int status = c.getResponseCode();
			InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
			byte[] answer = in != null ? readAll(in) : new byte[0];
			if (status == 200) {
				try {
					Element response = find(parseXml(answer).getDocumentElement(), action + "Response");
					for (Element arg : children(response, null)) {
						out.put(arg.getLocalName(), arg.getTextContent());
					}
				} catch (Exception e) {}
				return 0;
			}
			try {
				Element error = find(parseXml(answer).getDocumentElement(), "errorCode");
				if (error != null) {
					return parseInt(error.getTextContent(), status);
				}
			} catch (Exception e) {}
			return status;
		} catch (IOException e) {
			return NO_ANSWER;
		} finally {
			if (c != null) {
				c.disconnect();
			}
		}
	}

	private static byte[] httpGet(String url) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			c.setConnectTimeout(3000);
			c.setReadTimeout(5000);
			if (c.getResponseCode() != 200) {
				throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
			}
			return readAll(c.getInputStream());
		} finally {
			c.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		try {
			while ((n = in.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return bos.toByteArray();
	}

	/* ---------------- XML and text helpers ---------------- */

	private static Document parseXml(byte[] data) throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new InputSource(new ByteArrayInputStream(data)));
	}

	private static String localName(Node n)
	{
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	// the child elements of e (all of them when name is null, else those with that local name)
	private static List<Element> children(Element e, String name)
	{
		List<Element> list = new ArrayList<Element>();
		if (e == null) {
			return list;
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || localName(n).equals(name))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static Element child(Element e, String name)
	{
		List<Element> list = children(e, name);
		return list.size() > 0 ? list.get(0) : null;
	}

	private static String childText(Element e, String name)
	{
		Element c = child(e, name);
		return c != null ? c.getTextContent().trim() : "";
	}

	// the first element with that local name in e's subtree (e included)
	private static Element find(Element e, String name)
	{
		if (localName(e).equals(name)) {
			return e;
		}
		for (Element c : children(e, null)) {
			Element found = find(c, name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String escape(String s)
	{
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String text(String s)
	{
		return s != null ? s : "";
	}

	private static int parseInt(String s, int def)
	{
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	private static long parseLong(String s, long def)
	{
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	// "H:MM:SS[.fff]" in seconds; 0 for NOT_IMPLEMENTED or anything else
	private static long parseTime(String s)
	{
		if (s == null) {
			return 0;
		}
		String[] parts = s.trim().split(":");
		if (parts.length != 3) {
			return 0;
		}
		long secs = 0;
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			if (i == parts.length - 1 && part.indexOf('.') >= 0) {
				part = part.substring(0, part.indexOf('.'));
			}
			long v = parseLong(part, -1);
			if (v < 0) {
				return 0;
			}
			secs = secs * 60 + v;
		}
		return secs;
	}

	private static void sleep(long ms)
	{
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {}
	}
}

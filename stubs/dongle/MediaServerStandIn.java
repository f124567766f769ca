// Plain stand-in for the screen-cast dongle (a device), its media server part: a UPnP MediaServer (ContentDirectory
// Browse) over a local folder, with the folder's files served over HTTP, all on 127.0.0.2.
package dongle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class MediaServerStandIn {

	public static final String SERVER_TYPE = "urn:schemas-upnp-org:device:MediaServer:1";
	public static final String CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:1";
	public static final String HOST = "127.0.0.2";

	private final String friendlyName;
	private final String udn;
	private final Path root;
	private final HttpServer server;

	MediaServerStandIn(String friendlyName, File folder, Executor executor) throws IOException {
		this.friendlyName = friendlyName;
		this.udn = "uuid:" + UUID.nameUUIDFromBytes(("media:" + friendlyName).getBytes(StandardCharsets.UTF_8));
		this.root = folder.toPath().toAbsolutePath().normalize();
		server = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
		server.createContext("/description.xml", ex -> DongleStandIn.send(ex, 200, "text/xml; charset=\"utf-8\"", description()));
		server.createContext("/upnp/control/contentdirectory", ex -> DongleStandIn.control(ex, CONTENT_DIRECTORY, this::browse));
		server.createContext("/media/", this::serveFile);
		server.setExecutor(executor);
		server.start();
	}

	void stop() {
		server.stop(0);
	}

	public String getFriendlyName() { return friendlyName; }
	public String getUdn() { return udn; }
	public int getPort() { return server.getAddress().getPort(); }
	public String getLocation() { return base() + "/description.xml"; }

	private String base() {
		return "http://" + HOST + ":" + getPort();
	}

	private String description() {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
				+ "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
				+ "<specVersion><major>1</major><minor>0</minor></specVersion>"
				+ "<URLBase>" + base() + "/</URLBase>"
				+ "<device>"
				+ "<deviceType>" + SERVER_TYPE + "</deviceType>"
				+ "<friendlyName>" + DongleStandIn.xml(friendlyName) + "</friendlyName>"
				+ "<manufacturer>Stand-in</manufacturer>"
				+ "<modelName>Dongle stand-in media server</modelName>"
				+ "<UDN>" + udn + "</UDN>"
				+ "<serviceList>"
				+ DongleStandIn.service(CONTENT_DIRECTORY, "ContentDirectory", "/upnp/ContentDirectory.xml",
						"/upnp/control/contentdirectory", "/upnp/event/contentdirectory")
				+ "</serviceList>"
				+ "</device>"
				+ "</root>";
	}

	// ---- ContentDirectory Browse ----

	private String browse(String service, String action, String body) throws DongleStandIn.Fault {
		if (!action.equals("Browse")) {
			throw new DongleStandIn.Fault(401, "Invalid Action");
		}
		Path p = resolve(DongleStandIn.unxml(DongleStandIn.arg(body, "ObjectID")));
		if (p == null || !Files.exists(p)) {
			throw new DongleStandIn.Fault(701, "No such object");
		}
		String flag = DongleStandIn.arg(body, "BrowseFlag");
		StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
				+ "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
		int returned;
		int total;
		if ("BrowseMetadata".equals(flag)) {
			didl.append(object(p));
			returned = 1;
			total = 1;
		} else if ("BrowseDirectChildren".equals(flag)) {
			if (!Files.isDirectory(p)) {
				throw new DongleStandIn.Fault(710, "No such container");
			}
			List<Path> children = children(p);
			int start = Math.max(0, DongleStandIn.number(DongleStandIn.arg(body, "StartingIndex"), 0));
			int count = DongleStandIn.number(DongleStandIn.arg(body, "RequestedCount"), 0);
			int end = count <= 0 ? children.size() : (int) Math.min(children.size(), (long) start + count);
			total = children.size();
			returned = Math.max(0, end - start);
			for (int i = start; i < end; i++) {
				didl.append(object(children.get(i)));
			}
		} else {
			throw new DongleStandIn.Fault(402, "Invalid Args");
		}
		didl.append("</DIDL-Lite>");
		return "<Result>" + DongleStandIn.xml(didl.toString()) + "</Result>"
				+ "<NumberReturned>" + returned + "</NumberReturned>"
				+ "<TotalMatches>" + total + "</TotalMatches>"
				+ "<UpdateID>1</UpdateID>";
	}

	/** Object ids are paths relative to the folder, "0" for the folder itself; null when outside it. */
	private Path resolve(String id) {
		if (id == null || id.isEmpty() || id.equals("0")) {
			return root;
		}
		Path p = root.resolve(id).normalize();
		return p.startsWith(root) ? p : null;
	}

	private String id(Path p) {
		return p.equals(root) ? "0" : root.relativize(p).toString().replace(File.separatorChar, '/');
	}

	private static List<Path> children(Path dir) {
		File[] files = dir.toFile().listFiles();
		List<Path> list = new ArrayList<>();
		if (files != null) {
			Arrays.sort(files, Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(File::getName));
			for (File f : files) {
				list.add(f.toPath());
			}
		}
		return list;
	}

	private String object(Path p) {
		String id = DongleStandIn.xml(id(p));
		String parent = p.equals(root) ? "-1" : DongleStandIn.xml(id(p.getParent()));
		String title = DongleStandIn.xml(p.equals(root) ? String.valueOf(root.getFileName()) : p.getFileName().toString());
		if (Files.isDirectory(p)) {
			return "<container id=\"" + id + "\" parentID=\"" + parent + "\" childCount=\"" + children(p).size() + "\" restricted=\"1\">"
					+ "<dc:title>" + title + "</dc:title><upnp:class>object.container.storageFolder</upnp:class></container>";
		}
		File f = p.toFile();
		String mime = mime(f.getName());
		String date = LocalDate.ofInstant(Instant.ofEpochMilli(f.lastModified()), ZoneId.systemDefault()).toString();
		String resolution = mime.startsWith("image/") ? resolution(f) : null;
		return "<item id=\"" + id + "\" parentID=\"" + parent + "\" restricted=\"1\">"
				+ "<dc:title>" + title + "</dc:title><dc:date>" + date + "</dc:date>"
				+ "<upnp:class>" + upnpClass(f.getName()) + "</upnp:class>"
				+ "<res protocolInfo=\"http-get:*:" + mime + ":*\" size=\"" + f.length() + "\""
				+ (resolution != null ? " resolution=\"" + resolution + "\"" : "") + ">"
				+ DongleStandIn.xml(url(p)) + "</res></item>";
	}

	private String url(Path p) {
		StringBuilder sb = new StringBuilder(base()).append("/media");
		for (String part : id(p).split("/")) {
			sb.append('/').append(URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20"));
		}
		return sb.toString();
	}

	private static String extension(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
	}

	static String upnpClass(String name) {
		switch (extension(name)) {
			case "mp3": case "m4a": case "flac": case "wav": case "ogg":
				return "object.item.audioItem.musicTrack";
			case "mp4": case "mkv": case "avi": case "mov": case "ts":
				return "object.item.videoItem";
			case "jpg": case "jpeg": case "png": case "gif": case "bmp":
				return "object.item.imageItem.photo";
			case "txt":
				return "object.item.textItem";
			default:
				return "object.item";
		}
	}

	static String mime(String name) {
		switch (extension(name)) {
			case "mp3": return "audio/mpeg";
			case "m4a": return "audio/mp4";
			case "flac": return "audio/flac";
			case "wav": return "audio/wav";
			case "ogg": return "audio/ogg";
			case "mp4": return "video/mp4";
			case "mkv": return "video/x-matroska";
			case "avi": return "video/x-msvideo";
			case "mov": return "video/quicktime";
			case "ts": return "video/mp2t";
			case "jpg": case "jpeg": return "image/jpeg";
			case "png": return "image/png";
			case "gif": return "image/gif";
			case "bmp": return "image/bmp";
			case "txt": return "text/plain";
			default: return "application/octet-stream";
		}
	}

	/** "WxH" read from the image header, or null. */
	private static String resolution(File f) {
		try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (!readers.hasNext()) {
				return null;
			}
			ImageReader reader = readers.next();
			try {
				reader.setInput(in);
				return reader.getWidth(0) + "x" + reader.getHeight(0);
			} finally {
				reader.dispose();
			}
		} catch (Exception e) {
			return null;
		}
	}

	// ---- the files: GET and HEAD, single byte ranges ----

	private void serveFile(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
		Path p = resolve(ex.getRequestURI().getPath().substring("/media/".length()));
		if (p == null || !Files.isRegularFile(p)) {
			DongleStandIn.send(ex, 404, "text/plain", "Not Found");
			return;
		}
		if (!method.equals("GET") && !method.equals("HEAD")) {
			DongleStandIn.send(ex, 405, "text/plain", "Method Not Allowed");
			return;
		}
		long length = Files.size(p);
		long from = 0;
		long to = length - 1;
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		// Only the forms "bytes=N-" and "bytes=N-M" match. A suffix range such as "bytes=-500" or
		// a list of ranges falls through and gets the whole file with 200. An HTTP server that
		// supports ranges answers a suffix range with the last bytes of the file.
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
		if (m != null && m.matches()) {
			from = Long.parseLong(m.group(1));
			if (!m.group(2).isEmpty()) {
				to = Math.min(to, Long.parseLong(m.group(2)));
			}
			if (from >= length || from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
				DongleStandIn.send(ex, 416, "text/plain", "");
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
		}
		long count = to - from + 1;
		ex.getResponseHeaders().set("Content-Type", mime(p.getFileName().toString()));
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (method.equals("HEAD") || count == 0) {
			ex.getResponseHeaders().set("Content-Length", "" + count);
			ex.sendResponseHeaders(code, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(code, count);
		try (RandomAccessFile file = new RandomAccessFile(p.toFile(), "r"); OutputStream out = ex.getResponseBody()) {
			file.seek(from);
			byte[] buf = new byte[65536];
			while (count > 0) {
				int n = file.read(buf, 0, (int) Math.min(buf.length, count));
				if (n < 0) {
					break;
				}
				out.write(buf, 0, n);
				count -= n;
			}
		} catch (IOException e) {
			// the client went away
		}
		ex.close();
	}
}

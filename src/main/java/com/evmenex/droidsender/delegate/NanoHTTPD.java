/*
 * The constructor binds a server socket and starts a daemon thread that accepts connections and
 * hands each one to its own daemon thread running serve. serve reads the request line and headers,
 * then answers with the file last passed to setUri. The file's type is looked up by extension in
 * theMimeTypes, with application/octet-stream as the fallback. A bytes= Range header becomes start
 * and end offsets, and sendHeader writes the status and headers before any body. stop closes the
 * socket, which ends the accept loop.
 */
package com.evmenex.droidsender.delegate;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Hashtable;

/**
 * A small web server that hands one local file to a renderer. Every request path answers with
 * the file given to setUri, so the name in the URL only serves the renderer. GET and HEAD are
 * served, a single byte range included, and the connection is closed after each reply.
 */
public class NanoHTTPD {

	/**
	 * Keys are lowercase extensions without the dot; Global.FileFmt reads the same table, so a
	 * change here affects both.
	 */
	public static Hashtable<String, String> theMimeTypes = new Hashtable<String, String>();
	static {
		theMimeTypes.put("mp3", "audio/mpeg");
		theMimeTypes.put("m4a", "audio/mp4");
		theMimeTypes.put("aac", "audio/aac");
		theMimeTypes.put("wav", "audio/wav");
		theMimeTypes.put("flac", "audio/flac");
		theMimeTypes.put("ogg", "audio/ogg");
		theMimeTypes.put("wma", "audio/x-ms-wma");
		theMimeTypes.put("mp4", "video/mp4");
		theMimeTypes.put("m4v", "video/x-m4v");
		theMimeTypes.put("mkv", "video/x-matroska");
		theMimeTypes.put("avi", "video/x-msvideo");
		theMimeTypes.put("mov", "video/quicktime");
		theMimeTypes.put("flv", "video/x-flv");
		theMimeTypes.put("3gp", "video/3gpp");
		theMimeTypes.put("ts", "video/mp2t");
		theMimeTypes.put("wmv", "video/x-ms-wmv");
		theMimeTypes.put("jpg", "image/jpeg");
		theMimeTypes.put("jpeg", "image/jpeg");
		theMimeTypes.put("png", "image/png");
		theMimeTypes.put("gif", "image/gif");
		theMimeTypes.put("bmp", "image/bmp");
		theMimeTypes.put("webp", "image/webp");
		theMimeTypes.put("txt", "text/plain");
		theMimeTypes.put("htm", "text/html");
		theMimeTypes.put("html", "text/html");
		theMimeTypes.put("xml", "text/xml");
	}

	private final ServerSocket myServerSocket;
	private volatile String myUri = null;
	private final Thread myThread;

	public NanoHTTPD(int port) throws IOException {
		myServerSocket = new ServerSocket();
		myServerSocket.setReuseAddress(true);
		// Port 0 lets the system pick a free port, which getPort then reports. Reuse-address is
		// set before binding so a recently closed port can be bound again.
		myServerSocket.bind(new InetSocketAddress(port));
		myThread = new Thread() {
			public void run() {
				// After stop closes the socket, accept throws, the exception is ignored and this
				// check ends the loop.
				while (!myServerSocket.isClosed()) {
					try {
						final Socket s = myServerSocket.accept();
						Thread session = new Thread() {
							public void run() {
								serve(s);
							}
						};
						session.setDaemon(true);
						session.start();
					} catch (IOException e) {}
				}
			}
		};
		myThread.setDaemon(true);
		myThread.start();
	}

	/**
	 * myUri is volatile so session threads see the newest path.
	 */
	public void setUri(String uri) {
		myUri = uri;
	}

	public int getPort() {
		return myServerSocket.getLocalPort();
	}

	public void stop() {
		try {
			myServerSocket.close();
			// the socket is released only once the accept thread has left accept()
			myThread.join(1000);
		} catch (Exception e) {}
	}

	public static String encodeUri(String name) {
		try {
			// URLEncoder writes spaces as '+', which a path would keep literally, so they become
			// %20: "my song.mp3" gives "my%20song.mp3".
			return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
		} catch (Exception e) {
			return name;
		}
	}

	/**
	 * Reads byte by byte up to LF and drops every CR. It returns null only when the stream ends
	 * before any byte. Each byte becomes one char, so non-ASCII header bytes are read as Latin-1.
	 */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0) {
			if (c == '\n') {
				break;
			}
			if (c != '\r') {
				sb.append((char)c);
			}
		}
		if (c < 0 && sb.length() == 0) {
			return null;
		}
		return sb.toString();
	}

	private void serve(Socket s) {
		RandomAccessFile raf = null;
		try {
			s.setSoTimeout(10000);
			InputStream in = s.getInputStream();
			OutputStream out = new BufferedOutputStream(s.getOutputStream());

			String requestLine = readLine(in);
			if (requestLine == null) {
				return;
			}
			String range = null;
			String line;
			// Headers run until the blank line; only Range is kept, and when Range repeats the
			// last one wins.
			while ((line = readLine(in)) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
					range = line.substring(colon + 1).trim();
				}
			}

			String method = requestLine.split(" ")[0];
			if (!method.equals("GET") && !method.equals("HEAD")) {
				sendHeader(out, "405 Method Not Allowed", "text/plain", 0, null);
				out.flush();
				return;
			}

			// Read once into a local, so the whole reply uses one path even if setUri changes
			// meanwhile.
			String path = myUri;
			File f = (path != null) ? new File(path) : null;
			if (f == null || !f.isFile()) {
				sendHeader(out, "404 Not Found", "text/plain", 0, null);
				out.flush();
				return;
			}

			String mime = null;
			int dot = path.lastIndexOf('.');
			if (dot >= 0) {
				mime = theMimeTypes.get(path.substring(dot + 1).toLowerCase());
			}
			if (mime == null) {
				mime = "application/octet-stream";
			}

			long fileLen = f.length();
			long start = 0;
			long end = fileLen - 1;
			boolean partial = false;
			// Only a single "bytes=start-end" or "bytes=start-" range is honoured. A list, a
			// suffix form such as "bytes=-500" or unparsable numbers fall back to the whole file
			// with 200. For a 1000-byte file, "bytes=100-" gives bytes 100 to 999, 900 in all,
			// with Content-Range bytes 100-999/1000; an end past the file is cut to 999.
			if (range != null && range.startsWith("bytes=") && range.indexOf(',') < 0) {
				String spec = range.substring(6).trim();
				int minus = spec.indexOf('-');
				if (minus > 0) {
					try {
						start = Long.parseLong(spec.substring(0, minus).trim());
						String last = spec.substring(minus + 1).trim();
						if (last.length() > 0) {
							end = Long.parseLong(last);
						}
						if (end > fileLen - 1) {
							end = fileLen - 1;
						}
						partial = true;
					} catch (NumberFormatException e) {
						start = 0;
						end = fileLen - 1;
					}
				}
			}

			// A start at or past the end of the file, or a start after the end as in
			// bytes=500-100, gets 416 with the full size in Content-Range.
			if (partial && (start >= fileLen || start > end)) {
				sendHeader(out, "416 Range Not Satisfiable", "text/plain", 0, "bytes */" + fileLen);
				out.flush();
				return;
			}

			// An empty file with no range has end -1, so length is 0 and a 200 with no body is
			// sent.
			long length = end - start + 1;
			if (partial) {
				sendHeader(out, "206 Partial Content", mime, length, "bytes " + start + "-" + end + "/" + fileLen);
			} else {
				sendHeader(out, "200 OK", mime, length, null);
			}

			// HEAD gets the same headers as GET, Content-Length included, but no body.
			if (method.equals("GET")) {
				raf = new RandomAccessFile(f, "r");
				raf.seek(start);
				byte[] buf = new byte[65536];
				long left = length;
				while (left > 0) {
					// Reads at most what is left of the range. If the file ends early the loop
					// stops, and the reply falls short of its Content-Length.
					int n = raf.read(buf, 0, (int)Math.min(buf.length, left));
					if (n < 0) {
						break;
					}
					out.write(buf, 0, n);
					left -= n;
				}
			}
			out.flush();
		} catch (IOException e) {
		} finally {
			try {
				if (raf != null) {
					raf.close();
				}
			} catch (IOException e) {}
			try {
				s.close();
			} catch (IOException e) {}
		}
	}

	/**
	 * Headers are encoded as ISO-8859-1 with CRLF endings; Connection: close matches serve closing
	 * the socket after each reply.
	 */
	private static void sendHeader(OutputStream out, String status, String mime, long length, String contentRange) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("HTTP/1.1 ").append(status).append("\r\n");
		sb.append("Content-Type: ").append(mime).append("\r\n");
		sb.append("Content-Length: ").append(length).append("\r\n");
		sb.append("Accept-Ranges: bytes\r\n");
		if (contentRange != null) {
			sb.append("Content-Range: ").append(contentRange).append("\r\n");
		}
		sb.append("Connection: close\r\n");
		sb.append("\r\n");
		out.write(sb.toString().getBytes("ISO-8859-1"));
	}
}

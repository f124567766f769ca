/*
 * Keeps process-wide static state, such as the temp path, the playback flags and whether the
 * tagreader library loaded, next to helpers that other classes call directly. The device, entry,
 * page and playback objects are inner classes, so each needs an enclosing Global instance to be
 * built. doHttpRequest is the one network path, and PrecompressImage uses it to download into a
 * temp file before scaling. GET_INT_VALUE and GET_STRING_VALUE pull single values out of tagged
 * text. FileFmt maps a name to a format code through NanoHTTPD's MIME table, and isListShowable
 * filters entries by those codes.
 */
package com.evmenex.droidsender.delegate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Shared state and helpers of the library: device, entry and page objects, HTTP requests, file
 * and text helpers, and the local address lookup.
 */
public class Global {

	public static final String LOGTAG = "Delegate";

	/**
	 * Folder for the temporary download and the compressed JPEG that PrecompressImage writes; it
	 * starts as the JVM temp folder and can be reassigned.
	 */
	public static String SYSPATH = System.getProperty("java.io.tmpdir");
	/**
	 * Name, under SYSPATH, of the JPEG that PrecompressImage writes; each successful call
	 * overwrites it.
	 */
	public static String ImageCompressFile = ".ImageCompress.jpg";
	public static int imageRotation = 0;
	public static String mirrorServerUri = "";
	public static boolean _NETIMAGETHUMB = true;

	public static boolean jniLoaded = false;
	public static boolean jni2Loaded;

	// 0 stopped, 1 starting, 2 playing, 3 paused
	public static int play_State = 0;
	public static int user_Playing = 0;
	public static int listSessionId = 0;

	public static MediaMeta mediaMetas = new MediaMeta(null);

	static {
		// The load failure is caught as Throwable, so an UnsatisfiedLinkError only clears
		// jni2Loaded and Global still initializes; callers can test jni2Loaded before using the
		// native reader.
		try {
			System.loadLibrary("tagreader");
			jni2Loaded = true;
		} catch (Throwable e) {
			jni2Loaded = false;
			Log.i(LOGTAG, "tagreader not loaded: " + e);
		}
	}

	public class DeviceObj {
		public int type;
		public int discovertype;
		public String hostname;
		public String localip;
		public String iconurl;
		public boolean needPassword;
		public Object instance;
		public String password;
		public int webServPort = 0;
		public int RcServ = 0;
		public String RcMirror = "";
		public String BtServ = "";
		public String ROOT = "dms://";
		public String cwd;
		public String cwd_logic = "";

		public DeviceObj(int type, int discovertype, String hostname, String localip, String iconurl,
				boolean needPassword, Object instance, String cwd, String password) {
			this.type = type;
			this.discovertype = discovertype;
			this.hostname = hostname;
			this.localip = localip;
			this.iconurl = iconurl;
			this.needPassword = needPassword;
			this.instance = instance;
			this.cwd = cwd;
			this.password = password;
		}

		/**
		 * Copies the fields the constructor does not take by hand, so a field added to DeviceObj
		 * must also be copied here; the instance reference is shared, not duplicated.
		 */
		public DeviceObj clone2() {
			DeviceObj obj = new DeviceObj(type, discovertype, hostname, localip, iconurl,
					needPassword, instance, cwd, password);
			obj.webServPort = webServPort;
			obj.RcServ = RcServ;
			obj.RcMirror = RcMirror;
			obj.BtServ = BtServ;
			obj.ROOT = ROOT;
			obj.cwd_logic = cwd_logic;
			return obj;
		}

		/**
		 * Resets cwd and cwd_logic together, so neither keeps a stale position.
		 */
		public void ResetCwd() {
			cwd = ROOT;
			cwd_logic = "";
		}
	}

	public class DirentObj {
		public int type;
		public int fmt;
		public String filename;
		public String pathname;
		public long filesize;
		public boolean ishidden;
		public int attr;
		public String updatetime;
		public Object instance;
		public String thumburi = null;

		public DirentObj(int type, int fmt, String filename, String pathname, long filesize,
				boolean ishidden, int attr, String updatetime, Object instance) {
			this.type = type;
			this.fmt = fmt;
			this.filename = filename;
			this.pathname = pathname;
			this.filesize = filesize;
			this.ishidden = ishidden;
			this.attr = attr;
			this.updatetime = updatetime;
			this.instance = instance;
		}

		/**
		 * thumburi is set after construction, so it is copied separately; the instance reference
		 * is shared between the original and the copy.
		 */
		public DirentObj clone2() {
			DirentObj obj = new DirentObj(type, fmt, filename, pathname, filesize,
					ishidden, attr, updatetime, instance);
			obj.thumburi = thumburi;
			return obj;
		}
	}

	public class DirentList {
		public int sessionId;
		public int index;
		public int pagecount;
		public int total;
		public List<DirentObj> contentList;
		public String cwd;
		public Integer selected;

		/**
		 * Form without paging: sessionId, index and pagecount stay 0. total is unboxed, so a null
		 * total throws NullPointerException.
		 */
		public DirentList(List<DirentObj> contentList, Integer total, String cwd, Integer selected) {
			this.contentList = contentList;
			this.total = total;
			this.cwd = cwd;
			this.selected = selected;
		}

		/**
		 * Paged form: cwd and selected stay null.
		 */
		public DirentList(int sessionId, int index, int pagecount, int total, List<DirentObj> contentList) {
			this.sessionId = sessionId;
			this.index = index;
			this.pagecount = pagecount;
			this.total = total;
			this.contentList = contentList;
		}
	}

	public class PlaybackObj {
		public String res_uri;
		public long res_size;
		public String res_meta;

		public PlaybackObj(String res_uri, long res_size, String res_meta) {
			this.res_uri = res_uri;
			this.res_size = res_size;
			this.res_meta = res_meta;
		}
	}

	/**
	 * Sends a GET or POST to url. With a save file the reply body is written there, at most
	 * maxBytes when that is above 0, and the count written is returned. Without one, the reply's
	 * Content-Length is returned (0 when unknown). Failures return a negative number: -1 when no
	 * reply came, minus the status for an HTTP error status. Of an error reply only a 500's body is
	 * saved: a SOAP fault, which carries the UPnP error.
	 */
	public static long doHttpRequest(Context context, String method, String params, String url,
			String userAgent, String[] headerNames, String[] headerValues, String body,
			long maxBytes, int flags, String saveFile) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn instanceof HttpsURLConnection) {
				TrustManager[] trustPeer = new TrustManager[] { new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) {}
					public void checkServerTrusted(X509Certificate[] chain, String authType) {}
					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} };
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, trustPeer, null);
				((HttpsURLConnection) conn).setSSLSocketFactory(sc.getSocketFactory());
				((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {
					public boolean verify(String hostname, SSLSession session) {
						return true;
					}
				});
			}
			// Connecting waits at most 5 s and each read at most 7 s; a timeout lands in the catch
			// below and returns -1.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(7000);
			conn.setRequestMethod(method);
			if (userAgent != null && userAgent.length() > 0) {
				conn.setRequestProperty("User-Agent", userAgent);
			}
			if (headerNames != null && headerValues != null) {
				for (int i = 0; i < headerNames.length && i < headerValues.length; i++) {
					conn.setRequestProperty(headerNames[i], headerValues[i]);
				}
			}
			// A null body posts zero bytes. Fixed-length streaming sends the exact Content-Length
			// instead of buffering or chunking the body.
			if (method.equals("POST")) {
				byte[] data = (body != null) ? body.getBytes("UTF-8") : new byte[0];
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream os = conn.getOutputStream();
				os.write(data);
				os.flush();
				os.close();
			}

			// Any exception up to here, or while reading below, ends in the catch and gives -1.
			int status = conn.getResponseCode();
			long rv = 0;
			if (saveFile != null && saveFile.length() > 0) {
				// Below 400 the body is read, on 500 the error body is read, and for any other
				// error status there is no stream at all. In that last case the save file is still
				// created but stays empty while -status is returned.
				InputStream is = (status < 400) ? conn.getInputStream() : (status == HttpURLConnection.HTTP_INTERNAL_ERROR) ? conn.getErrorStream() : null;
				FileOutputStream fos = new FileOutputStream(saveFile);
				try {
					if (is != null) {
						byte[] buf = new byte[8192];
						int n;
						// With maxBytes 10000, the first read saves 8192 bytes and the second is
						// cut to 1808. rv then reaches 10000 and the loop stops without another
						// read.
						while ((maxBytes <= 0 || rv < maxBytes) && (n = is.read(buf)) > 0) {
							if (maxBytes > 0 && rv + n > maxBytes) {
								n = (int) (maxBytes - rv);
							}
							fos.write(buf, 0, n);
							rv += n;
						}
						is.close();
					}
				} finally {
					fos.close();
				}
			} else {
				// Content-Length is -1 when the reply has none, hence the clamp to 0.
				rv = conn.getContentLengthLong();
				if (rv < 0) {
					rv = 0;
				}
			}
			// This check comes after the body is saved, so a 500 fault is on disk even though -500
			// is returned.
			if (status >= 400) {
				Log.i(LOGTAG, method + " " + url + ": HTTP " + status);
				return -status;
			}
			return rv;
		} catch (Exception e) {
			Log.i(LOGTAG, method + " " + url + ": " + e);
			return -1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Returns the whole file decoded with charset. Both a path that is not a regular file and any
	 * read or decode error give an empty string, so empty and failed look alike.
	 */
	public static String ReadFileString(String path, String charset) {
		File f = new File(path);
		if (!f.isFile()) {
			return "";
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			byte[] data = new byte[(int) f.length()];
			int off = 0;
			int n;
			// read may return fewer bytes than asked, so it loops until the buffer is full or the
			// file ends; only the bytes actually read are decoded.
			while (off < data.length && (n = fis.read(data, off, data.length - off)) > 0) {
				off += n;
			}
			return new String(data, 0, off, charset);
		} catch (Exception e) {
			return "";
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {}
		}
	}

	public static void DeleteFile(String path) {
		new File(path).delete();
	}

	/**
	 * Parses the text between the first tag match and the next '<'. For "<Track>3</Track>" with
	 * tag "<Track>" it reads "3" and returns 3. Null text, a missing tag or a non-number all give
	 * 0, the same as a real 0.
	 */
	public static int GET_INT_VALUE(String text, String tag) {
		if (text == null) {
			return 0;
		}
		int begin = text.indexOf(tag);
		if (begin < 0) {
			return 0;
		}
		begin += tag.length();
		// With no later '<' the number runs to the end of text.
		int end = text.indexOf('<', begin);
		if (end < 0) {
			end = text.length();
		}
		try {
			return Integer.parseInt(text.substring(begin, end).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Returns the text between the first beginTag and the next endTag after it. Null text or a
	 * missing tag gives an empty string.
	 */
	public static String GET_STRING_VALUE(String text, String beginTag, String endTag) {
		if (text == null) {
			return "";
		}
		int begin = text.indexOf(beginTag);
		if (begin < 0) {
			return "";
		}
		begin += beginTag.length();
		int end = text.indexOf(endTag, begin);
		if (end < 0) {
			return "";
		}
		return text.substring(begin, end);
	}

	/**
	 * Turns "H:MM:SS" (an optional fraction after the seconds is dropped) into seconds. Text that
	 * is no time, such as NOT_IMPLEMENTED, gives 0.
	 */
	public static long GetTimeLong(String time) {
		if (time == null) {
			return 0;
		}
		String t = time.trim();
		int dot = t.indexOf('.');
		if (dot >= 0) {
			t = t.substring(0, dot);
		}
		// Each part multiplies the total so far by 60: "1:02:03.5" gives 1, then 62, then 3723.
		// Two parts act as minutes and seconds, so "2:03" gives 123. An empty string fails parsing
		// and gives 0.
		String[] parts = t.split(":");
		if (parts.length > 3) {
			return 0;
		}
		long secs = 0;
		try {
			for (int i = 0; i < parts.length; i++) {
				secs = secs * 60 + Long.parseLong(parts[i]);
			}
		} catch (NumberFormatException e) {
			return 0;
		}
		return secs;
	}

	/**
	 * Hours are not wrapped: 3723 gives "1:02:03" and 90000 gives "25:00:00".
	 */
	public static String GetTimeString(int secs) {
		return String.format("%d:%02d:%02d", secs / 3600, (secs / 60) % 60, secs % 60);
	}

	/**
	 * An interrupt ends the sleep early and is swallowed; Thread.sleep has already cleared the
	 * thread's interrupt status by then.
	 */
	public static void do_sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {}
	}

	/**
	 * Each element is copied with clone2, so editing a copy leaves the originals alone, while
	 * their instance objects stay shared. A null list throws NullPointerException.
	 */
	public static List<DirentObj> copyDirentObj(List<DirentObj> list) {
		List<DirentObj> rv = new ArrayList<DirentObj>();
		for (DirentObj d : list) {
			rv.add(d.clone2());
		}
		return rv;
	}

	/**
	 * Returns this device's address as seen from peerIp. Connecting a UDP socket only picks the
	 * route and sends nothing.
	 */
	public static String getLocalIpAddr(String peerIp) {
		// The route lookup is tried only when a peer is given. With no peer, a wildcard result or
		// a failure, the interface scan below runs instead.
		if (peerIp != null && peerIp.length() > 0) {
			DatagramSocket ds = null;
			try {
				ds = new DatagramSocket();
				ds.connect(InetAddress.getByName(peerIp), 9);
				InetAddress local = ds.getLocalAddress();
				if (local != null && !local.isAnyLocalAddress()) {
					return local.getHostAddress();
				}
			} catch (Exception e) {
			} finally {
				if (ds != null) {
					ds.close();
				}
			}
		}
		try {
			// Fallback: the first IPv4 address of the first interface that is up and not loopback,
			// in the order the system lists them; the loopback string is the last resort.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {}
		return "127.0.0.1";
	}

	/**
	 * Cuts each argument at its first colon, then compares the first three dot-separated parts. So
	 * two hosts that differ only in the last part and a port match. Null, empty or fewer than
	 * three parts give false.
	 */
	public static boolean inSameLocalNetwork(String a, String b) {
		if (a == null || b == null || a.length() == 0 || b.length() == 0) {
			return false;
		}
		if (a.indexOf(':') >= 0) {
			a = a.substring(0, a.indexOf(':'));
		}
		if (b.indexOf(':') >= 0) {
			b = b.substring(0, b.indexOf(':'));
		}
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		if (pa.length < 3 || pb.length < 3) {
			return false;
		}
		for (int i = 0; i < 3; i++) {
			if (!pa[i].equals(pb[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Format of a file from its extension, by the MIME type NanoHTTPD knows for it: video 2,
	 * audio 4, image 8, text 16, and 0 when unknown.
	 */
	public static int FileFmt(String uri) {
		if (uri == null) {
			return 0;
		}
		// Drops any query string first. So "movie.MKV?x=1" is judged by MKV, which lowercases to
		// mkv, maps to video/x-matroska and gives 2.
		String path = uri;
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		int dot = path.lastIndexOf('.');
		// A dot followed by a later '/' belongs to a folder name, so "a.dir/file" gives 0.
		if (dot < 0 || path.indexOf('/', dot) >= 0) {
			return 0;
		}
		// The table is NanoHTTPD.theMimeTypes, so an extension added there changes these codes
		// too.
		String mime = NanoHTTPD.theMimeTypes.get(path.substring(dot + 1).toLowerCase());
		if (mime == null) {
			return 0;
		}
		if (mime.startsWith("video/")) {
			return 2;
		} else if (mime.startsWith("audio/")) {
			return 4;
		} else if (mime.startsWith("image/")) {
			return 8;
		} else if (mime.startsWith("text/")) {
			return 16;
		}
		return 0;
	}

	/**
	 * Hidden means the name starts with a dot; a null name is not hidden.
	 */
	public static boolean isAttrHidden(String name, long size, int fmt) {
		return name != null && name.startsWith(".");
	}

	/**
	 * Hidden entries are dropped. Otherwise only fmt 32 or a known FileFmt code passes, so an
	 * entry of unknown format, fmt 0, is not shown.
	 */
	public static boolean isListShowable(DirentObj dirent) {
		if (dirent.ishidden) {
			return false;
		}
		return dirent.fmt == 32 || dirent.fmt == 2 || dirent.fmt == 4
				|| dirent.fmt == 8 || dirent.fmt == 16;
	}

	/**
	 * Fetches the image at uri, fits it into maxWidth x maxHeight after turning it by rotation
	 * degrees, and saves it as a JPEG under SYSPATH named ImageCompressFile. Returns that path, or
	 * uri unchanged when any step fails.
	 */
	public static String PrecompressImage(DirentObj dirent, String uri, int maxWidth, int maxHeight, int rotation) {
		String tmpFile = SYSPATH + "/.ImageDownload.tmp";
		String outFile = SYSPATH + "/" + ImageCompressFile;
		Bitmap src = null;
		Bitmap dst = null;
		try {
			DeleteFile(tmpFile);
			// maxBytes 0 means no size limit. A result of 0 (an empty body) or below (a failure or
			// error status) keeps the original uri.
			if (doHttpRequest(null, "GET", "", uri, "", null, null, "", 0, 1, tmpFile) <= 0) {
				return uri;
			}
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first decode reads only the dimensions and allocates no pixels.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(tmpFile, opts);
			int width = opts.outWidth;
			int height = opts.outHeight;
			if (width <= 0 || height <= 0) {
				return uri;
			}
			// For 90 or 270 degrees the limits are swapped, because the picture is fitted before
			// it is turned. With 1280x720 limits and rotation 90, it is fitted into 720x1280, so
			// after the turn it fits 1280x720.
			boolean turned = (rotation % 180) != 0;
			int fitWidth = turned ? maxHeight : maxWidth;
			int fitHeight = turned ? maxWidth : maxHeight;
			float scale = Math.min(1.0f, Math.min(fitWidth / (float) width, fitHeight / (float) height));
			int sample = 1;
			// The sample is the largest power of two not above 1/scale, so decoding never falls
			// below the target size. A 4000x3000 image into 1280x720 gives scale 0.24, 1/scale
			// about 4.17, sample 4 and a 1000x750 decode.
			while (sample * 2 <= 1.0f / scale) {
				sample *= 2;
			}
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = sample;
			src = BitmapFactory.decodeFile(tmpFile, opts);
			if (src == null) {
				return uri;
			}
			// The exact fit is then taken on the decoded size: 1000x750 gets 0.96 and becomes
			// 960x720. Capping at 1 means small images are never enlarged.
			float fit = Math.min(1.0f, Math.min(fitWidth / (float) src.getWidth(), fitHeight / (float) src.getHeight()));
			Matrix matrix = new Matrix();
			matrix.postScale(fit, fit);
			matrix.postRotate(rotation);
			// createBitmap can return src itself when nothing changes, which is why the cleanup
			// recycles dst only when it differs from src.
			dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
			FileOutputStream fos = new FileOutputStream(outFile);
			boolean ok;
			try {
				// JPEG at quality 90; a false result from compress keeps the original uri.
				ok = dst.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			} finally {
				fos.close();
			}
			if (!ok) {
				return uri;
			}
			return outFile;
		} catch (Throwable e) {
			Log.i(LOGTAG, "PrecompressImage " + uri + ": " + e);
			return uri;
		} finally {
			// The download is removed on every path, and both bitmaps are recycled to free their
			// pixel memory at once.
			DeleteFile(tmpFile);
			if (dst != null && dst != src) {
				dst.recycle();
			}
			if (src != null) {
				src.recycle();
			}
		}
	}
}

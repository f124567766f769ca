/*
 * Gives each library test fresh peers and a message log. startPeers resets the Global play
 * statics, builds a media tree in a new folder under SYSPATH and starts the dongle on it;
 * stopPeers stops the service and dongle and deletes the tree. The handler copies each message
 * into got; find only peeks there, while await removes what it returns, so repeated messages of
 * one kind are taken in arrival order.
 */
package com.evmenex.droidsender.delegate;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.donglesettings.Host;

import org.junit.After;
import org.junit.Before;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import dongle.DongleStandIn;

import static org.junit.Assert.assertTrue;

/**
 * The peers of each library test: the dongle stand-in (renderer on 127.0.0.1, media server on
 * 127.0.0.2 over a fresh folder) and a handler on the main looper that keeps what it gets.
 */
public abstract class UpnpTestBase {
	static final String SSID = "HAGiBiS-lib";
	static final String SONG = "歌 1.mp3";
	static final String TITLE = "中文标题";

	protected DongleStandIn dongle;
	protected File media;
	protected File song;
	protected DelegateUPnP lib = new DelegateUPnP();
	protected final List<Message> got = new ArrayList<>();
	protected final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message m) {
			// Copied with Message.obtain because the looper recycles the original once
			// handleMessage returns.
			got.add(Message.obtain(m));
		}
	};

	@Before
	public void startPeers() throws Exception {
		Global.play_State = 0;
		Global.user_Playing = 0;
		media = Files.createTempDirectory(new File(Global.SYSPATH).toPath(), "media").toFile();
		new File(media, "Empty").mkdir();
		new File(media, "Music/Rock").mkdirs();
		new File(media, "pw").mkdir();
		// The tests' listings, sizes and the expected password 1234 depend on this tree: Empty,
		// Music/Rock/note.txt, pw/dmr-qp.txt, clip.mkv of 3000 bytes and the tagged song.
		Files.writeString(new File(media, "Music/Rock/note.txt").toPath(), "hi");
		Files.writeString(new File(media, "pw/dmr-qp.txt").toPath(), "1234");
		Files.write(new File(media, "clip.mkv").toPath(), new byte[3000]);
		song = new File(media, SONG);
		Files.write(song.toPath(), mp3(TITLE, "专辑", "歌手"));
		dongle = DongleStandIn.start(SSID, media);
	}

	@After
	public void stopPeers() {
		lib.StopService();
		// Global.mediaMetas is shared, so the handler set on it is cleared for the next test.
		Global.mediaMetas.setCallbackStor(null);
		// Null when a test stopped the dongle itself.
		if (dongle != null) {
			dongle.stop();
		}
		try (Stream<Path> files = Files.walk(media.toPath())) {
			// Reverse order deletes children before their folders.
			files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		} catch (IOException e) {
		}
	}

	/** ID3v2.3 with UTF-16 title, album and artist, then 200 silent MPEG frames (5 s). */
	static byte[] mp3(String... tags) throws Exception {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		String[] ids = { "TIT2", "TALB", "TPE1" };
		for (int i = 0; i < 3; i++) {
			byte[] text = tags[i].getBytes(StandardCharsets.UTF_16LE);
			// Each frame is a 4-byte ID, a 4-byte big-endian size, two flag bytes, then encoding
			// byte 1 and the FF FE byte-order mark before the text; the size counts those three
			// bytes, so a four-character tag of 8 bytes gives n = 11.
			int n = text.length + 3;
			frames.write(ids[i].getBytes(StandardCharsets.US_ASCII));
			frames.write(new byte[] { (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n, 0, 0, 1, (byte) 0xFF, (byte) 0xFE });
			frames.write(text);
		}
		int s = frames.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The tag size is written as four 7-bit bytes; s = 200 would give 0, 0, 1, 72.
		out.write(new byte[] { 'I', 'D', '3', 3, 0, 0, (byte) ((s >> 21) & 0x7F), (byte) ((s >> 14) & 0x7F), (byte) ((s >> 7) & 0x7F), (byte) (s & 0x7F) });
		frames.writeTo(out);
		for (int i = 0; i < 200; i++) {
			out.write(new byte[] { (byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0xC4 });
			// Each frame is the 4-byte header plus 413 zero bytes.
			out.write(new byte[413]);
		}
		return out.toByteArray();
	}

	protected Message find(int what) {
		for (Message m : got) {
			if (m.what == what) {
				return m;
			}
		}
		return null;
	}

	/** The first message of this kind not taken yet, waited for while the main looper runs. */
	protected Message await(int what) {
		Message[] m = new Message[1];
		assertTrue("no message " + what, Host.waitFor(() -> (m[0] = find(what)) != null, 8000));
		got.remove(m[0]);
		return m[0];
	}

	@SuppressWarnings("unchecked")
	protected List<Global.DeviceObj> devices(int what) {
		List<Global.DeviceObj> l;
		do {
			l = (List<Global.DeviceObj>) await(what).obj;
		} while (l.isEmpty());
		return l;
	}

	protected Global.DeviceObj renderer() {
		lib.StartService(Host.app(), handler);
		return devices(4098).get(0);
	}

	protected Global.DirentList list(Global.DirentObj dir) {
		assertTrue(lib.ListDirectory(dir, 0, 20, false));
		return (Global.DirentList) await(4099).obj;
	}

	static List<String> names(Global.DirentList l) {
		List<String> n = new ArrayList<>();
		for (Global.DirentObj d : l.contentList) {
			n.add(d.filename);
		}
		return n;
	}

	static Global.DirentObj entry(Global.DirentList l, String name) {
		// A missing name gives index -1, and get then throws IndexOutOfBoundsException.
		return l.contentList.get(names(l).indexOf(name));
	}

	static Global.DirentObj local(File f, int fmt) {
		return new Global().new DirentObj(3, fmt, f.getName(), f.getPath(), f.length(), false, 0, "", null);
	}

	static byte[] fetch(String uri) throws Exception {
		try (InputStream in = new URL(uri).openStream()) {
			return in.readAllBytes();
		}
	}
}

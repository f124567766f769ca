/*
 * Drives DelegateUPnP end to end against the dongle from UpnpTestBase. Each test starts the
 * service through renderer() or StartService, calls the library, then takes the handler messages
 * it expects with await, oldest first, and asserts on their fields, on static Global and
 * DelegateUPnP state and on what the dongle received. man, mirrorServerUri and
 * DelegateSmb.currentHost are put back in finally because statics outlive the test.
 */
package com.evmenex.droidsender.delegate;

import android.os.Message;

import com.example.donglesettings.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.upnp.dmc.DLNA_ContentObj;
import org.upnp.dmc.DLNA_DeviceData;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DelegateUPnPTest extends UpnpTestBase {
	/**
	 * The song as the dongle should receive it: loopback, the library's HTTP port 56789, then the
	 * file name percent-encoded, its space as %20.
	 */
	static final String SONG_URI = "http://127.0.0.1:56789/%E6%AD%8C%201.mp3";

	/**
	 * Polls for up to 8 s and fails the test if the condition never holds.
	 */
	private void until(java.util.function.BooleanSupplier cond) {
		assertTrue(Host.waitFor(cond, 8000));
	}

	private String meta() {
		return dongle.getCurrentUriMetaData();
	}

	/** The found renderer chosen and the song playing on it. */
	private void castSong() {
		lib.SetCurrentDMR(renderer());
		lib.Play(local(song, 4), "");
		// Play answers with 28680, and DoUpnpPlay follows only after it, the same order
		// CastExample keeps.
		await(28680);
		lib.DoUpnpPlay();
		await(28674);
		await(28675);
		assertEquals("PLAYING", dongle.getTransportState());
	}

	@Test
	public void serviceFindsRendererAndServerUntilStopped() throws Exception {
		Global.DeviceObj r = renderer();
		await(24581);
		await(24582);
		assertEquals(SSID, r.hostname);
		assertEquals("127.0.0.1", r.localip);
		assertEquals(2, r.type);
		assertEquals(1, r.discovertype);
		Global.DeviceObj s = devices(4097).get(0);
		assertEquals(SSID + " Media", s.hostname);
		assertEquals("127.0.0.2", s.localip);
		assertEquals(1, s.type);
		lib.ForceUpdateRenderDevice();
		assertEquals(SSID, devices(4098).get(0).hostname);

		lib.StopService();
		// Binding 56789 after StopService checks that the port was released; were it still bound,
		// the ServerSocket constructor would throw BindException.
		new ServerSocket(56789).close();
	}

	@Test
	public void chooseFoundRendererQueriesItsServices() {
		Global.DeviceObj r = renderer();
		lib.SetCurrentDMR(r);
		// A discovered renderer brings, in this order, 28678, 28679 with an empty obj, 4101 with
		// arg1 100 and arg2 1, then 28679 with DongleBT; since await takes the oldest match, the
		// two 28679 are told apart by order.
		await(28678);
		assertEquals("", await(28679).obj);
		Message range = await(4101);
		assertEquals(100, range.arg1);
		assertEquals(1, range.arg2);
		assertEquals("DongleBT", await(28679).obj);
		// RcMirror is filled later, so it is polled before the service fields are read.
		until(() -> r.RcMirror.length() > 0);
		assertEquals("DongleBT", DelegateUPnP.currentDmr.BtServ);
		assertEquals(dongle.getRemoteEventPort(), r.RcServ);
		assertEquals("http://127.0.0.1:" + dongle.getRendererPort() + "/mirror", r.RcMirror);

		// A new object for the same renderer, from a fresh list, gets no 4101 after the looper
		// idles yet already carries the first choice's RcServ and RcMirror.
		lib.ForceUpdateRenderDevice();
		Global.DeviceObj again = devices(4098).get(0);
		lib.SetCurrentDMR(again);
		Host.idle();
		assertNull(find(4101));
		assertEquals(dongle.getRemoteEventPort(), again.RcServ);
		assertEquals(r.RcMirror, again.RcMirror);
	}

	@Test
	public void chooseHandMadeRendererProbesPortAndSendsSoap() throws Exception {
		lib.StartService(Host.app(), handler);
		DLNA_DeviceData tv = new DLNA_DeviceData();
		tv.devicename = "TV";
		// Made by hand, not discovered; choosing it gives 4101 with arg2 0 where the discovered
		// renderer gave 1, and its webServPort must come from probing.
		Global.DeviceObj d = new Global().new DeviceObj(2, 2, "TV", "127.0.0.1", "", false, tv, "", "");
		lib.SetCurrentDMR(d);
		Message range = await(4101);
		assertEquals(100, range.arg1);
		assertEquals(0, range.arg2);
		until(() -> d.RcMirror.length() > 0);
		assertEquals(dongle.getRendererPort(), d.webServPort);
		assertEquals("DongleBT", d.BtServ);
		assertEquals(dongle.getRemoteEventPort(), d.RcServ);

		lib.SetCurrentDMR(d); // chosen again: its actions still go out
		lib.Play(local(song, 4), "");
		await(28680);
		assertEquals(SONG_URI, dongle.getCurrentUri());
		// A name with & and spaces tests the DIDL: the XML parser rejects a bare &, dc:title must
		// read back as the plain name and res as the URI the dongle got.
		File tom = new File(media, "Tom & Jerry.mkv");
		Files.write(tom.toPath(), new byte[10]);
		lib.Play(local(tom, 2), "");
		await(28680);
		Document didl = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(meta())));
		assertEquals("Tom & Jerry.mkv", didl.getElementsByTagName("dc:title").item(0).getTextContent());
		assertEquals(dongle.getCurrentUri(), didl.getElementsByTagName("res").item(0).getTextContent());
		lib.DoUpnpPlay();
		await(28674);
		assertEquals("PLAYING", dongle.getTransportState());
		lib.Seek(3725);
		lib.GetPositionInfo();
		Message p = await(28676);
		assertEquals(3725, p.arg1);
		assertEquals(0, p.arg2);
	}

	@Test
	public void castLocalSongServesItWholeWithItsTags() throws Exception {
		lib.SetCurrentDMR(renderer());
		Global.DirentObj f = local(song, 4);
		// The tags are read and their 24578 awaited before Play, so the metadata checked below
		// already holds title, album and artist.
		Global.mediaMetas.setCallbackStor(handler);
		Global.mediaMetas.getAudioMetadataViaObj(f);
		await(24578);
		lib.Play(f, "");
		await(28680);
		assertEquals(SONG_URI, dongle.getCurrentUri());
		assertArrayEquals(Files.readAllBytes(song.toPath()), fetch(SONG_URI));
		assertTrue(meta(), meta().contains("<upnp:class>object.item.audioItem.music</upnp:class>"));
		assertTrue(meta(), meta().contains("<dc:title>" + TITLE + "</dc:title><upnp:album>专辑</upnp:album><upnp:artist>歌手</upnp:artist>"));
		assertTrue(meta(), meta().contains("<res protocolInfo=\"http-get:*:audio/mpeg:*\" size=\"" + song.length() + "\">" + SONG_URI + "</res></item>"));
		lib.DoUpnpPlay();
		await(28674);
		await(28675);
		// play_State 2 goes with PLAYING; transportFollowsPlayState pairs 3 with PAUSED_PLAYBACK
		// and 0 with STOPPED.
		assertEquals(2, Global.play_State);
		assertEquals("PLAYING", dongle.getTransportState());
	}

	@Test
	public void castServerItemAndMirror() {
		Global.DeviceObj r = renderer();
		lib.SetCurrentDMR(r);
		lib.SetCurrentDMS(devices(4097).get(0));
		lib.Play(entry(list(null), "clip.mkv"), "pw1");
		await(28680);
		String clip = "http://127.0.0.2:" + dongle.getMediaServer().getPort() + "/media/clip.mkv";
		assertEquals(clip, dongle.getCurrentUri());
		assertTrue(meta(), meta().contains("<upnp:class>object.item.videoItem.movie</upnp:class>"));
		assertTrue(meta(), meta().contains("<dc:title>clip.mkv</dc:title><res protocolInfo=\"http-get:*:video/x-matroska:*\" size=\"3000\">"
				+ clip + "</res><upnp:password>pw1</upnp:password>"));

		until(() -> r.RcMirror.length() > 0);
		// mirrorServerUri is static, so finally resets it before later tests run.
		Global.mirrorServerUri = r.RcMirror;
		try {
			// Type 4 with an empty path: its URI comes from mirrorServerUri, not from a file.
			lib.Play(new Global().new DirentObj(4, 2, "screen", "", 0, false, 0, "", null), "");
			await(28680);
		} finally {
			Global.mirrorServerUri = "";
		}
		assertEquals(r.RcMirror, dongle.getCurrentUri());
		assertTrue(meta(), meta().contains("<dc:title>AirPinMirroring</dc:title><res protocolInfo=\"http-get:*:video/flv:*\" size=\"2147483647\">"));
	}

	@Test
	public void castFailuresReachHandler() {
		lib.SetCurrentDMR(renderer());
		lib.DoUpnpPlay();
		await(28674);
		await(28675);
		assertEquals("NO_MEDIA_PRESENT", dongle.getTransportState());
		assertEquals(1, Global.user_Playing);

		// With the dongle stopped and nulled, stopPeers skips it; Play to the gone renderer yields
		// 28675 and 28673 but no 28680, and both play fields fall to 0.
		dongle.stop();
		dongle = null;
		lib.Play(local(song, 4), "");
		await(28675);
		await(28673);
		assertNull(find(28680));
		assertEquals(0, Global.play_State);
		assertEquals(0, Global.user_Playing);
	}

	@Test
	public void transportFollowsPlayState() {
		castSong();
		lib.Pause();
		until(() -> "PAUSED_PLAYBACK".equals(dongle.getTransportState()));
		lib.Resume();
		// Each GetTransportInfo answers with 28675 and sets Global.play_State to match the dongle:
		// 3 for PAUSED_PLAYBACK, 2 for PLAYING, 0 for STOPPED.
		lib.GetTransportInfo();
		await(28675);
		assertEquals(3, Global.play_State);
		assertEquals("PAUSED_PLAYBACK", dongle.getTransportState());

		lib.Resume();
		lib.Pause();
		lib.GetTransportInfo();
		await(28675);
		assertEquals(2, Global.play_State);
		assertEquals("PLAYING", dongle.getTransportState());

		lib.Seek(3725);
		until(() -> dongle.getPosition() == 3725);
		lib.Stop();
		lib.GetTransportInfo();
		await(28675);
		assertEquals(0, Global.play_State);
		assertEquals("STOPPED", dongle.getTransportState());
	}

	@Test
	public void volumeIsReadAndSet() {
		lib.SetCurrentDMR(renderer());
		assertEquals(50, await(4100).arg1);
		// play_State is switched around the calls: SetVolume(5) under 0 leaves the dongle at the
		// 23 set under 2, and the 4100 taken next carries 23.
		Global.play_State = 2;
		lib.SetVolume(23);
		Global.play_State = 0;
		lib.SetVolume(5);
		lib.GetVolume();
		Global.play_State = 2;
		lib.GetVolume();
		assertEquals(23, await(4100).arg1);
		assertEquals(23, dongle.getVolume());
	}

	@Test
	public void positionIsReportedWhilePlaying() {
		castSong();
		// The first 28676 must carry 3725, so the GetPositionInfo made under play_State 3, before
		// the seek, must not send one.
		Global.play_State = 3;
		lib.GetPositionInfo();
		Global.play_State = 2;
		lib.Seek(3725);
		lib.GetPositionInfo();
		Message p = await(28676);
		assertEquals(3725, p.arg1);
		assertEquals(0, p.arg2);
	}

	@Test
	public void browseIntoFoldersAndBackToRoot() {
		lib.StartService(Host.app(), handler);
		Global.DeviceObj s = devices(4097).get(0);
		lib.SetCurrentDMS(s);
		assertTrue(lib.CwdIsRoot());
		Global.DirentList root = list(null);
		assertEquals(Arrays.asList("Empty", "Music", "pw", "clip.mkv", SONG), names(root));
		assertEquals(5, root.total);
		Global.DirentObj music = entry(root, "Music");
		// Folders have fmt 32 and filesize 1; files have fmt 2 for .mkv, 4 for .mp3 and 16 for
		// .txt.
		assertEquals(32, music.fmt);
		assertEquals(1, music.filesize);
		assertEquals(2, entry(root, "clip.mkv").fmt);
		assertEquals(4, entry(root, SONG).fmt);
		assertEquals(song.length(), entry(root, SONG).filesize);
		assertFalse(lib.ListDirectory(entry(root, "Empty"), 0, 20, false));

		lib.push(root.contentList, root.total, s.cwd);
		Global.DirentList m = list(music);
		assertEquals(Arrays.asList("Rock"), names(m));
		assertFalse(lib.CwdIsRoot());
		lib.push(m.contentList, m.total, s.cwd);
		Global.DirentObj note = list(entry(m, "Rock")).contentList.get(0);
		assertEquals("note.txt", note.filename);
		assertEquals(16, note.fmt);

		// After two pushes, two UpperDirectory calls return true and resend the saved listings as
		// 4099, first Music's then the root's; at root a third returns false and pop gives null.
		assertTrue(lib.UpperDirectory(0, 20, false));
		assertEquals(Arrays.asList("Rock"), names((Global.DirentList) await(4099).obj));
		assertTrue(lib.UpperDirectory(0, 20, false));
		assertEquals(names(root), names((Global.DirentList) await(4099).obj));
		assertTrue(lib.CwdIsRoot());
		assertFalse(lib.UpperDirectory(0, 20, false));
		assertNull(lib.pop());
	}

	@Test
	public void remoteEventsReachRenderer() {
		Global.DeviceObj r = renderer();
		assertEquals(-1, DelegateUPnP.InjectRemoteEvent(2, 3, 1, 0, 0, 0));
		lib.SetCurrentDMR(r);
		until(() -> r.RcServ == dongle.getRemoteEventPort());
		// The returns match the lengths of the lines the dongle records: "PUT /keyEvent=3,1\r\n"
		// is 19 bytes and "PUT /miceEvent=10,20,1,0,0\r\n" 28, so kind 2 sends a key with two
		// values and kind 1 a mouse event with five; kind 7 sends nothing and returns 0.
		assertEquals(19, DelegateUPnP.InjectRemoteEvent(2, 3, 1, 0, 0, 0));
		assertEquals(28, DelegateUPnP.InjectRemoteEvent(1, 10, 20, 1, 0, 0));
		assertEquals(0, DelegateUPnP.InjectRemoteEvent(7, 1, 1, 1, 1, 1));
		until(() -> dongle.getRemoteEvents().size() >= 2);
		assertEquals(Arrays.asList("PUT /keyEvent=3,1\r\n", "PUT /miceEvent=10,20,1,0,0\r\n"), dongle.getRemoteEvents());
	}

	@Test
	public void deviceQueries() throws Exception {
		Global.DeviceObj r = renderer();
		Global.DeviceObj s = devices(4097).get(0);
		assertTrue(DelegateUPnP.DeviceIsAirPin(r));
		assertFalse(DelegateUPnP.DeviceIsAirPin(s));
		assertFalse(DelegateUPnP.DeviceIsAirPin(new Global().new DeviceObj(2, 2, "TV", "127.0.0.1", "", false, null, "", "")));
		DelegateUPnP.man = "ZTE_OFFICE";
		try {
			assertTrue(DelegateUPnP.DeviceIsAirPin(s));
			lib.ForceUpdateRenderDevice();
			Global.DeviceObj again = devices(4098).get(0);
			assertEquals("", again.password);
			assertFalse(again.needPassword);
		} finally {
			DelegateUPnP.man = "";
		}
		DLNA_DeviceData dev = new DLNA_DeviceData();
		dev.iconurl = new String[] { "http://127.0.0.2:" + dongle.getMediaServer().getPort() + "/media/pw/icon.png" };
		// The expected 1234 is what pw/dmr-qp.txt holds, in the folder of the icon; an icon host
		// that doesn't answer gives an empty string.
		assertEquals("1234", DelegateUPnP.queryPassword4Device(dev));
		lib.SetCurrentDMR(new Global().new DeviceObj(2, 1, "nas", "127.0.0.2", "", false, dev, "", ""));
		DelegateUPnP.queryServ4CurrentDevice();
		assertEquals("", DelegateUPnP.currentDmr.BtServ);
		dev.iconurl = new String[] { "http://127.0.0.1:9/icon.png" };
		assertEquals("", DelegateUPnP.queryPassword4Device(dev));

		assertEquals(dongle.getRendererPort(), lib.Upnp_ProbeWebPort("127.0.0.1"));
		try (ServerSocket ss = new ServerSocket(49156, 1, InetAddress.getByName("127.0.0.3"))) {
			assertEquals(49156, lib.Upnp_ProbeWebPort("127.0.0.3"));
		}
		assertEquals(49153, lib.Upnp_ProbeWebPort("127.0.0.4"));

		String none = "http://127.0.0.1:65535/unknown_path.unknown_fmt";
		DLNA_ContentObj c = new DLNA_ContentObj();
		c.srcuri = Arrays.asList("http://127.0.0.1:80/a.mp3", "http://127.0.1.7:80/b.mp3", "http://127.0.0.2:80/c.mp3", "http://127.0.2.7:80/d.mp3");
		lib.SetCurrentDMR(null);
		assertEquals("http://127.0.2.7:80/d.mp3", DelegateUPnP.GetContentUriOfDMS(c));
		lib.SetCurrentDMR(r);
		assertEquals("http://127.0.0.2:80/c.mp3", DelegateUPnP.GetContentUriOfDMS(c));
		c.srcuri = Arrays.asList("http://127.0.0.1:80/a.mp3");
		assertEquals(none, DelegateUPnP.GetContentUriOfDMS(c));
		assertEquals(none, DelegateUPnP.GetContentUriOfDMS(null));
	}

	@Test
	public void contentUriPerTypeAndFormat() {
		lib.StartService(Host.app(), handler);
		Global g = new Global();
		Global.PlaybackObj p = lib.getContentUriInfo(g.new DirentObj(3, 16, "n.txt", "/d/n.txt", 9, false, 0, "", null), true);
		assertEquals("file:///d/n.txt", p.res_uri);
		assertEquals("text/richtext", p.res_meta);
		assertEquals(9, p.res_size);
		p = lib.getContentUriInfo(g.new DirentObj(3, 4, "a b.xyz", "/d/a b.xyz", 9, false, 0, "", null), false);
		assertTrue(p.res_uri, p.res_uri.matches("http://[0-9.]+:56789/a%20b\\.xyz"));
		assertEquals("audio/mpeg", p.res_meta);
		// An entry with an empty path, while DelegateSmb.currentHost is set, is also served on
		// 56789; currentHost is cleared in finally.
		DelegateSmb.currentHost = g.new DeviceObj(0, 0, "nas", "127.0.0.9", "", false, null, "smb://127.0.0.9/share/", "");
		try {
			p = lib.getContentUriInfo(g.new DirentObj(2, 2, "v.mov", "", 9, false, 0, "", null), false);
		} finally {
			DelegateSmb.currentHost = null;
		}
		assertTrue(p.res_uri, p.res_uri.matches("http://[0-9.]+:56789/v\\.mov"));
		assertEquals("video/quicktime", p.res_meta);
		assertNull(lib.getContentUriInfo(g.new DirentObj(5, 2, "x.mp4", "/x.mp4", 9, false, 0, "", null), false));
	}
}

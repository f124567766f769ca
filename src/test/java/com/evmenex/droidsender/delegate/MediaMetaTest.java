/*
 * Tests MediaMeta's tag, cover and thumbnail lookups, both from a MediaStore answered by the
 * nested provider and from entries read on demand. As the assertions show, lookups are by path and
 * ignore letter case. Work done in the background is announced as 24578 to the handler set with
 * setCallbackStor or setCallbackUPnP, after which the same getter returns the value; before that
 * the audio getter returns an empty string.
 */
package com.evmenex.droidsender.delegate;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.example.donglesettings.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaMetaTest extends UpnpTestBase {

	/** The device's MediaStore: one audio table, one image and one video row, album art. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Set before the provider is registered; openFile opens this file read-only for every URI,
		 * so it is the album art for any song.
		 */
		static File art;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			String kind = uri.getPathSegments().get(1);
			if (!kind.equals("audio")) {
				MatrixCursor c = new MatrixCursor(new String[] { "_id", "_data" });
				c.addRow(new Object[] { 4, "/m/" + kind + ".x" });
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "_data", "duration", "title", "album", "artist", "album_id" });
			c.addRow(new Object[] { 1, "/m/Nothing.mp3", 0, null, null, null, -1 });
			c.addRow(new Object[] { 2, "/m/Full.mp3", 5000, "T", "Al", "Ar", 3 });
			c.addRow(new Object[] { 3, "/m/AlbumOnly.mp3", 0, null, "Al2", null, -1 });
			return c;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(art, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private File image() throws Exception {
		File f = new File(media, "photo.png");
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	@Test
	public void scansOfMediaStore() throws Exception {
		MediaStoreProvider.art = image();
		// Registered under the media authority so MediaMeta's MediaStore queries reach this
		// provider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		Bitmap thumb = Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565);
		// Every MediaStore thumbnail call returns this bitmap, which lets assertSame show the
		// cached object is handed back.
		ShadowMediaStore.setStubBitmapForThumbnails(thumb);
		MediaMeta m = new MediaMeta(Host.app());
		m.buildAudioMetainfos();
		m.buildImageThumbnails();
		m.buildVideoThumbnails();
		// The builds finish in the background; polling the last audio row in lower case also
		// checks case-insensitive lookup.
		assertTrue(Host.waitFor(() -> m.getAudioMetadata("/m/albumonly.mp3") != null
				&& m.getImageThumbnail("/m/images.x") != null && m.getVideoThumbnail("/m/video.x") != null, 5000));
		assertEquals("T", m.getAudioMetadata("/M/FULL.MP3"));
		assertEquals(5000, m.getAudioMetadata2("/m/full.mp3").duration);
		assertEquals("Ar", m.getAudioMetadata2("/m/full.mp3").artist);
		Bitmap cover = m.getAudioCoverBitmap("/m/Full.mp3");
		assertEquals(104, cover.getWidth());
		assertEquals(77, cover.getHeight());
		// The title is preferred, the album used when there is none, and a row with neither gives
		// null.
		assertEquals("Al2", m.getAudioMetadata("/m/AlbumOnly.mp3"));
		assertNull(m.getAudioMetadata("/m/Nothing.mp3"));
		assertSame(thumb, m.getImageThumbnail("/M/Images.x"));
		assertSame(thumb, m.getVideoThumbnail("/m/VIDEO.x"));
	}

	@Test
	public void tagsAndThumbnailsOfLocalEntries() throws Exception {
		MediaMeta m = new MediaMeta(Host.app());
		m.setCallbackStor(handler);
		Global.DirentObj text = local(new File(media, "pw/dmr-qp.txt"), 4);
		assertEquals("", m.getAudioMetadataViaObj(text));
		Global.DirentObj f = local(song, 4);
		// The first call for the song returns an empty string and starts the read; after 24578 the
		// same call gives the ID3 title.
		assertEquals("", m.getAudioMetadataViaObj(f));
		await(24578);
		assertEquals(TITLE, m.getAudioMetadataViaObj(f));
		AudioMetadata tags = m.getAudioMetadata2(song.getPath());
		assertEquals(5000, tags.duration);
		assertEquals("专辑", tags.album);
		assertEquals("歌手", tags.artist);
		assertTrue(song.exists());
		Host.idle();
		// No second 24578 came, so neither the repeat call for the song nor the text file started
		// another read.
		assertNull(find(24578));
		assertEquals("", m.getAudioMetadataViaObj(text));

		Global.DirentObj photo = local(image(), 8);
		// Image thumbnails come back at once: 100×75 from the 400×300 PNG, and the second call
		// returns the same bitmap.
		Bitmap b = m.getImageThumbnailViaObj(photo);
		assertEquals(100, b.getWidth());
		assertEquals(75, b.getHeight());
		assertSame(b, m.getImageThumbnailViaObj(photo));

		String clip = new File(media, "clip.mkv").getPath();
		// The retriever shadow gets a duration and a 6×4 frame at one time; the video thumbnail,
		// ready after 24578, is that frame.
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "100000");
		ShadowMediaMetadataRetriever.addFrame(clip, 19375000, Bitmap.createBitmap(6, 4, Bitmap.Config.RGB_565));
		Global.DirentObj video = local(new File(clip), 2);
		m.getVideoThumbnailViaObj(video);
		await(24578);
		assertEquals(6, m.getVideoThumbnailViaObj(video).getWidth());
	}

	@Test
	public void tagsOfServerSongArriveWithRefresh() {
		lib.StartService(Host.app(), handler);
		lib.SetCurrentDMS(devices(4097).get(0));
		Global.DirentObj item = entry(list(null), SONG);
		MediaMeta m = new MediaMeta(Host.app());
		m.setCallbackUPnP(handler);
		assertEquals("", m.getAudioMetadataViaObj(item));
		await(24578);
		assertEquals(TITLE, m.getAudioMetadataViaObj(item));
	}

	@Test
	public void pathAndTextHelpers() throws Exception {
		String sys = Global.SYSPATH;
		// A name's own extension is kept; a name without one takes the URI's, case included; with
		// no URI the file still lands directly under SYSPATH.
		assertEquals(sys + "/a.mp3", MediaMeta.GeneratePathUri("a.mp3", "http://127.0.0.2:1/b.ogg"));
		assertEquals(sys + "/item.Mp3", MediaMeta.GeneratePathUri("item", "http://127.0.0.2:1/b.Mp3"));
		String p = MediaMeta.GeneratePathUri("/d/a b.flac", null);
		assertEquals(sys, new File(p).getParent());
		assertTrue(p, p.endsWith("b.flac"));
		// A bare extension, a name ending in a dot or a null name gives null.
		assertNull(MediaMeta.GeneratePathUri(".mp3", null));
		assertNull(MediaMeta.GeneratePathUri("song.", "x.txt"));
		assertNull(MediaMeta.GeneratePathUri(null, "x.mp3"));

		// One level of entities is decoded: &amp;lt; becomes &lt; and &nbsp; becomes a space.
		assertEquals("<a href=\"x\">&lt;</a> &nbsp;",
				MediaMeta.ReplaceXmlChars("&lt;a href=&quot;x&quot;&gt;&amp;lt;&lt;/a&gt;&nbsp;&amp;nbsp;"));
		assertEquals("中文&", MediaMeta.decodeGbk("中文&amp;".getBytes("GBK")));
		assertEquals("", MediaMeta.decodeGbk(null));
	}
}

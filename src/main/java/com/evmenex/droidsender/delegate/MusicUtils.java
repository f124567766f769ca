package com.evmenex.droidsender.delegate;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

public class MusicUtils {
	private static final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

	/**
	 * Returns the album art that MediaStore keeps for albumId, or null when there is none or it
	 * cannot be read. songId and allowDefault are not used.
	 */
	public static Bitmap getArtwork(Context context, long songId, long albumId, boolean allowDefault) {
		if (albumId < 0) {
			return null;
		}
		InputStream in = null;
		try {
			Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);
			in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			return BitmapFactory.decodeStream(in);
		} catch (Throwable e) {
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {}
		}
	}
}

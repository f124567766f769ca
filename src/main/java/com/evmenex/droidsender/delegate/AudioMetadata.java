package com.evmenex.droidsender.delegate;

import android.graphics.Bitmap;

/**
 * Audio metadata of one file: duration, title, album, artist and cover. The native tag reader
 * builds it through the constructor below.
 */
public class AudioMetadata {
	public int duration;
	public String title;
	public String album;
	public String artist;
	public Bitmap cover;

	public AudioMetadata(int duration, String title, String album, String artist, Bitmap cover) {
		this.duration = duration;
		this.title = title;
		this.album = album;
		this.artist = artist;
		this.cover = cover;
	}
}

/*
 * Exposes two drawable resource ids from the app's R class as constants.
 */
package com.evmenex.droidsender.delegate;

import com.example.donglesettings.R;

public class FileUtil {
	public static final int filetype_image = R.drawable.filetype_image;
	public static final int filetype_video = R.drawable.filetype_video;
}

/*
 * Caches previews for directory entries: image and video thumbnails and audio tag data, each in a
 * TreeMap keyed by the lower-cased path and guarded by its own static lock. The build methods fill
 * the maps in bulk from the MediaStore on background threads. The ViaObj methods fill them lazily:
 * the first lookup of a path stores a shared placeholder and returns at once, then the real item
 * is fetched, on a worker thread except for local images. A worker replaces the placeholder only
 * if it is still there, then sends message 24578 to the Handler registered for that entry's
 * source. Audio tags come from native code, which reads the local file or a temporary copy of a
 * remote file's head.
 */
package com.evmenex.droidsender.delegate;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Thumbnails;
import android.provider.MediaStore.Video;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.regex.Pattern;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

public class MediaMeta {
	/**
	 * The three locks are static, so they are shared by every instance even though the maps they
	 * guard belong to each instance.
	 */
	public static final Object mapLockImage = new Object();
	public static final Object mapLockAudio = new Object();
	public static final Object mapLockVideo = new Object();
	/**
	 * Static cache of the extensions the native tag reader accepts; it is filled on the first
	 * GeneratePathUri call and reused afterwards.
	 */
	public static ArrayList<String> audioTagFmt = null;
	/**
	 * Upper bound in bytes on how much of a remote audio file is copied for tag reading, and the
	 * size of the single samba read buffer.
	 */
	final int MetaRetrieveSize = 32768;
	final int ThumbWidth = 96;
	final int ThumbHeight = 96;
	/**
	 * Aspect-ratio threshold: at or below it the height drives the sample size, above it the width
	 * does.
	 */
	private float ThumbRatio = 1.0f;
	private int debugTagLib = 0;
	/**
	 * Milliseconds a worker waits, in 100 ms steps, for Global.jni2Loaded before giving up on
	 * reading audio tags.
	 */
	private int TaglibLoadTimeout = 10000;

	/**
	 * Values may be the shared default icon while a worker is pending; workers compare against it
	 * by identity, so the placeholder object must stay the same one.
	 */
	public TreeMap<String, Bitmap> imageThumbnails = new TreeMap<String, Bitmap>();
	public TreeMap<String, Bitmap> videoThumbnails = new TreeMap<String, Bitmap>();
	public TreeMap<String, AudioMetadata> audioMetadatas = new TreeMap<String, AudioMetadata>();
	
	private Bitmap defaultImageIcon = null;
	private Bitmap defaultVideoIcon = null;
	private AudioMetadata defaultAudioMeta = null;	
	public Context _context;
	
	/**
	 * Refresh targets for local, UPnP and samba results; a null handler means a finished worker
	 * sends no message.
	 */
	private Handler myHandlerStor = null;
	private Handler myHandlerUPnP = null;
	private Handler myHandlerSmb = null;

	/**
	 * Turns the five entities back into their characters, so "&nbsp;" becomes a plain space; only
	 * entities in this list are touched.
	 */
	public static String ReplaceXmlChars(String msg) {
		String[] lstSupport = {
				"<",
				"\"",
				">",
				" ",
				"&" };
		String[] lstReplace = {
				"&lt;",
				"&quot;",
				"&gt;",
				"&nbsp;",
				"&amp;" };
		for(int i=0;i<lstReplace.length&&i<lstSupport.length;i++)
		{
			if(msg.contains(lstReplace[i]))
			{
				// Entities are undone in array order, with "&amp;" last. So "&amp;lt;" becomes
				// "&lt;" and is not decoded a second time. Pattern.quote makes the entity text
				// match literally.
				msg = msg.replaceAll(Pattern.quote(lstReplace[i]), lstSupport[i]);
			}
		}
		return msg;
	}

	// decodes GBK bytes into a string and unescapes XML entities
	public static String decodeGbk(byte[] bytes) {
		// A null array yields "", as does a platform without the GBK charset.
		if (bytes == null) {
			return "";
		}
		try
		{
			return ReplaceXmlChars(new String(bytes, "GBK"));
		} 
		catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	public MediaMeta(Context context) {
		_context = context;
		decodeGbk(null);
	}
	
	public void setCallbackStor(Handler handler)
	{
		myHandlerStor = handler;
	}
	
	public void setCallbackUPnP(Handler handler)
	{
		myHandlerUPnP = handler;
	}
	
	public void setCallbackSmb(Handler handler)
	{
		myHandlerSmb = handler;
	}
	
	/**
	 * Returns the extensions the native tag library handles; they are matched case-insensitively
	 * against file extensions.
	 */
	public native static ArrayList<String> getAudioTagFormats();	

	private native AudioMetadata readAudioTags(String pathname, int debugTagLib); 

	/**
	 * Builds the temporary file name used to hand a copy of an audio file to the native reader, or
	 * returns null when neither pathname nor uri ends in a supported extension.
	 */
	static public String GeneratePathUri(String pathname, String uri)
	{
		String pathname_path = pathname;
		String[] lstSupportPath = {
				" ",
				"!",
				"*",
				"'",
				"\\",
				"\"",
				"(",
				")",
				";",
				":",
				"@",
				"&",
				"=",
				"+",
				"$",
				",",
				"/",
				"?",
				"%",
				"#",
				"[",
				"]"};
		String[] lstReplacePath = {
				"%20",
				"%21",
				"%2A",
				"%27",
				"%5C",
				"%22",
				"%28",
				"%29",
				"%3B",
				"%3A",
				"%40",
				"%26",
				"%3D",
				"%2B",
				"%24",
				"%2C",
				"%2F",
				"%3F",
				"%25",
				"%23",
				"%5B",
				"%5D"};
		if(pathname==null)
			return null;
		boolean fextEnabled = false;
		String fext = "";
		// Any Throwable from the native call, such as a missing library, leaves an empty list, and
		// every later call then returns null.
		if(audioTagFmt==null) {
			try {
				audioTagFmt = getAudioTagFormats();
			} catch (Throwable e) {
			}
			if(audioTagFmt==null)
				audioTagFmt = new ArrayList<String>();
		}
		int sep = pathname.lastIndexOf('.');
		// An extension counts only if the dot is neither the first nor the last character, so
		// ".mp3" and "song." have none.
		if( (sep>0) && (sep<(pathname.length()-1)) )
		{
			fext = pathname.substring(sep+1);
			for(int i=0;i<audioTagFmt.size();i++) {
				if(fext.compareToIgnoreCase(audioTagFmt.get(i))==0) {
					fextEnabled = true;
					// The pathname already ends in the supported extension, so nothing is appended
					// to it.
					fext = "";
					break;
				}
			}
		}
		if(!fextEnabled && uri!=null) {
			sep = uri.lastIndexOf('.');
			if( (sep>0) && (sep<(uri.length()-1)) )
			{
				fext = uri.substring(sep+1);
				for(int i=0;i<audioTagFmt.size();i++) {
					if(fext.compareToIgnoreCase(audioTagFmt.get(i))==0) {
						fextEnabled = true;
						// Only the uri carries the extension, so it is appended to the escaped
						// pathname and the temporary file keeps a type the reader recognises.
						fext = "."+fext;
						break;
					}
				}
			}
		}
		if(fextEnabled) {
			// Each listed character is replaced, in array order, by its percent code; "/" is in
			// the list, so the result is a single flat name inside Global.SYSPATH. Because "%"
			// comes late, codes made earlier are encoded again: a space ends as "%2520".
			for(int i=0;i<lstSupportPath.length&&i<lstReplacePath.length;i++)
			{
				if(pathname_path.contains(lstSupportPath[i]))
				{
					pathname_path = pathname_path.replaceAll(Pattern.quote(lstSupportPath[i]), lstReplacePath[i]);
				}
			}

			return new StringBuilder(Global.SYSPATH).append("/").append(pathname_path).append(fext).toString();
		}
		else
			return null;
	}
	
	/**
	 * Clears the audio map on the calling thread, then refills it from the MediaStore on a new
	 * thread. Lookups made during the rebuild miss or see a partial map.
	 */
	public void buildAudioMetainfos()
	{
		if(_context==null)
			return;
		synchronized (mapLockAudio) {
			audioMetadatas.clear();
		}
		new Thread() {
			public void run() {
				Bitmap bitmap;
				try {
					Cursor cursor = _context.getContentResolver().query(Audio.Media.EXTERNAL_CONTENT_URI, 
							null, 
							null, 
							null, 
							Audio.Media.TITLE_KEY); 
					if (cursor != null) { 
						while (cursor.moveToNext()) {
							try {
								int id = cursor.getInt(cursor.getColumnIndexOrThrow(Audio.Media._ID));
								String pathname = cursor.getString(cursor.getColumnIndexOrThrow(Audio.Media.DATA));
								int duration = 0;
								// Each column is read in its own try, so a missing column only
								// drops that field instead of the whole row.
								try {
									duration = cursor.getInt(cursor.getColumnIndexOrThrow(Audio.Media.DURATION));
								} catch(Throwable e) {
									duration = 0;
								}
								String title = null;
								try {
									title = cursor.getString(cursor.getColumnIndexOrThrow(Audio.Media.TITLE)); 
								} catch(Throwable e) {
									title = null;
								}
								String album = null;
								try {
									album = cursor.getString(cursor.getColumnIndexOrThrow(Audio.Media.ALBUM)); 
								} catch(Throwable e) {
									album = null;
								}
								String artist = null;
								try {
									artist = cursor.getString(cursor.getColumnIndexOrThrow(Audio.Media.ARTIST)); 
								} catch(Throwable e) {
									artist = null;
								}
								int album_id = -1;
								try {
									album_id = cursor.getInt(cursor.getColumnIndexOrThrow(Audio.Media.ALBUM_ID));
								} catch(Throwable e) {
									album_id = -1;
								}
								bitmap = null;
								try {
									bitmap = MusicUtils.getArtwork(_context, id, album_id, false);
									if(bitmap!=null)
									{
										// shrink the artwork until it fits into the thumbnail area
										int imgwidth = bitmap.getWidth();
										int imgheight = bitmap.getHeight();
										// Both sides shrink by a fifth per pass until the area is
										// at most 96×96. Example: 500×500 goes through 400, 320,
										// 256, 204, 163, 130 and 104 to 83×83, whose area of 6889
										// fits.
										while( (imgwidth*imgheight)>(ThumbWidth*ThumbHeight) ) 
										{
											imgwidth = imgwidth*4/5;
											imgheight = imgheight*4/5;
										}
								        Bitmap newbmp = Bitmap.createScaledBitmap(bitmap, imgwidth, imgheight, true);
								        // createScaledBitmap may return the source itself, which
								        // must not be recycled.
								        if(newbmp!=bitmap)
								        	bitmap.recycle();
								        bitmap = newbmp;
									}
								} catch(Throwable e) {
								}
								// Rows with no duration, text or artwork are not stored, so
								// lookups for them return null.
								if(duration>0||title!=null||album!=null||artist!=null||bitmap!=null)
								{
									synchronized (mapLockAudio) {
										audioMetadatas.put(pathname.toLowerCase(), new AudioMetadata(duration, title, album, artist, bitmap));
									}
								}
							} catch(Exception e) {
							}
						}
						cursor.close();
					}
				} catch(Exception e) {
					e.printStackTrace(); 
				}
			}
		}.start();
	}
	
	/**
	 * Rebuilds the image map from the MediaStore on a new thread, storing micro thumbnails in
	 * RGB_565.
	 */
	public void buildImageThumbnails()
	{
		if(_context==null)
			return;
		synchronized (mapLockImage) {
			imageThumbnails.clear();
		}
		new Thread() {
			public void run() {
				Bitmap bitmap;
				final String[] columns = new String[] { Images.Media._ID, MediaStore.Images.Media.DATA, "COUNT(*) AS totalNum" };
		        try {
		        	BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inPreferredConfig = Bitmap.Config.RGB_565;
			        // The selection closes the WHERE clause's parenthesis and appends a GROUP BY
			        // on bucket_id, so the cursor holds one row per bucket and only one image per
			        // bucket is cached.
			        Cursor cur = _context.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, 
			        		columns,
			                "0==0) Group by (bucket_id",
			                null, null);
					if (cur != null) { 
						while(cur.moveToNext())
						{
		            		try {
								int id = cur.getInt(cur.getColumnIndexOrThrow(Images.Media._ID));
								String data = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
								bitmap = Thumbnails.getThumbnail(_context.getContentResolver(), id, Thumbnails.MICRO_KIND, opts);
								if(bitmap!=null)
								{
									synchronized (mapLockImage) {
										imageThumbnails.put(data.toLowerCase(), bitmap);
									}
								}
		            		} catch (Exception e) {
		            			continue;
		            		}
						}
						cur.close();
					}
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
			}
		}.start();
	}
	
	/**
	 * Same flow as buildImageThumbnails, but over the video MediaStore table and its micro
	 * thumbnails.
	 */
	public void buildVideoThumbnails()
	{
		if(_context==null)
			return;
		synchronized (mapLockVideo) {
			videoThumbnails.clear();
		}
		new Thread() {
			public void run() {
				Bitmap bitmap;
				final String[] columns = new String[] { Video.Media._ID, MediaStore.Video.Media.DATA, "COUNT(*) AS totalNum" };
		        try {
		        	BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inPreferredConfig = Bitmap.Config.RGB_565;
			        Cursor cur = _context.getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, 
			        		columns,
			                "0==0) Group by (bucket_id",
			                null, null);
					if (cur != null) { 
						while(cur.moveToNext())
						{
		            		try {
								int id = cur.getInt(cur.getColumnIndexOrThrow(Video.Media._ID));
								String data = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
								bitmap = MediaStore.Video.Thumbnails.getThumbnail(_context.getContentResolver(), id, MediaStore.Video.Thumbnails.MICRO_KIND, opts);
								if(bitmap!=null)
								{
									synchronized (mapLockVideo) {
										videoThumbnails.put(data.toLowerCase(), bitmap);
									}
								}
		            		} catch (Exception e) {
		            			continue;
		            		}
						}
						cur.close();
					}
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
			}
		}.start();
	}
		
	public Bitmap getAudioCoverBitmap(String pathname)
	{
		AudioMetadata metadata = null;
		synchronized (mapLockAudio) {
			metadata = audioMetadatas.get(pathname.toLowerCase());
		}
		if(metadata!=null)
		{
			if(metadata.cover!=null)
			{
				return metadata.cover;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first non-empty of title, album and artist. An entry whose fields are all empty,
	 * such as the placeholder, gives "", and an unknown path gives null.
	 */
	public String getAudioMetadata(String pathname)
	{
		AudioMetadata metadata = null;
		synchronized (mapLockAudio) {
			metadata = audioMetadatas.get(pathname.toLowerCase());
		}
		if(metadata==null)
			return null;
		if(metadata.title!=null && metadata.title.length()>0)
			return metadata.title;
		else if(metadata.album!=null && metadata.album.length()>0)
			return metadata.album;
		else if(metadata.artist!=null && metadata.artist.length()>0)
			return metadata.artist;
		else
			return "";
	}
	
	public AudioMetadata getAudioMetadata2(String pathname)
	{
		AudioMetadata metadata = null;
		synchronized (mapLockAudio) {
			metadata = audioMetadatas.get(pathname.toLowerCase());
		}
		return metadata;
	}

	public Bitmap getImageThumbnail(String pathname)
	{
		Bitmap thumbnail = null;
		synchronized (mapLockImage) {
			thumbnail = imageThumbnails.get(pathname.toLowerCase());
		}
		return thumbnail;
	}

	public Bitmap getVideoThumbnail(String pathname)
	{
		Bitmap thumbnail = null;
		synchronized (mapLockVideo) {
			thumbnail = videoThumbnails.get(pathname.toLowerCase());
		}
		return thumbnail;
	}
	
	/**
	 * The first call for a path stores defaultAudioMeta and returns "", starting a tag worker for
	 * types 1 to 3. Later calls return the cached text. If the worker fails, the placeholder stays
	 * and no retry happens.
	 */
	public String getAudioMetadataViaObj(Global.DirentObj entry) 
	{
		if(defaultAudioMeta==null)
			defaultAudioMeta = new AudioMetadata(0,"", "", "", null);
		boolean firstTime = false;
		synchronized (mapLockAudio) {
			AudioMetadata metadata = audioMetadatas.get(entry.pathname.toLowerCase());
			if(metadata == null)
			{
				// Storing the placeholder inside the same lock as the lookup ensures that, for a
				// given path, only one caller sees firstTime and starts a worker.
				audioMetadatas.put(entry.pathname.toLowerCase(), defaultAudioMeta);
				firstTime = true;
			}
		}
		if(!firstTime)
			return getAudioMetadata(entry.pathname);
		else
		{
			// 3: local storage, 2: samba, 1: UPnP media server
			if(entry.type==3 
					|| entry.type==2
					|| entry.type==1)
			{
				String uri = null;
				String fpath = null;
				if(entry.type==1)
				{
					uri = DelegateUPnP.GetContentUriOfDMS(entry.instance);
				}
				else if(entry.type==2)
				{
					fpath = DelegateSmb.currentHost.cwd;
				}
				AudioMetadata_All am = new AudioMetadata_All(entry.type, uri, fpath, entry.filename, entry.pathname);
				Thread thread = new Thread(am);
				thread.start();
			}
			return "";
		}
	}

	/**
	 * Local images (type 3) are decoded synchronously on the caller's thread. Samba and UPnP
	 * images go to a worker only when Global._NETIMAGETHUMB is set; otherwise the default icon
	 * remains for good.
	 */
	public Bitmap getImageThumbnailViaObj(Global.DirentObj entry)
	{
		if(defaultImageIcon==null)
		{
			defaultImageIcon = BitmapFactory.decodeResource(_context.getResources(), FileUtil.filetype_image);
		}
		Bitmap thumbnail = null;
		boolean firstTime = false;
		synchronized (mapLockImage) {
			thumbnail = imageThumbnails.get(entry.pathname.toLowerCase());
			if(thumbnail == null)
			{
				imageThumbnails.put(entry.pathname.toLowerCase(), defaultImageIcon);
				firstTime = true;
			}
		}
		if(!firstTime)
			return thumbnail;
		else
		{
			if(entry.type==3)
			{
				try {
			    	BitmapFactory.Options opts = new BitmapFactory.Options();
			    	opts.inJustDecodeBounds = true;
			    	opts.outWidth = -1;
			    	opts.outHeight = -1;
		    		Bitmap bitmap = null;
			    	// With inJustDecodeBounds only the size is read; the -1 presets let an
			    	// unreadable file fail the check below.
			    	BitmapFactory.decodeFile(entry.pathname, opts);
			    	int width = opts.outWidth;
			    	int height = opts.outHeight;
			    	opts.inJustDecodeBounds = false;
			    	opts.inSampleSize = 1;
		    		opts.inPreferredConfig = Bitmap.Config.RGB_565;
			    	if(width<=0||height<=0)
			    		return null;
			    	int scale = 1;
			    	// Example: 4000×3000 has ratio 1.33 above ThumbRatio, so scale = 4000/96 = 41;
			    	// a 3000×4000 portrait uses 4000/96 = 41 too. A 150×100 image gives 1 and is
			    	// decoded at full size.
			    	if((width/(float)height)<=ThumbRatio)
			    		scale = height / ThumbHeight;
			    	else
			    		scale = width / ThumbWidth;
			    	
			        if (scale > 1) {
			        	opts.inSampleSize = scale;
			        }
	    			bitmap = BitmapFactory.decodeFile(entry.pathname, opts);
	    			synchronized (mapLockImage) {
	    				Bitmap oldThumbnail = imageThumbnails.get(entry.pathname.toLowerCase());
	    				// Another writer may have replaced the placeholder while decoding ran;
	    				// that newer bitmap wins and is returned instead.
	    				if(oldThumbnail == defaultImageIcon)
	    				{
	    					if(bitmap!=null)
	    						imageThumbnails.put(entry.pathname.toLowerCase(), bitmap);
	    				}
	    				else
	    					bitmap = oldThumbnail;
	    			}
			        return bitmap;
				}
				catch(OutOfMemoryError exception) {
					return defaultImageIcon;
				} catch (Exception e) { 
					return defaultImageIcon;
				}
			}else if(entry.type==1&&Global._NETIMAGETHUMB
					|| entry.type==2&&Global._NETIMAGETHUMB)
			{
				String uri = null;
				String fpath = null;
				if(entry.type==1)
				{
					uri = DelegateUPnP.GetContentUriOfDMS(entry.instance);
				}
				else if(entry.type==2)
				{
					fpath = DelegateSmb.currentHost.cwd;
				}
				ImageThumbnail_All it = new ImageThumbnail_All(entry.type, uri, entry.thumburi, fpath, entry.filename, entry.pathname);
				Thread thread = new Thread(it);
				thread.start();
			}
			return defaultImageIcon;
		}
	}
	
	public Bitmap getVideoThumbnailViaObj(Global.DirentObj entry)
	{
		if(defaultVideoIcon==null)
		{
			defaultVideoIcon = BitmapFactory.decodeResource(_context.getResources(), FileUtil.filetype_video);
		}
		boolean firstTime = false;
		Bitmap thumbnail = null;
		synchronized (mapLockVideo) {
			thumbnail = videoThumbnails.get(entry.pathname.toLowerCase());
			if(thumbnail == null)
			{
				videoThumbnails.put(entry.pathname.toLowerCase(), defaultVideoIcon);
				firstTime = true;
			}
		}
		// MediaMetadataRetriever.getFrameAtTime exists only from API 10, so below that no worker
		// starts and the default icon stays.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1 )
			firstTime = false;
		if(!firstTime)
			return thumbnail != null ? thumbnail : defaultVideoIcon;
		else
		{
			// Only local files, and UPnP items when Global._NETIMAGETHUMB is set, start a frame
			// worker.
			if(entry.type==3
				|| entry.type==1&&Global._NETIMAGETHUMB)
			{
				String uri = null;
				String fpath = null;
				if(entry.type==1)
				{
					uri = DelegateUPnP.GetContentUriOfDMS(entry.instance);
				}
				else if(entry.type==2)
				{
					fpath = DelegateSmb.currentHost.cwd;
				}
				VideoThumbnail_All vt = new VideoThumbnail_All(entry.type, uri, fpath, entry.filename, entry.pathname);
				Thread thread = new Thread(vt);
				thread.start();
			}
			return defaultVideoIcon;
		}
	}

	/**
	 * Worker that grabs one video frame for a pending placeholder and then signals the handler of
	 * its source.
	 */
	private class VideoThumbnail_All implements Runnable {
		private int mtype;
		private String uri = null;
		private String fpath = null;
		private String fname = null;
		private String pathname = null;

		public VideoThumbnail_All(int type, String uri, String path, String name, String pathname) {
			mtype = type;
			this.uri = uri;
			fpath = path;
			fname = name;
			this.pathname = pathname;
		}

		public void run() {
			Bitmap bitmap = null;
	    	SmbFileInputStream is = null;
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
	    	try {
				if(mtype==3)
				{
					if(pathname!=null)
					{
						retriever.setDataSource(pathname);
						long duration = Long.parseLong(retriever
								.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
						// Duration is in milliseconds and the time is in microseconds, about 19%
						// into the video. Example: 100000 ms gives 100000*1000*31/160 = 19375000
						// µs, or 19.375 s.
						bitmap = retriever.getFrameAtTime(duration * 1000 * 31 / 160,
								MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
					}
				} else if(mtype==1)
				{
					if(uri!=null)
					{
						retriever.setDataSource(uri);
						long duration = Long.parseLong(retriever
								.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
						bitmap = retriever.getFrameAtTime(duration * 1000 * 31 / 160,
								MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
					}
				} else if(mtype==2)
				{
					// samba files are only opened, no frame is grabbed from them
					SmbFile file = new SmbFile(fpath, fname);
		    		if(file.exists() && !file.isDirectory())
		    		{
				    	file.setReadTimeout(7000);
			    		is = new SmbFileInputStream(file);
		    		}
				}
	    	} catch (IllegalArgumentException ex) {
	    		// Assume this is a corrupt video file
	    	} catch (RuntimeException ex) {
	    		// Assume this is a corrupt video file.
	    	} catch (MalformedURLException e) {
	    	} catch (IOException e) {
	    	}
	        catch (Exception e) {
	        } catch (Throwable e) {
	        } finally {
	            try {
	            	if (is != null)
		    			is.close();
	            } catch (IOException e) {
	            }
	            try {
	                // Always released in finally, whether or not the frame grab succeeded.
	                retriever.release();
	            } catch (Throwable ex) {
	               // Ignore failures while cleaning up.
	            }
	        }
			boolean updated = false;
			synchronized (mapLockVideo) {
				// A value other than the placeholder, including null after a rebuild cleared the
				// map, counts as updated, so a refresh is sent without anything being stored.
				Bitmap oldThumbnail = videoThumbnails.get(pathname.toLowerCase());
				if(oldThumbnail == defaultVideoIcon)
				{
					if(bitmap!=null)
					{
						videoThumbnails.put(pathname.toLowerCase(), bitmap);
						updated = true;
					}
				}
				else
					updated = true;
			}
			if(updated)
			{
				// 24578: refresh the list item
				if(mtype==3 && myHandlerStor!=null)
				{
					myHandlerStor.sendEmptyMessage(24578);
				} else if(mtype==1 && myHandlerUPnP!=null)
				{
					myHandlerUPnP.sendEmptyMessage(24578);
				} else if(mtype==2 && myHandlerSmb!=null)
				{
					myHandlerSmb.sendEmptyMessage(24578);
				}
			}
		}
	}

	/**
	 * Worker that downloads a network image in two passes, first its size and then a subsampled
	 * decode, and stores it over the placeholder.
	 */
	private class ImageThumbnail_All implements Runnable {
		private int mtype;
		private String uri = null;
		private String thumburi = null;
		private String fpath = null;
		private String fname = null;
		private String pathname = null;

		public ImageThumbnail_All(int type, String uri, String thumburi, String path,
				String name, String pathname) {
			mtype = type;
			this.uri = uri;
			this.thumburi = thumburi;
			fpath = path;
			fname = name;
			this.pathname = pathname;
		}

		public void run() {
			Bitmap bitmap = null;
			InputStream stream = null;
			SmbFile file = null;
			try {
				if (mtype == 1) {
					// A server-provided thumbnail address, when present, is fetched instead of the
					// full image.
					if(thumburi!=null && thumburi.length()>0)
						uri = thumburi;
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					opts.outWidth = -1;
					opts.outHeight = -1;
			    	URL imageUrl = new URL(uri);
			    	URLConnection userConnection = imageUrl.openConnection();
					// Connect and read each time out after 7000 ms.
					userConnection.setConnectTimeout(7000);
					userConnection.setReadTimeout(7000);
			    	if(userConnection==null)
			    		return;
			    	stream = userConnection.getInputStream();
			    	BitmapFactory.decodeStream(stream, null, opts);
	    			if(stream!=null)
	    			{
	    				stream.close();
	    				stream = null;
	    			}
			    	int width = opts.outWidth;
			    	int height = opts.outHeight;
			    	opts.inJustDecodeBounds = false;
			    	opts.inSampleSize = 1;
		    		opts.inPreferredConfig = Bitmap.Config.RGB_565;
			    	if(width<=0||height<=0)
			    		return;
			    	int scale = 1;
			    	if((width/(float)height)<=ThumbRatio)
			    		scale = height / ThumbHeight;
			    	else
			    		scale = width / ThumbWidth;
			    	
			        if (scale > 1) {
			        	opts.inSampleSize = scale;
			        }

			    	// The first stream was consumed by the bounds pass, so a second connection is
			    	// opened for the real decode.
			    	userConnection = imageUrl.openConnection();
					userConnection.setConnectTimeout(7000);
					userConnection.setReadTimeout(7000);
			    	if(userConnection==null)
			    		return;
			    	stream = userConnection.getInputStream();
			    	if(stream==null)
			    		return;
	    			bitmap = BitmapFactory.decodeStream(stream, null, opts);
				} else if (mtype == 2) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					opts.outWidth = -1;
					opts.outHeight = -1;
					file = new SmbFile(fpath, fname);
		    		if(file.exists() && !file.isDirectory())
		    		{
				    	file.setReadTimeout(7000);
			    		stream = new SmbFileInputStream(file);
				    	BitmapFactory.decodeStream(stream, null, opts);
				    	int width = opts.outWidth;
				    	int height = opts.outHeight;
				    	opts.inJustDecodeBounds = false;
				    	opts.inSampleSize = 1;
			    		opts.inPreferredConfig = Bitmap.Config.RGB_565;
				    	if(width<=0||height<=0)
				    		return;
				    	int scale = 1;
				    	if((width/(float)height)<=ThumbRatio)
				    		scale = height / ThumbHeight;
				    	else
				    		scale = width / ThumbWidth;
				    	
				        if (scale > 1) {
				        	opts.inSampleSize = scale;
				        }
		    			// SmbFileInputStream cannot be rewound, so the file is reopened for the
		    			// second decode.
		    			stream.close();
						stream = new SmbFileInputStream(file);
						bitmap = BitmapFactory.decodeStream(stream, null, opts);
		    		}
				}
			} catch (OutOfMemoryError exception) {
			} catch (MalformedURLException e) {
			} catch (IOException e) {
			} catch (Exception e) {
			} finally {
		        try {
		        	if (stream != null)
		        	{
		        		stream.close();
		        	}
		        } catch (IOException e) {
		        }
			}
			boolean updated = false;
			synchronized (mapLockImage) {
				Bitmap oldThumbnail = imageThumbnails.get(pathname.toLowerCase());
				if(oldThumbnail == defaultImageIcon)
				{
					if(bitmap!=null)
					{
						imageThumbnails.put(pathname.toLowerCase(), bitmap);
						updated = true;
					}
				}
				else
					updated = true;
			}
			if(updated)
			{
				// There is no local branch, because local images are decoded in
				// getImageThumbnailViaObj itself.
				if(mtype==1 && myHandlerUPnP!=null)
				{
					myHandlerUPnP.sendEmptyMessage(24578);
				} else if(mtype==2 && myHandlerSmb!=null)
				{
					myHandlerSmb.sendEmptyMessage(24578);
				}
			}
		}
	}
	
	/**
	 * Worker that reads audio tags through the native library and stores them over the
	 * placeholder.
	 */
	private class AudioMetadata_All implements Runnable {
		private int mtype;
		private String uri = null;
		private String fpath = null;
		private String fname = null;
		private String pathname = null;

		public AudioMetadata_All(int type, String uri, String path, String name, String pathname) {
			mtype = type;
			this.uri = uri;
			fpath = path;
			fname = name;
			this.pathname = pathname;
		}

		public void run() {
	    	File file = null;
	    	SmbFile smbFile = null;
			AudioMetadata objtag = null;
			InputStream is = null;
			String tempPath = null;
			int wait_count = TaglibLoadTimeout;
			// Polls at most 10000/100 = 100 times; if the native library is still not loaded, the
			// placeholder stays and no message is sent.
			while(wait_count>0 && !Global.jni2Loaded)
			{
				Global.do_sleep(100);
				wait_count-=100;
			}
			if(!Global.jni2Loaded)
				return;
			tempPath = GeneratePathUri(pathname, uri);
		    // A null name, meaning the extension is unsupported, ends the worker without touching
		    // the map.
		    if(tempPath!=null && tempPath.length()!=0)
		    {
				try {
					if(mtype==3)
					{
						file = new File(pathname);
						if(file.exists())
						{
							objtag = readAudioTags(pathname, debugTagLib);
						}
						// the local file is read in place and must not be deleted
						file = null;
					} else if(mtype==1)
					{
						// Asks Global.doHttpRequest to fetch uri, passing MetaRetrieveSize and
						// tempPath; whatever file then exists at tempPath is read for tags.
						Global.doHttpRequest(null, "GET", "", uri, "", null, null, "", 
								MetaRetrieveSize, 1, tempPath);
						file = new File(tempPath);
					} else if(mtype==2)
					{
						smbFile = new SmbFile(fpath, fname);
						if(!smbFile.exists() || smbFile.isDirectory())
						{
							smbFile = null;
						}
						else
						{
					    	smbFile.setReadTimeout(7000);
				    		is = new SmbFileInputStream(smbFile);
				    		byte[] buff = new byte[MetaRetrieveSize];
				    		// A single read, so the copy may hold fewer than MetaRetrieveSize
				    		// bytes; tags beyond the copied head are not seen.
				    		int readsize = is.read(buff);
				    		if(readsize>0)
				    		{
				    			// copy the head of the file into a temporary file for the tag reader
								file = new File(tempPath);
								if(!file.exists())
									file.createNewFile();
								if(file.exists())
								{
									FileOutputStream os = new FileOutputStream(file);
									os.write(buff, 0, readsize);
									os.flush();
									os.close();
								}
				    		}
				    		else
				    		{
								file = null;
				    		}
				    		is.close();
				    		is = null;
						}
					}

			    	// For type 3, file is already null here, so this second read applies only to
			    	// the temporary copies.
			    	if(file!=null && file.exists())
			    	{
						objtag = readAudioTags(tempPath, debugTagLib);
			    	} 
			    } catch (MalformedURLException e) {
			    } catch (FileNotFoundException e) {
			    } catch (IOException e) {
			    } catch (Exception e) {
			    } finally {
			    	try {
			    		// Deletes the temporary copy so that files in Global.SYSPATH do not pile
			    		// up; local files are never deleted because their file reference was
			    		// cleared.
			    		if(tempPath!=null && file!=null && file.exists())
				    	{
				    		file.delete();
				    	}		
			    		if(is!=null)
				    	{
			    			is.close();
			    			is = null;
				    	}
			    	} catch (IOException e) {
			    	}
			    }
		    }
		    else
		    	return;
		
			// Same rule as the other workers: the tags are stored only over the placeholder, and
			// any other value still triggers the refresh message.
			boolean updated = false;
			synchronized (mapLockAudio) {
				AudioMetadata oldmetadata = audioMetadatas.get(pathname.toLowerCase());
				if(oldmetadata == defaultAudioMeta)
				{
					if(objtag!=null)
					{
						audioMetadatas.put(pathname.toLowerCase(), objtag);
						updated = true;
					}
				}
				else
					updated = true;
			}
			if(updated)
			{
				if(mtype==3 && myHandlerStor!=null)
				{
					myHandlerStor.sendEmptyMessage(24578);
				} else if(mtype==1 && myHandlerUPnP!=null)
				{
					myHandlerUPnP.sendEmptyMessage(24578);
				} else if(mtype==2 && myHandlerSmb!=null)
				{
					myHandlerSmb.sendEmptyMessage(24578);
				}
			}
		}
	}
}

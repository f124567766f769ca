/*
 * Drives UPnP/DLNA media servers and renderers. It starts and stops the controller stack and a
 * local NanoHTTPD file server, browses server directories on background threads, and sends
 * playback, volume and seek commands to the chosen renderer. Renderers reported by the controller
 * library (discovertype 1) are driven through its calls. Discovertype 2 renderers get hand-built
 * SOAP requests, queued in UpnpActionList and posted through Upnp_InvokeAction by a worker thread.
 * Replies arrive in UPnPListener, which updates Global.play_State and posts numbered messages to
 * the Handler given to StartService. Static selection state, queues and session counters are
 * shared by every thread, and bumping a counter is how stale workers and pending requests are told
 * to quit.
 */
package com.evmenex.droidsender.delegate;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.util.Log;

import java.io.File;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.upnp.dmc.DLNA_ConnectionInfo;
import org.upnp.dmc.DLNA_ContentObj;
import org.upnp.dmc.DLNA_DeviceData;
import org.upnp.dmc.DLNA_MediaInfo;
import org.upnp.dmc.DLNA_MediaObject;
import org.upnp.dmc.DLNA_PositionInfo;
import org.upnp.dmc.DLNA_TransportInfo;
import org.upnp.dmc.DLNA_TransportSettings;
import org.upnp.dmc.UpnpController;
import org.upnp.dmc.UpnpControllerInterface;

/**
 * Each instance owns the controller, listener, local web server and directory history, while the
 * renderer and server selection, the queues and the handler are static and shared.
 */
public class DelegateUPnP {
	
	/**
	 * Created in StartService and cleared by the teardown thread of StopService; the playback,
	 * selection and browsing methods return early while it is null.
	 */
	public UpnpController upnpInstance = null;
    public UPnPListener upnpListener = null;
    /**
     * Serves non-DMS files to the renderer in getContentUriInfo; it exists only between
     * StartService and StopService.
     */
    private NanoHTTPD nh = null;
	private int nh_port = 56789;
	/**
	 * First port tried by Upnp_ProbeWebPort, which scans this port and the nine after it.
	 */
	private int DMR_WEBSERVER_PORT = 49153;
	/**
	 * Stack of earlier directory listings: push adds at the front and pop takes from the front, so
	 * the newest listing comes back first.
	 */
	private LinkedList<Global.DirentList> backDirList = new LinkedList<Global.DirentList>();
	public List<String> DmrIPAddrList = new ArrayList<String>();

	/**
	 * Also acts as the started flag: StartService skips initialisation when it is non-null, and
	 * StopService waits until the teardown thread sets it back to null.
	 */
	private static Handler eventHandler = null;
    private static final Object servLock = new Object();
    /**
     * Maps renderer UUID prefixes to the man value that admitted them; IsWantedRenderDevice looks
     * up the first UUID_AirPin.length() characters of a device UUID here.
     */
    private static HashMap<String, String>UUID_Render_Tables = null;
    /**
     * The selected server and renderer are read by the listing, event sender and action worker
     * threads and by the listener callbacks, not only by the caller.
     */
    public static Global.DeviceObj currentDms = null;
    public static Global.DeviceObj currentDmr = null;
    
    /**
     * Bumped by StopService and by several listener results.
     */
    public static int dmr_sessionId = 0;
    /**
     * Each Play bumps this, and a Play thread that finds a newer value quits before sending
     * anything.
     */
    public static int dmc_sessionId = 0;
    public static Context _context = null;
    
    /**
     * DeviceIsAirPin matches a renderer URN against this prefix, and its length sets the prefix
     * length IsWantedRenderDevice compares.
     */
    public static String UUID_AirPin = "898f9738-d930-4db4-a3cf";//(UUID Beginning the same)
    
    /**
     * Text events waiting for the UDP sender thread of InjectRemoteEvent, guarded by
     * InjectEventLock.
     */
    private static LinkedList<String> InjectEventList = new LinkedList<String>();
    private static final Object InjectEventLock = new Object();
    /**
     * Zero means no sender thread runs; a sender keeps looping only while this still equals the
     * value it read when it started.
     */
    private static int InjectEvent_sessionId = 0;
    /**
     * SOAP requests for a discovertype 2 renderer, guarded by upnpActionLock and drained in order
     * by the worker that SetCurrentDMR starts.
     */
    private static LinkedList<UpnpActionPacket> UpnpActionList = new LinkedList<UpnpActionPacket>();
    private static final Object upnpActionLock = new Object();
    /**
     * The action worker loops only while this equals the value it captured, so incrementing it
     * ends the worker.
     */
    private static int UpnpAction_sessionId = 0;
    
    /**
     * Number of Seek calls whose result has not yet arrived; OnSeekResult decrements it and
     * OnPlayResult resets it to zero.
     */
    public static int user_DuringSeek = 0;

    
    /**
     * Read by the static block, DeviceIsAirPin and OnUpdateRenderDevice to decide which renderers
     * are accepted.
     */
    public static String man = "";
	static {
		// Runs once at class initialisation, so only the value man holds then counts; with an
		// empty man the table stays null. A non-empty man that matches none of the branches gives
		// an empty table, and IsWantedRenderDevice accepts every device for both null and empty
		// tables.
		if (UUID_Render_Tables == null) {
			if (man != null && man.length() > 0) {
				UUID_Render_Tables = new HashMap<String, String>();
				if (man.compareToIgnoreCase("InnSpire") == 0) {
					UUID_Render_Tables.put("3184cd14-6b24-db6a-2ed5", man);
				} else if (man.compareToIgnoreCase("UNISMAISON") == 0) {
					UUID_Render_Tables.put("040d92b0-2e03-d82e-161e", man);
				} else if (man.compareToIgnoreCase("XuLian") == 0) {
					UUID_Render_Tables.put("2facb39f-36c3-dcba-c155", man);
				} else if (man.compareToIgnoreCase("HELLOCAM") == 0) {
					UUID_Render_Tables.put("458ed16f-4380-3553-67b5", man);
				} else if (man.compareToIgnoreCase("BenQ_SuZhou") == 0) {
					UUID_Render_Tables.put("039fc062-85ee-3ae9-523c", man);
				} else if (man.compareToIgnoreCase("XGIMI") == 0) {
					UUID_Render_Tables.put("e59fe16a-18c4-9664-6ac6", man);
				} else if (man.compareToIgnoreCase("ZTE_OFFICE") == 0) {
					UUID_Render_Tables.put(UUID_AirPin, man);
				} else if (man.compareToIgnoreCase("FlySky") == 0) {
					UUID_Render_Tables.put("6ea36253-827f-2c4860f2e", man);
				}
				
			}
		}
	}
	
	/**
	 * Tries a TCP connect with a 7000 ms timeout on each port from DMR_WEBSERVER_PORT to
	 * DMR_WEBSERVER_PORT + 9 and returns the first that accepts, or DMR_WEBSERVER_PORT when none
	 * does. It can block for up to ten timeouts, so it runs only on worker threads.
	 */
	public int Upnp_ProbeWebPort(String dmr_RemoteHost)
	{
		int i = 0;
		int rv = 0;
		for (i = DMR_WEBSERVER_PORT; i < DMR_WEBSERVER_PORT + 10; i++)
		{
			if (rv != 0) {
				break;
			}
			try {
				Socket skt = new Socket();
				skt.connect(new InetSocketAddress(dmr_RemoteHost, i), 7000);
				skt.close();
				rv = 1;
			} catch (Exception e) {}
		}
		// The loop increments i once more before the break check, hence i - 1. If port 49153
		// answers, i becomes 49154, the loop breaks and 49153 is returned; if only 49162 answers,
		// i reaches 49163, the loop ends and 49162 is returned.
		return (rv != 0) ? (i - 1) : DMR_WEBSERVER_PORT;
	}
	
	private long Upnp_InvokeAction(Global.DeviceObj dmr, String serverUrl, String serviceAction, 
										String soapBody, int soapBodySize)
	{
		String tmpstring = "";
		String[] headername  = new String[2];
        String[] headervalue = new String[2];
		long ret = 0;
		int string_begin = 0;
		String responseBuffer = "";
		int upnpError = 0;
		
		// The reply is written to this temporary file; deleting it before the request keeps a
		// previous reply from being read, and deleting it after cleans up.
		String rvFileName = Global.SYSPATH + "/.UpnpAction.xml";
		tmpstring = "http://" + dmr.localip + ":" + dmr.webServPort + serverUrl;
		
		headername [0] = "SOAPAction";
		headervalue[0] = "\"urn:schemas-upnp-org:service:" + serviceAction + "\"";
		headername [1] = "Content-Type";
		headervalue[1] = "text/xml; charset=\"utf-8\"";


		Global.DeleteFile(rvFileName);
		ret = Global.doHttpRequest(null, "POST", null, 
				tmpstring, "UPnP/1.0 DLNADOC/1.50 Platinum/1.0.4.11", 
				headername, headervalue, soapBody, 0L, 1, rvFileName);
		
		responseBuffer = Global.ReadFileString(rvFileName, "UTF-8");
		
		Global.DeleteFile(rvFileName);
		
		upnpError     = 0;
		// An empty or unreadable reply triggers no callback at all, so the listener only hears
		// about actions that got a body back.
		if (responseBuffer != null && responseBuffer.length() > 0) {
			// SOAP faults carry no "<action>Response" element, then the whole body is parsed
			string_begin = responseBuffer.indexOf(serviceAction.substring(serviceAction.lastIndexOf('#') + 1) + "Response"); 
			if (string_begin >= 0) {
				tmpstring = responseBuffer.substring(string_begin);
			} else {
				tmpstring = responseBuffer;
			}
			if (tmpstring.indexOf("<UPnPError") >= 0) {
				// The error code is read from the whole reply and stays 0 when no UPnPError
				// element is present, so listeners treat 0 as success.
				upnpError = Global.GET_INT_VALUE(responseBuffer, "<errorCode>");
			}
			
			// The lower-cased action name picks the callback; an action with no branch here gets
			// no callback.
			if (serviceAction.substring(serviceAction.lastIndexOf('#') + 1).toLowerCase().equals("setavtransporturi")) {
				upnpListener.OnSetAVTransportURIResult(upnpError, (DLNA_DeviceData)dmr.instance);
			} else if (serviceAction.substring(serviceAction.lastIndexOf('#') + 1).toLowerCase().equals("play")) {
				upnpListener.OnPlayResult(upnpError, (DLNA_DeviceData)dmr.instance);
			} else if (serviceAction.substring(serviceAction.lastIndexOf('#') + 1).toLowerCase().equals("pause")) {
				upnpListener.OnPauseResult(upnpError, (DLNA_DeviceData)dmr.instance);
			} else if (serviceAction.substring(serviceAction.lastIndexOf('#') + 1).toLowerCase().equals("stop")) {
				upnpListener.OnStopResult(upnpError, (DLNA_DeviceData)dmr.instance);
			} else if (serviceAction.substring(serviceAction.lastIndexOf('#') + 1).toLowerCase().equals("seek")) {
				upnpListener.OnSeekResult(upnpError, (DLNA_DeviceData)dmr.instance);
			} else if (serviceAction.substring(serviceAction.lastIndexOf('#') + 1).toLowerCase().equals("getpositioninfo")) {
				int iTrack = Global.GET_INT_VALUE(tmpstring, "<Track>");
				String trackDuration = Global.GET_STRING_VALUE(tmpstring, "<TrackDuration>", "</TrackDuration>");
				// A missing or empty time element gives 0 rather than a parse of an empty string;
				// the same holds for RelTime and AbsTime.
				long track_duration = (trackDuration != null && trackDuration.length() > 0) ? Global.GetTimeLong(trackDuration) : 0;
				String trackMetaData = Global.GET_STRING_VALUE(tmpstring, "<TrackMetaData>", "</TrackMetaData>");
				String trackUri = Global.GET_STRING_VALUE(tmpstring, "<TrackURI>", "</TrackURI>");
				String relTime = Global.GET_STRING_VALUE(tmpstring, "<RelTime>", "</RelTime>");
				long rel_time = (relTime != null && relTime.length() > 0) ? Global.GetTimeLong(relTime) : 0;
				String absTime = Global.GET_STRING_VALUE(tmpstring, "<AbsTime>", "</AbsTime>");
				long abs_time = (absTime != null && absTime.length() > 0) ? Global.GetTimeLong(absTime) : 0;
				int rel_count = Global.GET_INT_VALUE(tmpstring, "<RelCount>");
				int abs_count = Global.GET_INT_VALUE(tmpstring, "<AbsCount>");
				
				DLNA_PositionInfo pos_info = new DLNA_PositionInfo(iTrack, track_duration, trackMetaData, 
						trackUri, rel_time, abs_time, rel_count, abs_count);
				upnpListener.OnGetPositionInfoResult(upnpError, (DLNA_DeviceData)dmr.instance, pos_info);
			} else if (serviceAction.substring(serviceAction.lastIndexOf('#') + 1).toLowerCase().equals("gettransportinfo")) {
				String cur_transport_state = Global.GET_STRING_VALUE(tmpstring, "<CurrentTransportState>", "</CurrentTransportState>");
				String cur_transport_status = Global.GET_STRING_VALUE(tmpstring, "<CurrentTransportStatus>", "</CurrentTransportStatus>");
				String cur_speed = Global.GET_STRING_VALUE(tmpstring, "<CurrentSpeed>", "</CurrentSpeed>");
				
				DLNA_TransportInfo transport_info = new DLNA_TransportInfo(cur_transport_state, cur_transport_status, cur_speed);
				upnpListener.OnGetTransportInfoResult(upnpError, (DLNA_DeviceData)dmr.instance, transport_info);
			} else if (serviceAction.substring(serviceAction.lastIndexOf('#') + 1).toLowerCase().equals("getvolume")) {
				int curVolume = Global.GET_INT_VALUE(tmpstring, "<CurrentVolume>");
				
				// The channel is reported as "Master" because GetVolume always asks for that
				// channel.
				upnpListener.OnGetVolumeResult(upnpError, (DLNA_DeviceData)dmr.instance, "Master", curVolume);
			} else if (serviceAction.substring(serviceAction.lastIndexOf('#') + 1).toLowerCase().equals("setvolume")) {
				
				upnpListener.OnSetVolumeResult(upnpError, (DLNA_DeviceData)dmr.instance);
			}
		}
		
		// The return value of doHttpRequest is passed back unchanged; the action worker ignores
		// it.
		return ret;
	}
	
	/**
	 * Accepts the device when the table is null or empty, or when the UUID is null or shorter than
	 * the prefix length. Otherwise it accepts only UUIDs whose first UUID_AirPin.length()
	 * characters are a table key.
	 */
	private static boolean IsWantedRenderDevice(String device_uuid)
	{
		boolean retValue = true;
		String temp = "";
		
		if (UUID_Render_Tables != null && UUID_Render_Tables.size() != 0) {
			if (device_uuid != null && device_uuid.length() >= UUID_AirPin.length()) {
				temp = device_uuid.substring(0, UUID_AirPin.length());
				if (UUID_Render_Tables.get(temp) == null) {
					retValue = false;
				} 
			}
		}
		
		return retValue;
	}
	
	/**
	 * True when the URN starts with UUID_AirPin, or when man is set and IsWantedRenderDevice
	 * accepts the URN. A null device or URN gives false, and any exception, such as an instance
	 * that is not DLNA_DeviceData, is caught and also gives false.
	 */
	public static boolean DeviceIsAirPin(Global.DeviceObj dmr)
	{
		boolean retValue = false;
		try {
			if (dmr != null && ((DLNA_DeviceData)dmr.instance).URN != null) {
				if ((((DLNA_DeviceData)dmr.instance).URN).startsWith(UUID_AirPin)) {
					retValue = true;
				} else if (man.length() > 0 && IsWantedRenderDevice(
						((DLNA_DeviceData)dmr.instance).URN)) {
					retValue = true;
				}
			}
		} catch (Exception e) {
		}
		return retValue;
	}

	
	/**
	 * Stores the list from Global.copyDirentObj, the total and a fresh copy of cwd at the front of
	 * the history, so UpperDirectory can redisplay the listing without asking the server again.
	 */
	public void push(List<Global.DirentObj>  contentList, Integer total, String cwd)
	{
		Global.DirentList direntList = new Global().new DirentList(
				Global.copyDirentObj(contentList), total, new String(cwd), null);
		backDirList.addFirst(direntList);
	}
	
	/**
	 * An empty history makes removeFirst throw NoSuchElementException, which is turned into a null
	 * return.
	 */
	public Global.DirentList pop()
	{
		Global.DirentList retDirentList = null;
		try {
			retDirentList = backDirList.removeFirst();
		} catch (Exception e) {
			retDirentList = null;
		}

		return retDirentList;
	}
	
	/**
	 * Initialises the controller stack, the listener and the local web server once, under servLock
	 * so it cannot overlap StopService. Later calls while started only replace the handler and
	 * context.
	 */
	public void StartService(Context ctx, Handler _eventHandler)
	{
		synchronized(servLock) {
			
			if (eventHandler != null) {
				eventHandler = _eventHandler;
				_context = ctx;
				Log.i(Global.LOGTAG, "UPnP already Initialized\n");
				return;
			}
			
			
			eventHandler = _eventHandler;
		    _context = ctx;
	        try {
	        	// Progress is reported as 24581 before initialisation, 24582 after the stack is up
	        	// and 24583 when no controller exists at the end.
	        	if (eventHandler != null) {
	        		eventHandler.sendEmptyMessage(24581);
	        	}
	        	Log.i(Global.LOGTAG, "UPnP Init...\n");
	        	try {
		        	if(upnpInstance == null) {
		        		upnpInstance = new UpnpController();
		        	}
		        	if(upnpListener == null) {
		        		upnpListener = new UPnPListener();
		        	}
		        	if (upnpInstance != null) {
		        		// Discovery and action results from the stack arrive on upnpListener from
		        		// here on.
		        		upnpInstance.initUpnpProtocolControllerStack(_context, upnpListener, "AirPinSender", "", false);
		        		if (eventHandler != null) {
		        			eventHandler.sendEmptyMessage(24582);
		        		}
		        	}
	        	} catch (Exception e) {e.printStackTrace();}

	        	try {
	        		// Exceptions are printed and initialisation continues, so the controller can
	        		// be running even if the web server could not be created.
	        		nh = new NanoHTTPD(nh_port);
	        	} catch (Exception ioe) {ioe.printStackTrace();}

				// Reached even when the inner blocks caught an Exception; only an
				// UnsatisfiedLinkError, which is not an Exception, skips it.
				Global.jniLoaded = true;
				Log.i(Global.LOGTAG, "UPnP Init done\n");
	        } catch (UnsatisfiedLinkError ule) {ule.printStackTrace(); } 
	        catch (Exception e) { e.printStackTrace(); }
	        
	        if (upnpInstance == null) {
				if (eventHandler != null) {
					eventHandler.sendEmptyMessage(24583);
				}
			}
		}
	}

    /**
     * Clears the selection and ends all background loops, then tears the stack down on a new
     * thread while the caller waits. Holding servLock for the whole wait makes a concurrent
     * StartService wait until teardown has finished.
     */
    public void StopService()
	{
    	synchronized(servLock) {
			currentDms        = null;
			currentDmr        = null;
			// Zeroing the inject session ends the UDP sender, bumping UpnpAction_sessionId ends
			// the action worker, and bumping dmc_sessionId makes a pending Play thread quit.
			InjectEvent_sessionId = 0;
			UpnpAction_sessionId++;
			dmr_sessionId++;
			dmc_sessionId++;
			new Thread() {
				public void run() {
		    		
		    		Log.i(Global.LOGTAG, "UPnP Destroy...\n");
		    		
		    		if (nh != null) {
		    			nh.stop();
		    			nh = null;
		    		}
			        
			    	if (upnpInstance != null) {
			    		upnpInstance.deinitUpnpProtocolControllerStack();
			    		upnpInstance = null;
			    	}
			        eventHandler = null;
			    	Log.i(Global.LOGTAG, "UPnP Destroy done\n");
		    	}}.start();
	        	
		    // Polls every 100 ms until the teardown thread clears eventHandler; if the handler was
		    // already null the method returns without waiting.
		    while(eventHandler != null) {
	    		Global.do_sleep(100);
	    	}
		}
    }
    
    /**
     * Works out the URI, size and MIME type the renderer should fetch for an entry. SMB (type 2)
     * and local (type 3) files, and compressed DMS images, are served through nh; DMS items (type
     * 1) and the mirror stream (type 4) keep their own URI. Returns null for a null entry, an
     * unknown type or an empty URI.
     */
    public Global.PlaybackObj getContentUriInfo (Global.DirentObj dirent, boolean isLocalFile)
    {
    	if (dirent == null) {
			return null;
		}
    	String dmrIp = "";
    	Global.PlaybackObj retPlayback = null;
    	String res_uri = null;
		if (currentDmr != null) {
			dmrIp = currentDmr.localip;
		}
		long resSize = dirent.filesize;
		String res_fmt = "";
		File f = null;

		// Type 1 needs a DMS content object, so a type 1 entry without one falls to the null
		// return as well.
		if (dirent.type == 2) {
			res_uri = DelegateSmb.currentHost.cwd + dirent.filename;
		} else if (dirent.type == 1 && dirent.instance != null) {
			res_uri = GetContentUriOfDMS(dirent.instance);
		} else if (dirent.type == 3) {
			res_uri = dirent.pathname;
		} else if (dirent.type == 4) {
			res_uri = Global.mirrorServerUri;
		} else {
			return null;
		}

		if (res_uri != null && res_uri.length() >= 1) {
			// The MIME type follows fmt: 2 video, 4 audio, 8 image, 16 text, with the type 4
			// mirror stream marked as FLV; other fmt values leave it empty.
			if (dirent.fmt == 2) {
				res_fmt = "video/mp4";
				if (dirent.type == 4) {
					res_fmt = "video/flv";
				}
			} else if (dirent.fmt == 4) {
				res_fmt = "audio/mpeg";
			} else if (dirent.fmt == 8) {
				res_fmt = "image/jpeg";
			} else if (dirent.fmt == 16) {
				res_fmt = "text/richtext";
			}

			String urlmime = null;
			
			// For remote files the extension decides first: ".../Song.MP3" looks up "mp3" in
			// NanoHTTPD.theMimeTypes and falls back to the fmt-based type when that gives null.
			// Local files always use the fmt-based type.
			if (!isLocalFile) {
				int last_dot = res_uri.lastIndexOf('.');
				if (last_dot >= 0) {
					String suffix = res_uri.substring(last_dot+1);
			    	suffix = suffix.toLowerCase();
			    	urlmime = NanoHTTPD.theMimeTypes.get(suffix);
			    }
			    
				if (urlmime == null) {
					urlmime = res_fmt;
				}
			} else {
				urlmime = res_fmt;
			}
			

			boolean compressedFile = false;
			// Images are first passed through Global.PrecompressImage with a 1920x1080 limit; when
			// the result is the compressed copy under Global.SYSPATH, its file length replaces the
			// original size.
			if (dirent.fmt == 8 && !isLocalFile) {
				res_uri = Global.PrecompressImage(dirent, res_uri, 1920, 1080, Global.imageRotation);
				if (res_uri.contains(Global.ImageCompressFile) && res_uri.contains(Global.SYSPATH)) {
					compressedFile = true;
					try {
						f = new File(res_uri);
						
						resSize = f.length();
					} catch (Exception e) {}
				}
			}

			if (isLocalFile && dirent.type == 3) {
				res_uri = "file://" + res_uri;
			} else if ((dirent.type != 1 && dirent.type != 4) || (dirent.type == 1 && compressedFile)) {
				// serve the file through the local web server
				int last_slash = res_uri.lastIndexOf('/');
				if (last_slash > 0 && last_slash < res_uri.length()) {
					String res_fileName = res_uri.substring(last_slash + 1);

					nh.setUri(res_uri);
					res_fileName = NanoHTTPD.encodeUri(res_fileName);
					res_uri = "http://" + Global.getLocalIpAddr(dmrIp) + ":" + nh.getPort() + "/" + res_fileName;
				}
			}

			retPlayback = new Global().new PlaybackObj(res_uri, resSize, urlmime);
		}
		
		return retPlayback;
    }
    
    /**
     * Queues a text event for the renderer's RcServ UDP port and returns its length, 0 when arg1
     * is neither 1 nor 2, or -1 with no renderer selected. The first call after a reset starts the
     * sender thread.
     */
    public static int InjectRemoteEvent(final int arg1, final int arg2, final int arg3, final int arg4, final int arg5, final int arg6)
    {
    	int ret = 0;

		if (currentDmr == null) {
			return -1;
		}
    	
    	// Zero means no sender is running; setting it to 1 before starting keeps later calls from
    	// starting another until SetCurrentDMR or StopService zeroes it.
    	if (InjectEvent_sessionId == 0) {
			InjectEvent_sessionId++;
			new Thread() {
				public void run() {
					// The sender runs until the session value changes from the one it read here.
					int sessionId = InjectEvent_sessionId;
		    		while (sessionId == InjectEvent_sessionId) {
		    			String event = null;
		    			synchronized(InjectEventLock) {
		    				if (InjectEventList.size() > 0) {
		    		    		event = InjectEventList.removeFirst();
		    		    	}
		    			}
		    			if (currentDmr != null && event != null && event.length() > 0) {
			    			// The socket is closed even when the send fails.
			    			try (DatagramSocket clientSocket = new DatagramSocket(0)) {
			    		        InetAddress IPAddress = InetAddress.getByName(currentDmr.localip);
			    		        
			    		        byte[] sendData = event.getBytes();
			    		        // RcServ is the port read from rcserv.txt by
			    		        // queryServ4CurrentDevice, and each event goes out as one datagram
			    		        // from a fresh socket.
			    		        DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, IPAddress, currentDmr.RcServ);
			    		        clientSocket.send(sendPacket);
			    			} catch (Exception e) {}
		    			}
		    			// The 10 ms sleep keeps the loop from spinning while the queue is empty.
		    			Global.do_sleep(10);
		    		}
		    	}}.start();
			
		}
		
		String strToSend = "";
		// arg1 1 sends the five values arg2..arg6 as a mouse event, arg1 2 sends arg2 and arg3 as
		// a key event. For arg1 2, arg2 3 and arg3 1 the text is "PUT /keyEvent=3,1\r\n", 19
		// characters, which is also the return value.
		if (arg1 == 1) {
			strToSend = String.format("PUT /miceEvent=%d,%d,%d,%d,%d\r\n", arg2, arg3, arg4, arg5, arg6);
		} else if (arg1 == 2) {
			strToSend = String.format("PUT /keyEvent=%d,%d\r\n", arg2, arg3);
		}

    	if (strToSend != null && strToSend.length() > 0) {
    		synchronized(InjectEventLock) {
    			InjectEventList.addLast(strToSend);
    		}
	        ret  = strToSend.length();
    	}
    	
    	return ret;
    }
    
    /**
     * Rebuilds the renderer list on the caller's thread, so the caller receives message 4098 and
     * also waits the 500 ms pause in OnUpdateRenderDevice.
     */
    public void ForceUpdateRenderDevice()
    {
    	if (upnpListener == null) {
    		return;
    	}

    	upnpListener.OnUpdateRenderDevice();
    }

	/**
	 * Starts playback of an entry on the current renderer by building its URI and DIDL-Lite
	 * metadata on a background thread and sending SetAVTransportURI. Play itself is not sent here;
	 * the result arrives in OnSetAVTransportURIResult.
	 */
	public void Play(Global.DirentObj dirent, String passwd)
    {
    	if (dirent == null) {
    		return;
    	}
    	
    	if (upnpInstance == null) {
    		return;
    	}
    	
    	if (currentDmr == null) {
    		return;
    	}
    	
        // play_State 1 marks a request in flight; GetTransportInfo results are ignored while it
        // holds.
        dmc_sessionId++;
        Global.play_State = 1;
        final int sessionId = dmc_sessionId;
        // The entry is copied before the thread starts, so later changes by the caller do not
        // affect what is sent.
        final Global.DirentObj contentCopy = dirent.clone2();
        new Thread() {
			public void run() {
				Global.PlaybackObj playback = null;
	
				Global.DirentObj content = contentCopy.clone2();
				
		    	// A second Play before this thread runs bumps dmc_sessionId, and this thread then
		    	// quits so only the newest request reaches the renderer.
		    	if (sessionId != dmc_sessionId) {
		    		return;
		    	}

				playback = getContentUriInfo(content, false);
				if (playback == null) {
					return;
				}

				String res_uri = playback.res_uri;
				long res_size  = playback.res_size;
				String res_meta = playback.res_meta;
				String didl = "";
				boolean needPassword = (passwd != null && passwd.length() > 0);

				// The UPnP class follows fmt. Mirroring (type 4) gets a fixed title and
				// Integer.MAX_VALUE as size, because a stream has no file length. Any other fmt
				// leaves the metadata empty.
				if (content.fmt == 2) {
					if (content.type == 4) {
						didl = GetDidlFmtString(content, "AirPinMirroring", "object.item.videoItem.movie", res_meta, res_uri, Integer.MAX_VALUE, needPassword, passwd);
					} else {
						didl = GetDidlFmtString(content, content.filename, "object.item.videoItem.movie", res_meta, res_uri, res_size, needPassword, passwd);
					}
				} else if (content.fmt == 4) {
					didl = GetDidlFmtString(content, content.filename, "object.item.audioItem.music", res_meta, res_uri, res_size, needPassword, passwd);
				} else if (content.fmt == 8) {
					didl = GetDidlFmtString(content, content.filename, "object.item.imageItem.photo", res_meta, res_uri, res_size, needPassword, passwd);
				} else if (content.fmt == 16) {
					didl = GetDidlFmtString(content, content.filename, "object.item.textItem.text", res_meta, res_uri, res_size, needPassword, passwd);
				}
				
				Log.i(Global.LOGTAG, "SetURI: " + res_uri + "\n");
				
				// The DIDL-Lite document is embedded as text inside CurrentURIMetaData, so its
				// angle brackets are escaped. This is done once, after the whole document is
				// built. Its template has no '&', so each one comes from a name, tag or URI and is
				// escaped twice: once for the document, once for embedding it.
				didl = didl.replace("&", "&amp;amp;");
				didl = didl.replace("<", "&lt;");
				didl = didl.replace(">", "&gt;");
				
				// Type 1 renderers go through the controller library. Type 2 renderers get a
				// hand-built SOAP request, queued for the worker thread that SetCurrentDMR starts.
				// The renderer is read once: it may have been deselected or the service stopped.
				Global.DeviceObj dmr = currentDmr;
				if (dmr == null) {
					return;
				}
				if (dmr.discovertype == 1) {
					upnpInstance.SetCustomURI(res_uri, didl);
				} else if (dmr.discovertype == 2) {
					String SetAVTransportURI_Content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
						"<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
						"xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
						"<s:Body>" +
						"<u:SetAVTransportURI xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">" +
						"<InstanceID>0</InstanceID>" +
						"<CurrentURI>" + res_uri.replace("&", "&amp;") + "</CurrentURI>" +
						"<CurrentURIMetaData>" + didl + "</CurrentURIMetaData>" +
						"</u:SetAVTransportURI>" +
						"</s:Body>" +
						"</s:Envelope>";
					synchronized (upnpActionLock) {
						UpnpActionPacket upnp = new UpnpActionPacket(dmr, "/upnp/control/rendertransport1", 
													"AVTransport:1#SetAVTransportURI", SetAVTransportURI_Content, SetAVTransportURI_Content.length());
						UpnpActionList.addLast(upnp);
					}
				}

				
				Global.do_sleep(30);
			}}.start();
        
        // Gives the worker thread a short head start before returning to the caller.
        Global.do_sleep(100);
    }
	
	/**
	 * Sends Play at speed 1 through the library or the action queue; unlike Play it starts
	 * playback of whatever URI the renderer already holds.
	 */
	public void DoUpnpPlay()
	{
		if (upnpInstance == null) {
    		return;
    	}
    	if (currentDmr == null) {
    		return;
    	}
    	if (currentDmr.discovertype == 1) {
			upnpInstance.Play();
		} else if (currentDmr.discovertype == 2) {
			String Play_Content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
				"<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
				"xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
				"<s:Body>" +
				"<u:Play xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">" +
				"<InstanceID>0</InstanceID>" +
				"<Speed>1</Speed>" +
				"</u:Play>" +
				"</s:Body>" +
				"</s:Envelope>";
			synchronized (upnpActionLock) {
				UpnpActionPacket upnp = new UpnpActionPacket(currentDmr, "/upnp/control/rendertransport1", 
											"AVTransport:1#Play", Play_Content, Play_Content.length());
				UpnpActionList.addLast(upnp);
			}
		}
		
		Global.do_sleep(30);
	}
	
	public void Resume()
	{
		if (upnpInstance == null) {
    		return;
    	}
    	if (currentDmr == null) {
    		return;
    	}
    	
    	// Only play_State 3, which OnGetTransportInfoResult sets for PAUSED_PLAYBACK, resumes; in
    	// any other state only the 30 ms pause happens.
    	if (Global.play_State == 3) {
    		DoUpnpPlay();
    	}

		Global.do_sleep(30);
	}
	
	public void Pause()
	{
    	if (upnpInstance == null) {
    		return;
    	}
    	if (currentDmr == null) {
    		return;
    	}
    	// Pause is sent only while play_State is 2, the state set for PLAYING.
    	if (Global.play_State != 2) {
    		return;
    	}
    	
		if (currentDmr.discovertype == 1) {
			upnpInstance.Pause();
		} else if (currentDmr.discovertype == 2) {
			String Pause_Content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
				"<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
				"xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
				"<s:Body>" +
				"<u:Pause xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">" +
				"<InstanceID>0</InstanceID>" +
				"</u:Pause>" +
				"</s:Body>" +
				"</s:Envelope>";
			synchronized (upnpActionLock) {
				UpnpActionPacket upnp = new UpnpActionPacket(currentDmr, "/upnp/control/rendertransport1", 
											"AVTransport:1#Pause", Pause_Content, Pause_Content.length());
				UpnpActionList.addLast(upnp);
			}
		}
		
		Global.do_sleep(30);
	}
	
	public void GetVolume()
	{

		if (upnpInstance == null) {
    		return;
    	}
    	if (currentDmr == null) {
    		return;
    	}
    	// Skipped while play_State is 0, which means stopped or failed; the result comes back as
    	// message 4100 from OnGetVolumeResult.
    	if (Global.play_State == 0) {
    		return;
    	}
    	
		if (currentDmr.discovertype == 1) {
			upnpInstance.GetVolume();
		} else if (currentDmr.discovertype == 2) {
			String GetVolume_Content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
				"<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
				"xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
				"<s:Body>" +
				"<u:GetVolume xmlns:u=\"urn:schemas-upnp-org:service:RenderingControl:1\">" +
				"<InstanceID>0</InstanceID>" +
				"<Channel>Master</Channel>" +
				"</u:GetVolume>" +
				"</s:Body>" +
				"</s:Envelope>";
			synchronized (upnpActionLock) {
				UpnpActionPacket upnp = new UpnpActionPacket(currentDmr, "/upnp/control/rendercontrol1", 
											"RenderingControl:1#GetVolume", GetVolume_Content, GetVolume_Content.length());
				UpnpActionList.addLast(upnp);
			}
		}
		
		Global.do_sleep(30);
	}
	
	public void SetVolume(int i_newVolume)
	{
		if (upnpInstance == null) {
    		return;
    	}
    	if (currentDmr == null) {
    		return;
    	}
    	// The same rule as GetVolume applies; the value goes into DesiredVolume unchanged, and
    	// OnSetVolumeResult does nothing with the reply.
    	if (Global.play_State == 0) {
    		return;
    	}
    	
		if (currentDmr.discovertype == 1) {
			upnpInstance.SetVolume(i_newVolume);
		} else if (currentDmr.discovertype == 2) {
			String SetVolume_Content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
				"<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
				"xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
				"<s:Body>" +
				"<u:SetVolume xmlns:u=\"urn:schemas-upnp-org:service:RenderingControl:1\">" +
				"<InstanceID>0</InstanceID>" +
				"<Channel>Master</Channel>" +
				"<DesiredVolume>" + i_newVolume + "</DesiredVolume>" +
				"</u:SetVolume>" +
				"</s:Body>" +
				"</s:Envelope>";
			synchronized (upnpActionLock) {
				UpnpActionPacket upnp = new UpnpActionPacket(currentDmr, "/upnp/control/rendercontrol1", 
											"RenderingControl:1#SetVolume", SetVolume_Content, SetVolume_Content.length());
				UpnpActionList.addLast(upnp);
			}
		}
		
		Global.do_sleep(30);
	}
	
	public void GetPositionInfo()
	{
		if (upnpInstance == null) {
    		return;
    	}
    	if (currentDmr == null) {
    		return;
    	}
    	// Position is asked only while playing (state 2); OnGetPositionInfoResult turns the reply
    	// into message 28676.
    	if (Global.play_State != 2) {
    		return;
    	}
    	
		if (currentDmr.discovertype == 1) {
			upnpInstance.GetPositionInfo();
		} else if (currentDmr.discovertype == 2) {
			String GetPositionInfo_Content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
				"<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
				"xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
				"<s:Body>" +
				"<u:GetPositionInfo xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">" +
				"<InstanceID>0</InstanceID>" +
				"</u:GetPositionInfo>" +
				"</s:Body>" +
				"</s:Envelope>";
			synchronized (upnpActionLock) {
				UpnpActionPacket upnp = new UpnpActionPacket(currentDmr, "/upnp/control/rendertransport1", 
											"AVTransport:1#GetPositionInfo", GetPositionInfo_Content, GetPositionInfo_Content.length());
				UpnpActionList.addLast(upnp);
			}
		}
		
		Global.do_sleep(30);
	}
	
	public void GetTransportInfo()
	{
		if (upnpInstance == null) {
    		return;
    	}
    	if (currentDmr == null) {
    		return;
    	}
    	
		// Sent in every play state, because its reply is how OnGetTransportInfoResult moves
		// play_State between 2, 3 and 0.
		if (currentDmr.discovertype == 1) {
			upnpInstance.GetTransportInfo();
		} else if (currentDmr.discovertype == 2) {
			String GetTransportInfo_Content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
				"<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
				"xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
				"<s:Body>" +
				"<u:GetTransportInfo xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">" +
				"<InstanceID>0</InstanceID>" +
				"</u:GetTransportInfo>" +
				"</s:Body>" +
				"</s:Envelope>";
			synchronized (upnpActionLock) {
				UpnpActionPacket upnp = new UpnpActionPacket(currentDmr, "/upnp/control/rendertransport1", 
											"AVTransport:1#GetTransportInfo", GetTransportInfo_Content, GetTransportInfo_Content.length());
				UpnpActionList.addLast(upnp);
			}
		}
		
		Global.do_sleep(30);
	}

	public void Seek(int secs)
	{
		if (upnpInstance == null) {
    		return;
    	}
    	if (currentDmr == null) {
    		return;
    	}
    	if (Global.play_State == 0) {
    		return;
    	}
    	
    	// Counted before sending so the count covers the time until OnSeekResult arrives.
    	user_DuringSeek++;
		// The target is sent as a relative time (REL_TIME) in whatever form Global.GetTimeString
		// produces.
		String newposition = Global.GetTimeString(secs);
		if (currentDmr.discovertype == 1) {
			upnpInstance.Seek(newposition);
		} else if (currentDmr.discovertype == 2) {
			String SeekTime_Content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
				"<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
				"xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
				"<s:Body>" +
				"<u:Seek xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">" +
				"<InstanceID>0</InstanceID>" +
				"<Unit>REL_TIME</Unit>" +
				"<Target>" + newposition + "</Target>" +
				"</u:Seek>" +
				"</s:Body>" +
				"</s:Envelope>";
			synchronized (upnpActionLock) {
				UpnpActionPacket upnp = new UpnpActionPacket(currentDmr, "/upnp/control/rendertransport1", 
											"AVTransport:1#Seek", SeekTime_Content, SeekTime_Content.length());
				UpnpActionList.addLast(upnp);
			}
		}
		
		Global.do_sleep(30);
	}

	/**
	 * Stop has no play-state check; nothing in this class handles its reply.
	 */
	public void Stop()
	{
		if (upnpInstance == null) {
    		return;
    	}
    	if (currentDmr == null) {
    		return;
    	}
    	
		if (currentDmr.discovertype == 1) {
			upnpInstance.Stop();
		} else if (currentDmr.discovertype == 2) {
			String Stop_Content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
				"<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
				"xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
				"<s:Body>" +
				"<u:Stop xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">" +
				"<InstanceID>0</InstanceID>" +
				"</u:Stop>" +
				"</s:Body>" +
				"</s:Envelope>";
			synchronized (upnpActionLock) {
				UpnpActionPacket upnp = new UpnpActionPacket(currentDmr, "/upnp/control/rendertransport1", 
											"AVTransport:1#Stop", Stop_Content, Stop_Content.length());
				UpnpActionList.addLast(upnp);
			}
		}
		
		Global.do_sleep(30);
	}
	
    /**
     * Selects the renderer, resets the event and action queues, and for a newly chosen type 2
     * renderer prepares control. For discovertype 1 it hands the device to the library; for
     * discovertype 2 it finds the web port and starts the action worker. Both kinds then report
     * the volume range as message 4101. A null argument just clears the selection and queues.
     */
    public void SetCurrentDMR(Global.DeviceObj dmr)
    {
		if (upnpInstance == null) {
    		return;
    	}
		
		boolean dmr_changed = true;
		// The same renderer means same discovertype, IP and hostname; the service values fetched
		// by queryServ4CurrentDevice are carried over from the old object so they need not be
		// queried again.
		if (dmr != null && currentDmr != null && dmr.discovertype == currentDmr.discovertype 
				&& dmr.localip.equals(currentDmr.localip)
				&& dmr.hostname.equals(currentDmr.hostname)) {
			dmr_changed = false;
			dmr.RcMirror = currentDmr.RcMirror;
			dmr.RcServ = currentDmr.RcServ;
			dmr.BtServ = currentDmr.BtServ;
		}

    	currentDmr = dmr;
		// 28679 is the message queryServ4CurrentDevice sends with BtServ; here it goes out with an
		// empty string for the new selection.
		if (eventHandler != null) {
			eventHandler.sendEmptyMessage(28678);
			Message msg = Message.obtain(); 
			msg.what = 28679;
			msg.obj = "";
			eventHandler.sendMessage(msg);
		}
		// Zeroing the inject session ends the old UDP sender, and the next InjectRemoteEvent
		// starts one aimed at the new renderer.
		synchronized(InjectEventLock) {
			InjectEventList.clear();
			InjectEvent_sessionId = 0;
		}
		synchronized(upnpActionLock) {
			UpnpActionList.clear();
			// Bumping the session makes the action worker started for the previous renderer leave
			// its loop. Clearing the queue first keeps already queued SOAP actions from going to
			// the newly chosen device. The same renderer keeps its worker, as no new one starts.
			if (dmr_changed) {
				UpnpAction_sessionId++;
			}
		}

    	if (currentDmr != null) {

	    	// Re-selecting the same renderer stops here, keeping its running worker and known
	    	// service values.
	    	if (!dmr_changed) {
	    		return;
	    	}
	    	
	    	if (currentDmr.type != 2) {
	    		return;
	    	}
	    	
	    	int max_value = 100;
	    	int step_value = 0;
	    	
	    	if (currentDmr.discovertype == 1) {
	    		DLNA_DeviceData mr_data = (DLNA_DeviceData)currentDmr.instance;
	    		upnpInstance.SetMR(mr_data);
	    		upnpInstance.GetVolume();
	    		
	    		// Discovertype 1 takes its volume range from the device data; discovertype 2 keeps
	    		// the defaults, 100 and 0.
	    		max_value = mr_data.maxVolume;
	    		step_value = mr_data.stepVolume;
	    		
	    		// The service files are fetched off the caller's thread, because each fetch is a
	    		// blocking HTTP request.
	    		if (DeviceIsAirPin(currentDmr)) {
	    			new Thread() {
		                public void run() {
		                	queryServ4CurrentDevice();
		        		}
	    			}.start();
	    		}
		    	
	    	} else if (currentDmr.discovertype == 2) {
	            
	    		new Thread() {
	                public void run() {
	                	// The port has to be known before queryServ4CurrentDevice can build its
	                	// /upnp base URL.
	                	if (currentDmr.webServPort <= 0) {
	                		currentDmr.webServPort = Upnp_ProbeWebPort(currentDmr.localip);
	                	}
	                	queryServ4CurrentDevice();
	        		}
	    		}.start();
	    		
				new Thread() {
					public void run() {
						// The worker captures the session counter right after the increment above,
						// and a later renderer change or StopService ends it.
						int device_session = UpnpAction_sessionId;
						while (device_session == UpnpAction_sessionId) {
							UpnpActionPacket packet = null;
							synchronized(upnpActionLock) {
			    				if (UpnpActionList.size() > 0) {
			    					packet = UpnpActionList.removeFirst();
			    		    	}
			    			}
			    			if (packet != null && packet.requestSize > 0) {
			    				// Each packet is sent synchronously, so actions reach the renderer
			    				// one at a time in queue order; exceptions are swallowed so one
			    				// failure does not end the loop.
			    				if (packet.devData.webServPort <= 0) {
			                		packet.devData.webServPort = Upnp_ProbeWebPort(packet.devData.localip);
			                	}
			    				try {
			    					
			    					 Upnp_InvokeAction(packet.devData, packet.serverPath, packet.actionFullName, packet.requestMsg, packet.requestSize);
			    				} catch (Exception e) {}
			    			}
			    			Global.do_sleep(10);
			    		}
			    	}}.start();

	    	}

	    	if (eventHandler != null) {
	    		Log.i(Global.LOGTAG, "Volume Max/Step = " + max_value + "/" + step_value);
	    		Message message = Message.obtain(eventHandler, 4101, max_value, step_value);
	    		eventHandler.sendMessage(message);
	    	}
    	}
    }
    
    /**
     * Stores the server even when it is null or not type 1, but only a type 1 server with device
     * data is handed to the library and has its directory reset to the root.
     */
    public void SetCurrentDMS(Global.DeviceObj dms)
    {
		if (upnpInstance == null) {
    		return;
    	}
    	
    	currentDms = dms;
    	
    	if (currentDms == null) {
    		return;
    	}
    	if (currentDms.type != 1) {
    		return;
    	}
    	if (currentDms.instance == null) {
    		return;
    	}
    	
    	upnpInstance.SetMS((DLNA_DeviceData)currentDms.instance);
    	currentDms.ResetCwd();
    }
    
    /**
     * Needs a non-null currentDms; it compares the path string with the server's ROOT.
     */
    public boolean CwdIsRoot()
    {
    	boolean retval = false;
    	if (currentDms.cwd.equals(currentDms.ROOT)) {
			retval = true;
		}
    	return retval;
    }
    
    /**
     * Moves one level up on the current server. With a handler, it redisplays the cached listing
     * from pop; without one, it lists the parent again from the server. It returns false at the
     * root, when the path cannot be shortened, or when the history is empty.
     */
    public boolean UpperDirectory(int index, int pagecount, boolean slowDeviceTime)
    {
		if (upnpInstance == null) {
    		return false;
    	}
    	
    	if (currentDms == null) {
    		return false;
    	}
    	
    	// Incremented first so any listing already running for the old directory carries an older
    	// id than what follows.
    	Global.listSessionId++;
    	
    	if (CwdIsRoot()) {
    		return false;
    	}

		// cwd_logic drops its last segment, so "/Music/Albums" becomes "/Music".
		int lastSlash_logic = currentDms.cwd_logic.lastIndexOf('/');
		if (lastSlash_logic >= 0) {
			currentDms.cwd_logic = currentDms.cwd_logic.substring(0, lastSlash_logic);
		}
		boolean success = upnpInstance.CDParent();
		
		// cwd ends in '/', so the parent's slash is searched for before the trailing one. For
		// "/Music/Albums/" the last slash is at 13, the parent slash at 6, and cwd becomes
		// "/Music/".
		int last_slash = currentDms.cwd.lastIndexOf('/');
		if (last_slash > 0 && last_slash == currentDms.cwd.length() - 1) {
			int parentSlash = currentDms.cwd.substring(0, last_slash - 1).lastIndexOf('/');
			if (parentSlash > 0) {
				last_slash = parentSlash;
			}
		}
		
		if (last_slash > 0 && last_slash < currentDms.cwd.length() - 1) {
			currentDms.cwd = currentDms.cwd.substring(0, last_slash + 1);
			if (eventHandler != null) {
				// The cached listing is re-sent as message 4099 with the current session id, start
				// 0 and its own size, and keeps the earlier selection.
				Global.DirentList oldDirent = pop();
				if (oldDirent != null) {
					Global.DirentList newDirent = new Global().new DirentList(
							Global.listSessionId,
							0,
							oldDirent.contentList.size(),
							oldDirent.total,
							oldDirent.contentList);
					newDirent.selected = oldDirent.selected;
					Message message = Message.obtain();
					message.obj = newDirent;
					message.what = 4099;
					eventHandler.sendMessageDelayed(message, 100);
					return true;
				} else {
					return false;
				}
			} else {
				// The start index and page size are passed through to upnpListContent, and so is
				// slowDeviceTime.
				upnpListContent(index, pagecount, slowDeviceTime, false);
			}
			
			return success;
		}
		
		return false;
    }
	
	/**
	 * Enters a container (fmt 32) and lists it, or with a null dir lists the current directory.
	 * Returns false for a non-container entry or a container counted as empty.
	 */
	public boolean ListDirectory(Global.DirentObj dir, int index, int pagecount, boolean slowDeviceTime)
	{
		if (upnpInstance == null) {
    		return false;
    	}
    	
    	if (currentDms == null) {
    		return false;
    	}
    	
		if (dir == null) {
			// A null dir with index 0 restarts at the root. A null dir otherwise lists further
			// items of the current directory from that index.
			if (index == 0) {
				upnpInstance.SetMS((DLNA_DeviceData)currentDms.instance);
				currentDms.ResetCwd();
			}
		} else if (dir.fmt == 32){
			// filesize holds the child count set by the listing thread, so a zero count is never
			// entered.
			if (dir.filesize == 0) {
				return false;
			}
			
			// A name that already ends in '/' would leave a trailing slash in cwd_logic, and that
			// slash is removed here.
			currentDms.cwd_logic += "/" + dir.filename;
			int lastSlash_logic = currentDms.cwd_logic.lastIndexOf('/');
			if (lastSlash_logic > 1 && lastSlash_logic == currentDms.cwd_logic.length() - 1) {
				currentDms.cwd_logic = currentDms.cwd_logic.substring(0, lastSlash_logic);
			}
			
			// cwd keeps a trailing '/', the form UpperDirectory and the listing thread expect when
			// they split or append names.
			currentDms.cwd += dir.filename;
			
			if (currentDms.cwd.lastIndexOf('/') != (currentDms.cwd.length() - 1)) {
				currentDms.cwd += "/";
			}

	    	upnpInstance.CD(((DLNA_ContentObj)dir.instance).objid);
		} else {
			return false;
		}

		return upnpListContent(index, pagecount, slowDeviceTime, dir != null && dir.ishidden);
	}

	/**
	 * Receives discovery and action results from the controller stack, and from Upnp_InvokeAction
	 * for discovertype 2. Result callbacks ignore devices whose name differs from the selected
	 * renderer's hostname; a device with a null name is not filtered.
	 */
	private class UPnPListener implements UpnpControllerInterface {
		
		private UPnPListener() {}

		/**
		 * Turns the library's renderer list into DeviceObj entries of type 2, discovertype 1, and
		 * posts them as message 4098, even when the list is empty.
		 */
		@Override
		public void OnUpdateRenderDevice() {
			Log.i(Global.LOGTAG, "DLNA Update DMR");
			List<Global.DeviceObj> rv = new ArrayList<Global.DeviceObj>();
			List<DLNA_DeviceData> list_device = upnpInstance.GetMR();
			if (list_device != null && list_device.size() > 0) {
				int size = list_device.size();
				for (int i = 0; i < size; i++) {
					
					// Each device is copied through a Parcel, so the DeviceObj holds its own copy
					// and not the library's object.
					DLNA_DeviceData device = clone_DLNA_DeviceData(list_device.get(i));
					if (IsWantedRenderDevice(device.URN)) {
						String dmrPassword = "";
						
						// A password is queried only for one man value; a non-empty reply marks
						// the device as protected.
						if (man.compareToIgnoreCase("ZTE_OFFICE") == 0) {
							dmrPassword = queryPassword4Device(device);
						}

						String iconurl = "";
						boolean needPassword = false;
						if (dmrPassword != null && dmrPassword.length() > 0) {
							needPassword = true;
						}						
						Log.i(Global.LOGTAG, "DLNA found DMR: " + device.localip + "(" + device.devicename + "), PROT = " + needPassword);
						if (device.iconurl != null) {
							iconurl = device.iconurl[0];
						}
						Global.DeviceObj devobj = new Global().new DeviceObj(2, 
											1, device.devicename, device.localip, iconurl, needPassword, 
											device, "", dmrPassword);
						rv.add(devobj);
					}
				}
			}
			
			
			
			if (eventHandler != null) {
				Message message = Message.obtain(eventHandler, 4098, rv);
				eventHandler.sendMessage(message);
				Global.do_sleep(500);
			}
		}

		/**
		 * Posts the library's server list as DeviceObj entries of type 1, discovertype 1, as
		 * message 4097, with no filtering and no password.
		 */
		@Override
		public void OnUpdateServerDevice() {
			Log.i(Global.LOGTAG, "DLNA Update DMS");
			List<Global.DeviceObj> rv = new ArrayList<Global.DeviceObj>();
			List<DLNA_DeviceData> list_device = upnpInstance.GetMS();
			if (list_device != null && list_device.size() > 0) {
				int size = list_device.size();
				for (int i = 0; i < size; i++) {
					
					DLNA_DeviceData device = clone_DLNA_DeviceData(list_device.get(i));
					Log.i(Global.LOGTAG, "DLNA found DMS: " + device.localip + "(" + device.devicename + ")");
					String iconurl = "";
					if (device.iconurl != null) {
						iconurl = device.iconurl[0];
					}
					Global.DeviceObj devobj = new Global().new DeviceObj(1, 
											1, device.devicename, device.localip, iconurl, false, 
											device, "", "");
					rv.add(devobj);
				}
			}
			
			if (eventHandler != null) {
				Message message = Message.obtain(eventHandler, 4097, rv);
				eventHandler.sendMessage(message);
				Global.do_sleep(500);
			}
		}

		@Override
		public void OnGetProtocolInfoResult(int code, DLNA_DeviceData device, List<String> source,
				List<String> sink) {

		}

		@Override
		public void OnGetMediaInfoResult(int code, DLNA_DeviceData device, DLNA_MediaInfo obj) {
			if (currentDmr == null || device == null) {
				return;
			}
			if (device != null && device.devicename != null && !currentDmr.hostname.equals(device.devicename)) {
				return;
			}
		}

		/**
		 * On success it posts 28680. On failure it resets user_Playing and play_State, posts
		 * 28675, then posts 28677 with the hostname for error 401 and 28673 for any other code.
		 */
		@Override
		public void OnSetAVTransportURIResult(int code, DLNA_DeviceData device) {
			if (currentDmr == null || device == null) {
				dmr_sessionId++;
				return;
			}
			if (device != null && device.devicename != null && !currentDmr.hostname.equals(device.devicename)) {
				dmr_sessionId++;
				return;
			}
			Log.i(Global.LOGTAG, "SetAVTransportURI = " + code);
			if (code == 0) {
				eventHandler.sendEmptyMessage(28680);
			} else {
				dmr_sessionId++;
				Global.user_Playing = 0;//stop user playing
				Global.play_State = 0;
				if (eventHandler != null) {
					eventHandler.sendEmptyMessage(28675);
				}
				if (code == 401) {
					if (eventHandler != null) {
						Message message = Message.obtain();
						message.what = 28677;
						message.obj = currentDmr.hostname;
						eventHandler.sendMessage(message);
					}
				} else {
					if (eventHandler != null) {
						eventHandler.sendEmptyMessage(28673);
					}
				}
			}
		}

		@Override
		public void OnSetMuteResult(int code, DLNA_DeviceData device) {

		}

		@Override
		public void OnSetVolumeResult(int code, DLNA_DeviceData device) {

		}

		@Override
		public void OnGetMuteResult(int code, DLNA_DeviceData device, String channel,
				boolean bMute) {

		}

		/**
		 * Reports a successful volume read as message 4100 with the volume in arg1; failures are
		 * dropped.
		 */
		@Override
		public void OnGetVolumeResult(int code, DLNA_DeviceData device, String channel,
				int CurrentVolume) {
			if (currentDmr == null || device == null) {
				return;
			}
			if (device != null && device.devicename != null && !currentDmr.hostname.equals(device.devicename)) {
				return;
			}
			if (code != 0) {
				
			} else {
				Log.i(Global.LOGTAG, channel + " Volume = " + CurrentVolume);
				if (eventHandler != null) {
					Message msg = Message.obtain(); 
					msg.what = 4100;
					msg.arg1 = CurrentVolume;
					eventHandler.sendMessage(msg);
				}
			}
		}

		/**
		 * The session bump and seek reset run before the device checks, so any Play result, even
		 * from another device, clears the seek count.
		 */
		@Override
		public void OnPlayResult(int code, DLNA_DeviceData device) {
			
			dmr_sessionId++;
			user_DuringSeek = 0;
			if (currentDmr == null || device == null) {
				return;
			}
			if (device != null && device.devicename != null && !currentDmr.hostname.equals(device.devicename)) {
				return;
			}

			Log.i(Global.LOGTAG, "Play = " + code);
			// The first Play result after a start moves play_State to 2 and posts 28674 and 28675;
			// 28678 is posted for every accepted result.
			if (Global.user_Playing == 0) {
				Global.play_State = 2;
				Global.user_Playing = 1;
				if (eventHandler != null) {
					eventHandler.sendEmptyMessage(28674);
				}
				if (eventHandler != null) {
					eventHandler.sendEmptyMessage(28675);
				}
			}
			if (eventHandler != null) {
				eventHandler.sendEmptyMessage(28678);
			}
		}

		@Override
		public void OnPauseResult(int code, DLNA_DeviceData device) {
			
		}

		@Override
		public void OnStopResult(int code, DLNA_DeviceData device) {
			
		}

		@Override
		public void OnNextResult(int code, DLNA_DeviceData device) {

		}

		@Override
		public void OnPreviousResult(int code, DLNA_DeviceData device) {

		}

		@Override
		public void OnGetCurrentConnectionIDsResult(int code, DLNA_DeviceData device,
				String connectionids) {

		}

		@Override
		public void OnGetCurrentConnectionInfoResult(int code, DLNA_DeviceData device,
				DLNA_ConnectionInfo obj) {

		}

		@Override
		public void OnGetCurrentTransportActionsResult(int code, DLNA_DeviceData device) {

		}

		@Override
		public void OnSetPlayModeResult(int code, DLNA_DeviceData device) {

		}

		@Override
		public void OnGetTransportSettingsResult(int code, DLNA_DeviceData device,
				DLNA_TransportSettings settings) {

		}

		/**
		 * The counter is only lowered while positive, so an extra result cannot drive it below
		 * zero.
		 */
		@Override
		public void OnSeekResult(int code, DLNA_DeviceData device) {

			if (user_DuringSeek > 0) {
				user_DuringSeek--;
			}
		}

		/**
		 * Posts message 28676 with arg1 holding abs_time and arg2 holding track_duration, both as
		 * parsed by Global.GetTimeLong and cast to int.
		 */
		@Override
		public void OnGetPositionInfoResult(int code, DLNA_DeviceData device,
				DLNA_PositionInfo pos_Info) {
			if (currentDmr == null || device == null) {
				return;
			}
			if (device != null && device.devicename != null && !currentDmr.hostname.equals(device.devicename)) {
				return;
			}
			if (code != 0) {
				return;
			}
			if (eventHandler != null) {
				Message message = Message.obtain(); 
				message.what = 28676;
				message.arg1 = (int)(pos_Info.abs_time);
				message.arg2 = (int)(pos_Info.track_duration);
				eventHandler.sendMessage(message);
			}
		}

		@Override
		public void OnGetTransportInfoResult(int code, DLNA_DeviceData device,
				DLNA_TransportInfo obj) {
			if (currentDmr == null || device == null) {
				return;
			}
			if (device != null && device.devicename != null && !currentDmr.hostname.equals(device.devicename)) {
				return;
			}
			if (code != 0) {
				return;
			}
			// Results are used only in state 2 or 3, so a request in flight (1) or a stop (0) is
			// not overridden. PLAYING sets 2, PAUSED_PLAYBACK sets 3 and STOPPED sets 0, while any
			// other state leaves play_State unchanged but still posts 28675.
			if (Global.play_State != 0 && Global.play_State != 1) {
				if (code == 0) {
					
					if (obj != null) {
						if (obj.cur_transport_state.equalsIgnoreCase("PLAYING")) {
							Global.play_State = 2;
						} else if (obj.cur_transport_state.equalsIgnoreCase("PAUSED_PLAYBACK")) {
							Global.play_State = 3;
						} else if (obj.cur_transport_state.equalsIgnoreCase("STOPPED")) {
							Global.play_State = 0;
						}
				
						if (eventHandler != null) {
							eventHandler.sendEmptyMessage(28675);
						}
					}
					
				}
			}
		}

		@Override
		public void OnMRStateVariablesChanged(int nPropertyIndex, String szPropertyValue) {
		}
	}
	
	/**
	 * One queued SOAP request: the target device as a clone2 copy made when queued, the control
	 * path, the "Service:1#Action" name, the body and its length.
	 */
	private class UpnpActionPacket implements Serializable {
		public Global.DeviceObj devData;
		public String serverPath;
		public String actionFullName;
		public String requestMsg;
		public int requestSize;
		public UpnpActionPacket(Global.DeviceObj dev, String path, String actionName, String msg, int size) {
			devData = dev.clone2();
			serverPath = path;
			actionFullName = actionName;
			requestMsg = msg;
			requestSize = size;
		}
	}
	
	/**
	 * Lists one page of the current server directory into DirentObj entries and posts them as
	 * message 4099. It keeps fetching until pagecount showable entries are collected or the
	 * directory ends.
	 */
	private class upnpListContent_Thread implements Runnable {
		int sessionId;
		int index;
		int pagecount;
		String cwd;
		boolean parentHidden;

		public upnpListContent_Thread(int _sessionId, int _index, int _pagecount, String _cwd, boolean _parentHidden) {
    		sessionId = _sessionId;
    		index = _index;
    		pagecount = _pagecount;
    		cwd = _cwd;
    		parentHidden = _parentHidden;
    	}
		
		@Override
		public void run() {
			int i = index;
			// total item count, filled in by ListDir
			Integer[] total = new Integer[1];
			total[0] = 0;

    		List<Global.DirentObj> list_content = new ArrayList<Global.DirentObj>();
    		
    		int newPageContentSize = 0;
    		// Only entries Global.isListShowable accepts count toward the page, so hidden ones
    		// cause further fetches. With total 50 and pagecount 20, a first batch of 20 with 5
    		// hidden gives 15 showable, i becomes 20, and since 20 < 49 the next fetch starts at
    		// 20.
    		while (newPageContentSize < pagecount) {
    			
    			List<DLNA_ContentObj> contentObjList = upnpInstance.ListDir(i, pagecount, total);
    			
    			if (contentObjList != null && contentObjList.size() > 0) {
    				int size = contentObjList.size();
	    			for (int content_i = 0; content_i < size; content_i++) {
	    				
	    				DLNA_ContentObj content = contentObjList.get(content_i);
	    				long content_size = -1;
	    				
	    				
	    				
	    				String updatetime = "";
	    				// Size and date come from the first resource of the media object; size
	    				// stays -1 when none is given.
	    				DLNA_MediaObject media_object = upnpInstance.GetMediaObjectInfo(content.objid);
	    				if (media_object != null) {
	    					if (media_object.itemresource != null && media_object.itemresource.size() > 0) {
	    						content_size = media_object.itemresource.get(0).m_Size;
	    					}
	    					updatetime = media_object.m_Date;
	    				}
	    				
	    				Global.DirentObj dirent = null;
	    				
	    				String pathString = cwd;
	    				pathString += content.name;
	    				
	    				boolean childHidden = parentHidden;

	    				if (content.container.contains("container")) {
	    					int size1 = 0;
	    					Integer[] childCount = {0};
	    					// The child count is read by stepping into the container, asking for
	    					// one item and stepping back. The CDParent must follow, or the library
	    					// would stay inside the child and the next ListDir of this loop would
	    					// read the wrong directory.
	    					upnpInstance.CD(content.objid);
	    					upnpInstance.ListDir(0, 1, childCount);
	    					upnpInstance.CDParent();
	    					

	    					if (childCount[0] > 0) {
	    						size1 = childCount[0];
	    					}
	    					if (pathString.lastIndexOf('/') != pathString.length() - 1) {
	    						pathString += "/";
	    					}
	    					if (!childHidden) {
								childHidden = Global.isAttrHidden(content.name, size1, 32);
	    					}
	    					
	    					dirent = new Global().new DirentObj(1, 32, content.name, 
	    							pathString, 
	    							size1, childHidden, 0, updatetime, content);
	    					
	    				} else {
	    					// With no size from the metadata, the value doHttpRequest returns for
	    					// a GET of the item URI is used; zero or less becomes
	    					// Integer.MAX_VALUE.
	    					if (content_size < 0) {
	    						content_size = Global.doHttpRequest(null, "GET", "", 
		    							GetContentUriOfDMS(content), "", 
		    							null, null, "", 0, 1, null);
	    					}

	    					if (content_size <= 0) {
	    						content_size = Integer.MAX_VALUE;
	    					}
	    					
	    					if (content.container.contains("item.audioItem")) {
	    						if (!childHidden) {
	    							childHidden = Global.isAttrHidden(content.name, content_size, 4);
	    						}
	    						dirent = new Global().new DirentObj(1, 4, content.name, pathString, 
	    								content_size, childHidden, 0, updatetime, content);
	    					} else if (content.container.contains("item.videoItem") || content.container.contains("item.unknownItem")) {
	    						
	    						if (!childHidden) {
	    							childHidden = Global.isAttrHidden(content.name, content_size, 2);
	    						}
	    						dirent = new Global().new DirentObj(1, 2, content.name, pathString, 
	    								content_size, childHidden, 0, updatetime, content);
	    					} else if (content.container.contains("item.imageItem")) {
	    						
	    						if (!childHidden) {
	    							childHidden = Global.isAttrHidden(content.name, content_size, 8);
	    						}
	    						dirent = new Global().new DirentObj(1, 8, content.name, pathString, 
	    								content_size, childHidden, 0, updatetime, content);
	    						// The first resource under 65536 pixels becomes the thumbnail:
	    						// "160x120" gives 19200 and is taken, "1920x1080" is skipped. A
	    						// malformed resolution throws and is skipped by the catch.
	    						if (media_object != null && 
	    								media_object.itemresource != null && 
	    								media_object.itemresource.size() > 0) {
		    						for (int res_id = 0; res_id < media_object.itemresource.size(); res_id++) {
		    							if (media_object.itemresource.get(res_id).m_Resolution != null && 
		    									media_object.itemresource.get(res_id).m_Resolution.length() > 0) {
		    								try {
		    									String resolution = media_object.itemresource.get(res_id).m_Resolution.toLowerCase();
		    									int x_pos = resolution.indexOf("x");
		    									int width = Integer.valueOf(resolution.substring(0, x_pos));
		    									int height = Integer.valueOf(resolution.substring(x_pos + 1));
		    									
		    	    							if (width > 0 && height > 0 && (width * height) < (256 * 256)) {
		    	    								dirent.thumburi = new String(media_object.itemresource.get(res_id).m_Uri);
		    	    								break;
		    	    							}
		    								} catch (Exception e) {}
		    							}
		    						}
	    						}
	    					} else if (content.container.contains("item.textItem")) {
	    						if (!childHidden) {
	    							childHidden = Global.isAttrHidden(content.name, content_size, 16);
	    						}
	    						dirent = new Global().new DirentObj(1, 16, content.name, pathString, 
	    								content_size, childHidden, 0, updatetime, content);
	    					} else {
	    						int fmt = Global.FileFmt(GetContentUriOfDMS(content));
	    						if (!childHidden) {
	    							childHidden = Global.isAttrHidden(content.name, content_size, fmt);
	    						}
	    						dirent = new Global().new DirentObj(1, fmt, content.name, pathString, 
	    								content_size, childHidden, 0, updatetime, content);
	    					}
	    				}
	    				
	    				if (dirent != null) {
	    					list_content.add(dirent);
	    					
	    					if (Global.isListShowable(dirent)) {
	    						newPageContentSize++;
	    					}
	    				}
	    				
	    			}
	    			
	    			// i advances by the number of items the server returned, which can be fewer
	    			// than requested.
	    			i += contentObjList.size();
    			} else {
    				break;
    			}

	    		// Listing goes on while the server reported a total and i is below total - 1; a
	    		// zero total ends after one batch.
	    		if (total[0] > 0 && i < total[0] - 1) {
	    		    continue;
	    		}
	    		
	    		break;
    		}
    		

			if (eventHandler != null) {
				// i is sent as the next start index, so the page can hold more than pagecount
				// entries when hidden ones were counted in.
				Global.DirentList direntList = new Global().new DirentList(sessionId, i, pagecount, total[0], list_content);
				Message msg = Message.obtain(); 
				msg.obj = direntList;
				msg.what = 4099;
				
				eventHandler.sendMessage(msg);
				Global.do_sleep(500);
			}
		}
	}
	
	/**
	 * Chooses which of a DMS item's source URIs to hand to the renderer. The first non-loopback
	 * URI on the same local network as the renderer wins; otherwise the last non-loopback URI is
	 * used, and if there is none, a fixed placeholder URI.
	 */
	public static String GetContentUriOfDMS(Object content)
	{
		List<String> content_uri_list = null;
		if (content != null) {
			content_uri_list = ((DLNA_ContentObj)content).srcuri;
		}

		if (content_uri_list == null) {
			return "http://127.0.0.1:65535/unknown_path.unknown_fmt";
		}
		
		String dmrIp = "";
		if (currentDmr != null) {
			dmrIp = currentDmr.localip;
		}
		String content_uri_back = "http://127.0.0.1:65535/unknown_path.unknown_fmt";
		Pattern pattern = Pattern.compile("([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}");
		for (int i = 0; i < content_uri_list.size(); i++) {
			String content_uri = content_uri_list.get(i);
			Matcher matcher = pattern.matcher(content_uri);
			String ip = content_uri.substring(content_uri.indexOf("://") + 3);
			if (matcher.find()) {
				ip = matcher.group(0);
			}
			if (ip.indexOf('/') > 0) {
				ip = ip.substring(0, ip.indexOf('/'));
			}
			// Loopback URIs are skipped because the renderer cannot reach the server through them.
			if (!ip.contains("127.0.0.1")) {
				content_uri_back = content_uri;
				if (Global.inSameLocalNetwork(dmrIp, ip)) {
					return content_uri_back;
				}
			}
		}
		return content_uri_back;
	}

	/**
	 * Builds a one-item DIDL-Lite document with class, title, resource and optional password.
	 * Values are inserted as they are, and Play escapes the finished document before embedding it.
	 */
	private static String GetDidlFmtString(
			Global.DirentObj dirent,
			String title, String type, 
			String mimeType, String resUri, 
			long res_size, boolean needPassword, String passwd)
	{
		String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">";
		
		didl+= "<item id=\"1\" parentID=\"-1\" restricted=\"false\">";
		
		didl+= "<upnp:class>" + type + "</upnp:class>";
		
		didl+= "<upnp:controller>AirPinSender for Android</upnp:controller>";
		
		// For audio, title, album and artist come from the file's metadata when present; the given
		// title is the fallback for a missing or empty metadata title.
		if (dirent.fmt == 4) {
			AudioMetadata mi = Global.mediaMetas.getAudioMetadata2(dirent.pathname);
			if (mi != null) {
				if (mi.title != null && mi.title.length() > 0) {
					didl+= "<dc:title>" + mi.title + "</dc:title>";
				} else {
					didl+= "<dc:title>" + title + "</dc:title>";
				}
				if (mi.album != null && mi.album.length() > 0) {
					didl+= "<upnp:album>" + mi.album + "</upnp:album>";
				}
				if (mi.artist != null && mi.artist.length() > 0) {
					didl+= "<upnp:artist>" + mi.artist + "</upnp:artist>";
				}
			} else {
				didl+= "<dc:title>" + title + "</dc:title>";
			}
		} else {
			didl+= "<dc:title>" + title + "</dc:title>";
		}
		
		didl+= "<res protocolInfo=\"http-get:*:" + mimeType + ":*\"";
		
		// The size attribute is left out when the size is zero or negative.
		if (res_size > 0) {
			didl+= " size=\"" + res_size + "\"";
		}
		
		didl+= ">";
		
		didl+= resUri;
		
		didl+= "</res>";
		
		// The password element is written only when needPassword is set and the password is
		// non-empty.
		if (needPassword && passwd != null && passwd.length() > 0) {
			didl+= "<upnp:password>" + passwd + "</upnp:password>";
		}

		didl+= "</item>";
		
		didl+= "</DIDL-Lite>";
		
		return didl;
	}
	
	/**
	 * Copies a library object through a Parcel round trip, so the copy shares no state with the
	 * original.
	 */
	private DLNA_ContentObj clone_DLNA_ContentObj(DLNA_ContentObj obj)
	{
		Parcel parcel = Parcel.obtain();
		obj.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		DLNA_ContentObj dest = DLNA_ContentObj.CREATOR.createFromParcel(parcel);
	 	parcel.recycle();
	 	return dest;
	}

	private DLNA_DeviceData clone_DLNA_DeviceData(DLNA_DeviceData obj)
	{
		Parcel parcel = Parcel.obtain();
		obj.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		DLNA_DeviceData dest = DLNA_DeviceData.CREATOR.createFromParcel(parcel);
	 	parcel.recycle();
	 	return dest;
	}
	
	/**
	 * Starts a listing thread for the current directory and returns at once; the result arrives
	 * later as message 4099. It always returns true.
	 */
	private boolean upnpListContent(int index, int pagecount, boolean slowDeviceTime, boolean parentHidden)
	{
		// The thread carries the new id, so results from listings started before this one carry an
		// older id.
		Global.listSessionId++;
		
		// index is the start index and pagecount the number of showable entries wanted.
		// ListDirectory and UpperDirectory pass their arguments through in the same order.
		upnpListContent_Thread upnpListContent = new upnpListContent_Thread(
        		Global.listSessionId, 
        		index, 
        		pagecount,
        		new String(currentDms.cwd),
        		parentHidden);
        // The cwd copy taken above fixes the path prefix for this listing even if cwd changes
        // while it runs.
        new Thread(upnpListContent).start();
        
		// A slow device gets 200 ms before control returns to the caller.
		if (slowDeviceTime) {
    		Global.do_sleep(200);
    	}
        
        return true;
	}
	
	/**
	 * Fetches btserv.txt, rcserv.txt and rcmirror.txt from the selected renderer and stores them
	 * in BtServ, RcServ and RcMirror, posting 28679 or 28678 after each value found. A renderer
	 * with no base URL is skipped, and any exception ends the remaining steps silently.
	 */
	public static void queryServ4CurrentDevice()
	{
		try {
			int string_end = 0;
			String request_uri = "";
			if (currentDmr.discovertype == 1) {
				if (((DLNA_DeviceData)currentDmr.instance).iconurl != null) {
					string_end = ((DLNA_DeviceData)currentDmr.instance).iconurl[0].lastIndexOf('/');
					request_uri = ((DLNA_DeviceData)currentDmr.instance).iconurl[0].substring(0, string_end);
				}
			} else if (currentDmr.discovertype == 2 && currentDmr.webServPort > 0) {
				request_uri = "http://" + currentDmr.localip + ":" + currentDmr.webServPort + "/upnp";
			}
			if (request_uri == null || request_uri.length() == 0) {
				return;
			}
		
			String rv = "";
			String tmpstring = "";
			String bt_fileName = Global.SYSPATH + "/btserv.txt";
			
			
			tmpstring = request_uri + "/btserv.txt";
			Global.DeleteFile(bt_fileName);
			Global.doHttpRequest(null, "GET", "", 
					tmpstring, "", null, null, "", 0, 1, bt_fileName);
			// Each file goes through a temporary file under Global.SYSPATH that is deleted before
			// and after the request and read as GBK text.
			rv = Global.ReadFileString(bt_fileName, "GBK");
			Global.DeleteFile(bt_fileName);
			
			if (rv != null && rv.length() > 0) {
				Log.i(Global.LOGTAG, "DLNA Query DMR: BTSERV is " + rv);
				currentDmr.BtServ = rv;
				if (eventHandler != null) {
					Message msg = Message.obtain(); 
					msg.what = 28679;
					msg.obj = currentDmr.BtServ;
					eventHandler.sendMessage(msg);
				}
			}
			
			String rc_fileName = Global.SYSPATH + "/rcserv.txt";
			
			tmpstring = request_uri + "/rcserv.txt";
			Global.DeleteFile(rc_fileName);
			Global.doHttpRequest(null, "GET", "", 
					tmpstring, "", null, null, "", 0, 1, rc_fileName);
			rv = Global.ReadFileString(rc_fileName, "GBK");
			Global.DeleteFile(rc_fileName);
			
			if (rv != null && rv.length() > 0) {
				// RcServ becomes the UDP port InjectRemoteEvent sends to. Text that is not an
				// integer throws here and also skips the rcmirror step.
				currentDmr.RcServ = Integer.parseInt(rv);
				if (eventHandler != null) {
					eventHandler.sendEmptyMessage(28678);
				}
				Log.i(Global.LOGTAG, "DLNA Query DMR: RCSERV is " + currentDmr.RcServ);
			}
			
			String rcMirror_fileName = Global.SYSPATH + "/rcmirror.txt";
			tmpstring = request_uri + "/rcmirror.txt";
			Global.DeleteFile(rcMirror_fileName);
			Global.doHttpRequest(null, "GET", "", 
					tmpstring, "", null, null, "", 0, 1, rcMirror_fileName);
			rv = Global.ReadFileString(rcMirror_fileName, "GBK");
			Global.DeleteFile(rcMirror_fileName);
			
			if (rv != null && rv.length() > 0) {
				currentDmr.RcMirror = rv;
				if (!currentDmr.RcMirror.contains(currentDmr.localip)) {
					int lastColon = currentDmr.RcMirror.lastIndexOf(':');
					currentDmr.RcMirror = "http://" + currentDmr.localip + currentDmr.RcMirror.substring(lastColon);
				}
				
				if (eventHandler != null) {
					eventHandler.sendEmptyMessage(28678);
				}
				Log.i(Global.LOGTAG, "DLNA Query DMR: RCMIRROR is " + currentDmr.RcMirror);
			}
		} catch (Exception e) {}
		
	}
	
	/**
	 * Fetches dmr-qp.txt next to the device's first icon and returns its text, or "" when there is
	 * no icon or the fetch fails.
	 */
	public static String queryPassword4Device(Object instance)
	{
		String rv = "";
		String tmpstring = "";
		String dmr_qp_fileName = Global.SYSPATH + "/dmr-qp.txt";
		int string_end = 0;
		try {
			if (((DLNA_DeviceData)instance).iconurl != null) {
				string_end = ((DLNA_DeviceData)instance).iconurl[0].lastIndexOf('/');
				tmpstring = ((DLNA_DeviceData)instance).iconurl[0].substring(0, string_end);
				tmpstring += "/dmr-qp.txt";
				Global.DeleteFile(dmr_qp_fileName);
				Global.doHttpRequest(null, "GET", "", 
						tmpstring, "", null, null, "", 0, 1, dmr_qp_fileName);
				rv = Global.ReadFileString(dmr_qp_fileName, "GBK");
				Global.DeleteFile(dmr_qp_fileName);
				
				if (rv != null && rv.length() > 0) {
					// When a password is set, it waits up to 7000 ms in 50 ms steps for
					// Global.jni2Loaded. That blocks the calling discovery callback for as long.
					int delay = 7000;
					while (!Global.jni2Loaded && delay > 0) {
						delay -= 50;
						Global.do_sleep(50);
					}
					Log.i(Global.LOGTAG, "DLNA Query DMR: PASSWD is set");
				}
			}
		} catch (Exception e) {}
		
		return rv;
	}
}

/*
 * Runs the whole cast on the Robolectric main looper, with the handler as the only code that
 * reacts to the delegate. The handler and the test body share a one-element flag array, set by
 * message 28674, which the body polls for up to 15 s; StopService and then dongle.stop run in
 * finally whatever happens.
 */
package com.evmenex.droidsender.delegate;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.donglesettings.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import dongle.DongleStandIn;

/**
 * The library's example: start DelegateUPnP, take the renderer from message 4098, choose it,
 * cast the local file named by -Dmedia.file and start playing when 28680 arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class CastExample {

	@Test
	public void cast() {
		// Without -Dmedia.file the property is null and the File constructor throws
		// NullPointerException before the dongle starts.
		final File file = new File(System.getProperty("media.file"));
		DongleStandIn dongle = DongleStandIn.start(Host.DONGLE_SSID, null);
		final DelegateUPnP upnp = new DelegateUPnP();
		final boolean[] playing = { false };
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				System.out.println("message " + msg.what + " arg1=" + msg.arg1 + " arg2=" + msg.arg2
						+ (msg.obj != null ? " obj=" + msg.obj : ""));
				// Once SetCurrentDMR has set currentDmr, later 4098 lists are ignored, so the cast
				// starts only once; an empty list is skipped rather than indexed.
				if (msg.what == 4098 && DelegateUPnP.currentDmr == null && !((List<?>) msg.obj).isEmpty()) {
					Global.DeviceObj renderer = (Global.DeviceObj) ((List<?>) msg.obj).get(0);
					System.out.println("renderer: " + renderer.hostname + " at " + renderer.localip);
					upnp.SetCurrentDMR(renderer);
					upnp.Play(new Global().new DirentObj(3, Global.FileFmt(file.getName()), file.getName(),
							file.getAbsolutePath(), file.length(), false, 0, "", null), "");
				} else if (msg.what == 28680) {
					upnp.DoUpnpPlay();
				} else if (msg.what == 28674) {
					playing[0] = true;
				}
			}
		};
		try {
			upnp.StartService(Host.app(), handler);
			// The waitFor result is ignored, so after 15 s without 28674 the next line still
			// prints whatever the dongle holds.
			Host.waitFor(() -> playing[0], 15000);
			System.out.println("The renderer now plays " + dongle.getCurrentUri() + " (" + dongle.getTransportState() + ")");
		} finally {
			upnp.StopService();
			dongle.stop();
		}
	}
}

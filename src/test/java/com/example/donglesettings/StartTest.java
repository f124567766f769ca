/*
 * Launches MainActivity on the home network, then checks the add-device button, the SSID, that the
 * dongle is found as the first renderer, that joining the dongle's AP records its IP, and that
 * stopping the activities clears isStartUpnp.
 */
package com.example.donglesettings;

import com.example.donglesettings.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void startShowsAddPageAndFindsTheDongle() {
        MainActivity m = main();
        assertTrue(m.findViewById(R.id.btn_connect_device).isShown());
        assertEquals(Host.HOME_SSID, app.getCurrentSSID());
        assertNull(app.getDongleDeviceIp());
        // Runs the main looper in 20 ms steps, for up to 10 s of real time, until the renderer
        // list is no longer empty.
        assertTrue(Host.waitFor(() -> !app.getDmrList().isEmpty(), 10000));
        assertEquals(Host.DONGLE_SSID, app.getDmrList().get(0).hostname);

        // on the dongle's AP the dongle-side IP is recorded
        Host.join(Host.DONGLE_SSID, "127.0.0.7");
        assertEquals("127.0.0.7", app.getDongleDeviceIp());

        // isStartUpnp is a private field, so it is read by reflection; stopActivities pauses,
        // stops and destroys the launched activities, the last first.
        assertTrue((Boolean) ReflectionHelpers.getField(app, "isStartUpnp"));
        stopActivities();
        assertFalse((Boolean) ReflectionHelpers.getField(app, "isStartUpnp"));
    }
}

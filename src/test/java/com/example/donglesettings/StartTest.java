package com.example.donglesettings;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.example.donglesettings.ui.activity.DeviceAddActivity;
import com.example.donglesettings.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    private ActivityController<MainActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(Host.app(), MainActivity.class);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    @Test
    public void startShowsAddPageAndFindsTheDongle() {
        ActivityController<MainActivity> c = launch();
        DsApp app = (DsApp) Host.app();
        assertTrue(c.get().findViewById(R.id.btn_connect_device).isShown());
        assertEquals(Host.HOME_SSID, app.getCurrentSSID());
        assertTrue(Host.waitFor(() -> !app.getDmrList().isEmpty(), 10000));
        assertEquals(Host.DONGLE_SSID, app.getDmrList().get(0).hostname);
    }
}

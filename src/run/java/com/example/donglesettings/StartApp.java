/*
 * Boots the app as Android would and inspects its first screen. The dongle starts, the phone joins
 * the home network, and only then is MainActivity created from the launcher intent and DsApp
 * polled up to 15 s for renderers; the screen is then printed, drawn and saved, the activity torn
 * down, and finally the dongle stopped.
 */
package com.example.donglesettings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.example.donglesettings.ui.activity.MainActivity;
import com.evmenex.droidsender.delegate.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import dongle.DongleStandIn;

/**
 * The start: Android (Robolectric) creates DsApp and launches MainActivity from its launcher
 * intent, with the dongle stand-in on 127.0.0.1 and the phone on the home network. Prints what
 * the main screen shows and the devices found, and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        DongleStandIn dongle = DongleStandIn.start(Host.DONGLE_SSID, null);
        try {
            Host.phoneReady();
            Host.join(Host.HOME_SSID, Host.PHONE_IP);
            Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
            DsApp app = (DsApp) Host.app();
            // The waitFor result is not asserted: with no device after 15 s the run goes on and
            // prints no devices.
            Host.waitFor(() -> !app.getDmrList().isEmpty(), 15000);

            View screen = main.get().getWindow().getDecorView();
            System.out.println("Main screen shows: " + Host.texts(screen));
            for (Global.DeviceObj d : app.getDmrList()) {
                System.out.println("Device found: " + d.hostname + " at " + d.localip);
            }
            // Uses the decor view's laid-out size; a zero width or height makes createBitmap throw
            // IllegalArgumentException.
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            // Relative to the working directory; without a target folder FileOutputStream throws
            // FileNotFoundException.
            File file = new File("target/screenshot-main.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
            main.pause().stop().destroy();
        } finally {
            dongle.stop();
        }
    }
}

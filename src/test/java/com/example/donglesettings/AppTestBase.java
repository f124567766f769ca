package com.example.donglesettings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.example.donglesettings.ui.activity.DeviceAddActivity;
import com.example.donglesettings.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import dongle.DongleStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each app test: the phone ready on the home network, the dongle stand-in on 127.0.0.1; the
 * activities it started, UPnP and the stand-in stopped afterwards.
 */
public abstract class AppTestBase {
    protected DongleStandIn dongle;
    protected DsApp app;
    protected MainActivity mainActivity;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startHost() {
        dongle = DongleStandIn.start(Host.DONGLE_SSID, null);
        app = (DsApp) Host.app();
        Host.phoneReady();
        Host.join(Host.HOME_SSID, Host.PHONE_IP);
    }

    @After
    public void stopHost() {
        try {
            // no scan results: a WifiListDialog still polling after its page is gone makes no broadcast
            shadowOf(Host.wifi()).setScanResults(new ArrayList<>());
            stopActivities();
        } finally {
            app.stopUpnpService();
            dongle.stop();
        }
    }

    /** Android destroys the activities the test started, the last first. */
    protected void stopActivities() {
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                started.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already paused or destroyed
            }
        }
        started.clear();
        Host.idle();
    }

    /** Android starts the activity with this intent (null: a plain one) and shows it. */
    protected <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        started.add(c);
        Host.idle();
        return c;
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        return launch(cls, intent).get();
    }

    /** The launcher starts MainActivity. */
    protected MainActivity main() {
        mainActivity = start(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(Host.app(), MainActivity.class));
        return mainActivity;
    }

    /** As the user does: MainActivity, its add-device button, then the activity it starts. */
    protected DeviceAddActivity wizard() {
        main();
        return openWizard();
    }

    protected DeviceAddActivity openWizard() {
        click(mainActivity, R.id.btn_connect_device);
        return start(DeviceAddActivity.class, next());
    }

    protected static Intent next() {
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    protected static Fragment page(FragmentActivity a) {
        Host.idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The view with this id in an activity, dialog, fragment or view. */
    protected static View find(Object in, int id) {
        if (in instanceof Activity) {
            return ((Activity) in).findViewById(id);
        } else if (in instanceof Dialog) {
            return ((Dialog) in).findViewById(id);
        } else if (in instanceof Fragment) {
            return ((Fragment) in).getView().findViewById(id);
        }
        return ((View) in).findViewById(id);
    }

    protected static void click(Object in, int id) {
        find(in, id).performClick();
        Host.idle();
    }

    protected static void type(Object in, int id, String text) {
        ((TextView) find(in, id)).setText(text);
    }

    protected static String text(Object in, int id) {
        return ((TextView) find(in, id)).getText().toString();
    }

    protected static boolean visible(Object in, int id) {
        return find(in, id).getVisibility() == View.VISIBLE;
    }

    protected static WifiConfiguration config(String ssid) {
        for (WifiConfiguration c : Host.wifi().getConfiguredNetworks()) {
            if (c.SSID.equals("\"" + ssid + "\"")) {
                return c;
            }
        }
        return null;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The dialog shown last, if it still shows. */
    protected static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Whether the dialog shown last still shows and has this text. */
    protected static boolean showing(int stringId) {
        Dialog d = dialog();
        return d != null && Host.texts(d.getWindow().getDecorView()).contains(Host.app().getString(stringId));
    }
}

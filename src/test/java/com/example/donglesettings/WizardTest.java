package com.example.donglesettings;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import com.example.donglesettings.ui.activity.DeviceAddActivity;
import com.example.donglesettings.ui.fragment.DeviceSelectFragment;
import com.example.donglesettings.ui.fragment.DongleConnectFragment;
import com.example.donglesettings.ui.fragment.DongleSelectFragment;
import com.example.donglesettings.ui.fragment.WifiConnectFragment;
import com.example.donglesettings.ui.fragment.WifiInputFragment;
import com.example.donglesettings.ui.view.WifiListDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wizard of DeviceAddActivity (A2–A7) and the deprecated DeviceSelectFragment (A11). */
@RunWith(RobolectricTestRunner.class)
public class WizardTest extends AppTestBase {
    /**
     * Capabilities of a WPA2 personal network; HAGiBiS-C in A3 gets "[ESS]" alone instead.
     */
    private static final String PSK = "[WPA2-PSK-CCMP][ESS]";
    /**
     * The permission array passed to onRequestPermissionsResult and denyPermissions, always with
     * request code 100 here.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Moves the main looper's clock by whole seconds and runs what falls due, with no real
     * waiting; it does not help work on other threads.
     */
    private static void idleFor(int seconds) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Lists the SSIDs in adapter order; every item must be a ScanResult or the cast throws.
     */
    private static List<String> ssids(Adapter a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            out.add(((ScanResult) a.getItem(i)).SSID);
        }
        return out;
    }

    /**
     * Clicks a row with no row view, as performItemClick allows, then runs the looper so the row's
     * handler and any page switch take effect.
     */
    private static void pick(Object in, int listId, int position) {
        ((ListView) find(in, listId)).performItemClick(null, position, 0);
        Host.idle();
    }

    /** "running/progress" of the page's CircleProgressBar. */
    private static String ring(Fragment f) {
        // Reads the ring's private fields: a page at work shows "true/0", a finished one
        // "false/100" whether it succeeded or failed.
        View ring = find(f, R.id.custom_progress);
        return ReflectionHelpers.getField(ring, "running") + "/" + ReflectionHelpers.getField(ring, "progress");
    }

    private static void wrongPassword() {
        // Plays Android reporting an authentication failure while joining, which both connect
        // pages treat as a wrong password.
        Host.app().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        Host.idle();
    }

    /**
     * Shows the status page as connectDevice does, without its connect call 1 s later (which would
     * POST for a null network and reach a later test).
     */
    private static void toStatusPage(DeviceAddActivity a) {
        // Sets the page index and then shows fragment 3, the WifiConnectFragment in A7, so the
        // index and the shown page agree.
        ReflectionHelpers.setField(a, "currentPage", 3);
        ReflectionHelpers.callInstanceMethod(a, "switchFragment", ReflectionHelpers.ClassParameter.from(int.class, 3));
    }

    private static void back(Activity a) {
        // Sends both halves of a back press, down then up, before running the looper.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.idle();
    }

    /** On the select page: the dongle's password and next; returns the connect page. */
    private static Fragment toConnectPage(DeviceAddActivity a, String pw) {
        // page(a) is fetched again for each step because a click can replace the fragment.
        type(page(a), R.id.dialog_device_pw, pw);
        click(page(a), R.id.dialog_btn_sure);
        // A refused password leaves the select page in place, so callers check the returned class.
        return page(a);
    }

    /** On the Wi-Fi input page: choose a network, its password, connect; returns the next page. */
    private static Fragment toWifiConnectPage(DeviceAddActivity a, String pw) {
        Fragment in = page(a);
        // Opens the network chooser; its first candidate becomes the chosen network, which in A5
        // is the strongest AP that is not the dongle.
        click(in, R.id.btn_to_choice_wifi);
        type(in, R.id.wifi_pw_input, pw);
        click(in, R.id.btn_connect);
        return page(a);
    }

    /** DeviceSelectFragment in a DeviceAddActivity, the user having granted the location permission. */
    private DeviceSelectFragment deviceSelect() {
        // Started with no intent, so it shows its own first page before the fragment is swapped
        // in.
        DeviceAddActivity a = start(DeviceAddActivity.class, null);
        DeviceSelectFragment f = new DeviceSelectFragment(a);
        // commitNow attaches the fragment and creates its view at once, so find works on it right
        // away.
        a.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, f).commitNow();
        // Calls the result handler directly as if the user granted the permission; no request
        // dialog is involved.
        f.onRequestPermissionsResult(100, LOCATION, new int[]{PERMISSION_GRANTED});
        Host.idle();
        return f;
    }

    /** On DeviceSelectFragment: tap the AP, confirm, type the password and confirm. */
    private static void connectTo(DeviceSelectFragment f, int position, String pw) {
        pick(f, R.id.wifi_listview, position);
        assertTrue(showing(R.string.dialog_connect_device_msg));
        click(dialog(), R.id.dialog_btn_sure);
        assertTrue(showing(R.string.dialog_wifi_pw_title));
        type(dialog(), R.id.edit_wifi_pw, pw);
        click(dialog(), R.id.dialog_btn_sure);
    }

    // A2
    @Test
    public void addButtonOpensTheWizardOrTheWifiDialog() {
        main();
        click(mainActivity, R.id.btn_connect_device);
        Intent i = next();
        // The add button starts DeviceAddActivity with FLAG_ACTIVITY_NEW_TASK set.
        assertEquals(DeviceAddActivity.class.getName(), i.getComponent().getClassName());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // With Wi-Fi off the same button shows a dialog instead: its confirm opens the Wi-Fi
        // settings, its cancel starts nothing.
        Host.wifi().setWifiEnabled(false);
        click(mainActivity, R.id.btn_connect_device);
        assertTrue(showing(R.string.dialog_wifi_setting_msg));
        click(dialog(), R.id.dialog_btn_sure);
        assertNull(dialog());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, next().getAction());
        click(mainActivity, R.id.btn_connect_device);
        click(dialog(), R.id.dialog_btn_cancel);
        assertNull(dialog());
        // next() takes the started intent off the queue, so null here means the cancel started
        // none.
        assertNull(next());
    }

    // A3
    @Test
    public void selectPageListsDonglesStrongestFirstAndChecksThePassword() {
        // Five APs: two HAGiBiS ones, the home network, one with an empty SSID and an open one.
        // The list keeps the three HAGiBiS APs ordered by level, B -50, C -60, A -70, and the
        // field defaults to B.
        Host.scan(Host.ap("HAGiBiS-A", -70, PSK, 2412), Host.ap(Host.HOME_SSID, -40, PSK, 2437),
                Host.ap("HAGiBiS-B", -50, PSK, 2412), Host.ap("", -30, PSK, 2412),
                Host.ap("HAGiBiS-C", -60, "[ESS]", 2412));
        DeviceAddActivity a = wizard();
        Fragment f = page(a);
        assertTrue(f instanceof DongleSelectFragment);
        assertEquals("HAGiBiS-B", text(f, R.id.dialog_device_list));
        click(f, R.id.dialog_device_list);
        WifiListDialog list = (WifiListDialog) dialog();
        assertEquals(Arrays.asList("HAGiBiS-B", "HAGiBiS-C", "HAGiBiS-A"),
                ssids(((ListView) find(list, R.id.list_wifi)).getAdapter()));
        // Picking row 2 closes the list and puts HAGiBiS-A in the field.
        pick(list, R.id.list_wifi, 2);
        assertFalse(list.isShowing());
        assertEquals("HAGiBiS-A", text(f, R.id.dialog_device_list));
        // A later scan in which A is gone does not replace the user's choice.
        Host.scan(Host.ap("HAGiBiS-B", -50, PSK, 2412));
        assertEquals("HAGiBiS-A", text(f, R.id.dialog_device_list));

        // An empty password gives a toast and no page change.
        click(f, R.id.dialog_btn_sure);
        assertEquals("请输入设备密码", toast());
        // Seven characters are refused and the select page stays; eight pass, and the connect page
        // gets the password as its "pw" argument.
        assertEquals(DongleSelectFragment.class, toConnectPage(a, "1234567").getClass());
        assertEquals("密码不能少于8位", toast());
        Fragment next = toConnectPage(a, "12345678");
        assertTrue(next instanceof DongleConnectFragment);
        assertEquals("12345678", next.getArguments().getString("pw"));
        // The chosen AP becomes the app's current dongle.
        assertEquals("HAGiBiS-A", app.getCurrentDongle().SSID);
    }

    @Test
    public void selectPageWithoutDonglesWaitsThenOffersTheSettings() {
        // Only the home network is in range, so no dongle can be selected.
        Host.scan(Host.ap(Host.HOME_SSID, -40, PSK, 2437));
        DeviceAddActivity a = wizard();
        Fragment f = page(a);
        // Next with a valid password but no dongle gives a toast.
        toConnectPage(a, "12345678");
        assertEquals("请检查投屏设备是否开启热点", toast());
        click(f, R.id.dialog_device_list);
        // Opening the list with no dongle shows a loading dialog; a scan that finds one replaces
        // it with the list and fills in the field.
        assertTrue(showing(R.string.loading));
        Host.scan(Host.ap(Host.DONGLE_SSID, -55, PSK, 5180));
        assertTrue(dialog() instanceof WifiListDialog);
        assertEquals(Host.DONGLE_SSID, text(f, R.id.dialog_device_list));

        // A scan without the dongle empties the field again.
        Host.scan(Host.ap(Host.HOME_SSID, -40, PSK, 2437));
        assertEquals("", text(f, R.id.dialog_device_list));
        click(dialog(), R.id.dialog_btn_close);
        click(f, R.id.dialog_device_list);
        // After 59 s of looper time loading still shows; at 60 s the app gives up and offers the
        // Wi-Fi settings instead.
        idleFor(59);
        assertTrue(showing(R.string.loading));
        idleFor(1);
        assertTrue(showing(R.string.dialog_connect_dongle_by_user_msg));
        click(dialog(), R.id.dialog_btn_sure);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, next().getAction());
    }

    @Test
    public void selectPageAsksForLocationThenPermission() {
        // Both location providers off: the activity shows a dialog as soon as it starts.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<DeviceAddActivity> c = launch(DeviceAddActivity.class, null);
        // Cancelling dismisses it, but each resume shows the location settings dialog again.
        click(dialog(), R.id.dialog_btn_cancel);
        assertNull(dialog());
        c.pause().resume();
        assertTrue(showing(R.string.dialog_location_setting_msg));
        click(dialog(), R.id.dialog_btn_sure);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next().getAction());

        // Location on but permission denied: resuming requests ACCESS_COARSE_LOCATION.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(app).denyPermissions(LOCATION);
        c.pause().resume();
        assertEquals(LOCATION[0], shadowOf(c.get()).getLastRequestedPermission().requestedPermissions[0]);
        Fragment f = page(c.get());
        // Empty arrays stand for an interrupted request: no dialog follows and the field stays
        // empty.
        f.onRequestPermissionsResult(100, new String[0], new int[0]); // interrupted: cancelled
        assertNull(dialog());
        assertEquals("", text(f, R.id.dialog_device_list));
        // A denial shows a warning whose confirm opens the app's details settings with a package:
        // URI.
        f.onRequestPermissionsResult(100, LOCATION, new int[]{PERMISSION_DENIED});
        assertTrue(showing(R.string.dialog_location_warn_msg));
        click(dialog(), R.id.dialog_btn_sure);
        Intent details = next();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());

        // Granting fills in the dongle from the scan phoneReady set up.
        f.onRequestPermissionsResult(100, LOCATION, new int[]{PERMISSION_GRANTED});
        Host.idle();
        assertEquals(Host.DONGLE_SSID, text(f, R.id.dialog_device_list));
        // After another denial, cancelling the warning finishes the activity.
        f.onRequestPermissionsResult(100, LOCATION, new int[]{PERMISSION_DENIED});
        click(dialog(), R.id.dialog_btn_cancel);
        assertTrue(c.get().isFinishing());
    }

    // A4 (~16 s: the app tries again after 15 s)
    @Test
    public void dongleConnectJoinsTheApThenAsksForTheWifi() {
        // Runs in real time: the test polls for the app to enable the dongle's network, then plays
        // Android joining it.
        DeviceAddActivity a = wizard();
        Fragment f = toConnectPage(a, "dongle123");
        assertTrue(f instanceof DongleConnectFragment);
        assertEquals("true/0", ring(f));
        // joinEnabled is false until a saved network matches the id the app connected to or
        // enabled; then the phone joins with PHONE_IP.
        assertTrue(Host.waitFor(() -> Host.joinEnabled(Host.PHONE_IP), 20000));
        // The saved configuration keeps the passphrase in quotes, as WifiConfiguration expects.
        assertEquals("\"dongle123\"", config(Host.DONGLE_SSID).preSharedKey);
        assertEquals(Host.PHONE_IP, app.getDongleDeviceIp());
        // Success shows the success layout, not the fail one, and stops the ring at 100; 3 s of
        // looper time later the Wi-Fi input page follows.
        assertTrue(Host.waitFor(() -> visible(f, R.id.layout_connect_success), 20000));
        assertFalse(visible(f, R.id.layout_connect_fail));
        assertEquals("false/100", ring(f));
        idleFor(3);
        assertTrue(page(a) instanceof WifiInputFragment);
    }

    @Test
    public void dongleConnectWrongPasswordGoesBackToSelect() {
        main();
        click(mainActivity, R.id.btn_connect_device);
        // launch keeps the controller so the test can pause and resume the activity.
        ActivityController<DeviceAddActivity> c = launch(DeviceAddActivity.class, next());
        DeviceAddActivity a = c.get();
        Fragment f = toConnectPage(a, "wrongpass");
        // Waits until the app has saved the dongle's network with the wrong password before the
        // failure is sent.
        assertTrue(Host.waitFor(() -> config(Host.DONGLE_SSID) != null, 5000));
        c.pause().resume(); // each resume joins again, with a new receiver
        // Exactly one of the page's receivers listens for supplicant changes after the resume, so
        // the single broadcast is handled once.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION))
                .stream().filter(r -> r instanceof DongleConnectFragment.WifiStateBroadcastReceiver).count());
        // The failure shows the fail layout and a toast, removes the saved network, and 2 s later
        // returns to the select page.
        wrongPassword();
        assertTrue(visible(f, R.id.layout_connect_fail));
        assertEquals("false/100", ring(f));
        assertEquals(app.getString(R.string.pw_error), toast());
        assertNull(config(Host.DONGLE_SSID));
        idleFor(2);
        assertTrue(page(a) instanceof DongleSelectFragment);
    }

    // A5 (and A3's skip ahead: on a dongle AP the wizard opens on the Wi-Fi input page)
    @Test
    public void wifiInputChoosesTheNetworkAndChecksTheInput() {
        main();
        // The phone is on the dongle's AP before the wizard opens, so the wizard starts on the
        // Wi-Fi input page.
        Host.join(Host.DONGLE_SSID, Host.PHONE_IP);
        Host.scan(Host.ap("Other", -30, PSK, 5180), Host.ap(Host.HOME_SSID, -40, PSK, 2437),
                Host.ap(Host.DONGLE_SSID, -20, PSK, 5180));
        app.setCurrentSSID(null);
        DeviceAddActivity a = openWizard();
        Fragment f = page(a);
        assertTrue(f instanceof WifiInputFragment);
        // The name field is not in the layout until the chooser button is pressed; then it holds
        // the first candidate, Other.
        assertNull(find(f, R.id.wifi_name));
        click(f, R.id.btn_to_choice_wifi);
        assertTrue(find(f, R.id.wifi_name).isShown());
        assertEquals("Other", text(f, R.id.wifi_name));
        click(f, R.id.wifi_name);
        // The list offers Other and HomeNet but leaves out the dongle's AP, though it is the
        // strongest at -20.
        assertEquals(Arrays.asList("Other", Host.HOME_SSID), ssids(((ListView) find(dialog(), R.id.list_wifi)).getAdapter()));
        pick(dialog(), R.id.list_wifi, 1);
        assertNull(dialog());
        assertEquals(Host.HOME_SSID, text(f, R.id.wifi_name));

        // Input is checked in order: empty name, empty password, then a password under 8
        // characters, each with its own toast.
        type(f, R.id.wifi_name, "");
        click(f, R.id.btn_connect);
        assertEquals("请输入WIFI名", toast());
        type(f, R.id.wifi_name, Host.HOME_SSID);
        click(f, R.id.btn_connect);
        assertEquals("请输入WIFI密码", toast());
        type(f, R.id.wifi_pw_input, "abc1234");
        click(f, R.id.btn_connect);
        assertEquals("密码不能少于8位", toast());
        type(f, R.id.wifi_pw_input, "abc12345");
        app.setDongleDeviceIp("127.0.0.9");
        click(f, R.id.btn_connect);
        assertTrue(showing(R.string.dialog_reconnect_device_msg));
        click(dialog(), R.id.dialog_btn_sure);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, next().getAction());
        // On the home network connect shows a dialog again; cancelling leaves the input page in
        // place.
        Host.join(Host.HOME_SSID, Host.PHONE_IP);
        click(f, R.id.btn_connect);
        click(dialog(), R.id.dialog_btn_cancel);
        assertNull(dialog());
        assertTrue(page(a) instanceof WifiInputFragment);

        // Cancel hides the name field again, and the reconnect button returns to the select page.
        click(f, R.id.btn_cancel);
        assertTrue(find(f, R.id.btn_to_choice_wifi).isShown());
        assertNull(find(f, R.id.wifi_name));
        click(f, R.id.btn_reconnect_dongle);
        assertTrue(page(a) instanceof DongleSelectFragment);
    }

    // A6 (a few seconds: the dongle's renderer is found after the UPnP restart)
    @Test
    public void wifiConnectSendsTheNetworkAndFindsTheDongle() {
        main();
        Host.join(Host.DONGLE_SSID, Host.PHONE_IP);
        Host.scan(Host.ap("Other", -30, PSK, 5180), Host.ap(Host.HOME_SSID, -40, PSK, 2437),
                Host.ap(Host.DONGLE_SSID, -55, PSK, 5180));
        DeviceAddActivity a = openWizard();
        Fragment f = toWifiConnectPage(a, "home1234");
        // On the dongle's AP, a chosen network and password lead to the status page with the
        // dongle's SSID as the device name.
        assertTrue(f instanceof WifiConnectFragment);
        assertEquals(Host.DONGLE_SSID, app.getCurrentDeviceName());
        assertEquals("true/0", ring(f));
        Handler h = ReflectionHelpers.getField(f, "weakHandler");
        // Message 3 on the page's handler is taken as the form having gone out: home SSID, its
        // password, PSK from the capabilities and 2.4G from 2437 MHz.
        assertTrue(Host.waitFor(() -> h.hasMessages(3), 20000));
        assertEquals("{ssid=HomeNet, password=home1234, flags=PSK, codeing=ascii, freq=2.4G}",
                dongle.getLastForm().toString());
        // After 6 s of looper time the test polls for the app's request to join the home network.
        idleFor(6);
        assertTrue(Host.waitFor(() -> Host.joinEnabled(Host.PHONE_IP), 20000));
        assertEquals("\"home1234\"", config(Host.HOME_SSID).preSharedKey);
        // Flag 1 is the success state: the success layout shows and the ring stops at 100.
        assertTrue(Host.waitFor(() -> app.getIsDeviceConnectSuccessFlag() == 1, 20000));
        assertTrue(visible(f, R.id.layout_connect_success));
        assertEquals("false/100", ring(f));
    }

    @Test
    public void wifiConnectFailsAfter120Seconds() {
        main();
        Host.join(Host.DONGLE_SSID, Host.PHONE_IP);
        DeviceAddActivity a = openWizard();
        Fragment f = toWifiConnectPage(a, "home1234");
        Handler h = ReflectionHelpers.getField(f, "weakHandler");
        assertTrue(Host.waitFor(() -> h.hasMessages(3), 20000));
        // With no renderer found, the flag stays -1 for 119 s of looper time and turns 0 at 120 s,
        // showing the fail layout.
        idleFor(119);
        assertEquals(-1, app.getIsDeviceConnectSuccessFlag());
        idleFor(1);
        assertEquals(0, app.getIsDeviceConnectSuccessFlag());
        assertTrue(visible(f, R.id.layout_connect_fail));
        assertEquals("false/100", ring(f));

        // without a chosen network the placeholder name goes out, and the page polls till it fails
        DeviceAddActivity b = start(DeviceAddActivity.class, null);
        // A fresh activity forced onto the status page and given a null network name.
        toStatusPage(b);
        WifiConnectFragment g = (WifiConnectFragment) page(b);
        g.connect(null, "home1234");
        Handler gh = ReflectionHelpers.getField(g, "weakHandler");
        assertTrue(Host.waitFor(() -> gh.hasMessages(3), 20000));
        assertEquals("please-select-wifi", dongle.getLastForm().get("ssid"));
        idleFor(120);
        assertTrue(visible(g, R.id.layout_connect_fail));
    }

    // A7
    @Test
    public void backKeyRules() {
        DeviceAddActivity a = wizard();
        // toConnectDongle and toWifiInputPage switch pages directly, without input.
        a.toConnectDongle("dongle123");
        assertTrue(page(a) instanceof DongleConnectFragment);
        // Back from the connect page and from the Wi-Fi input page both return to the select page.
        back(a);
        assertTrue(page(a) instanceof DongleSelectFragment);
        a.toWifiInputPage();
        back(a);
        assertTrue(page(a) instanceof DongleSelectFragment);
        toStatusPage(a);
        assertTrue(page(a) instanceof WifiConnectFragment);
        assertEquals(-1, app.getIsDeviceConnectSuccessFlag());
        // On the status page back depends on the success flag: -1 returns to Wi-Fi input, 0
        // finishes the wizard only, 1 finishes MainActivity as well.
        back(a);
        assertTrue(page(a) instanceof WifiInputFragment);
        toStatusPage(a);
        app.setIsDeviceConnectSuccessFlag(0);
        back(a);
        assertTrue(a.isFinishing());
        assertFalse(mainActivity.isFinishing());

        DeviceAddActivity b = start(DeviceAddActivity.class, null);
        toStatusPage(b);
        app.setIsDeviceConnectSuccessFlag(1);
        back(b);
        assertTrue(b.isFinishing() && mainActivity.isFinishing());

        DeviceAddActivity c = start(DeviceAddActivity.class, null);
        // On the first page back finishes the wizard.
        back(c);
        assertTrue(c.isFinishing());
    }

    // A11
    @Test
    public void deviceSelectConnectsAndRetriesAWrongPassword() throws InterruptedException {
        Host.scan(Host.ap("HAGiBiS-A", -70, PSK, 2412), Host.ap(Host.HOME_SSID, -40, PSK, 2437),
                Host.ap("HAGiBiS-B", -50, PSK, 2412));
        DeviceSelectFragment f = deviceSelect();
        DeviceAddActivity a = (DeviceAddActivity) f.getActivity();
        ListView list = (ListView) find(f, R.id.wifi_listview);
        // The select page lists only the HAGiBiS APs, strongest first.
        assertEquals(Arrays.asList("HAGiBiS-B", "HAGiBiS-A"), ssids(list.getAdapter()));
        // A new scan adds HAGiBiS-D at -80; the fragment's scan thread picks it up on its own
        // schedule.
        Host.scan(Host.ap("HAGiBiS-A", -70, PSK, 2412), Host.ap("HAGiBiS-D", -80, PSK, 2412),
                Host.ap("HAGiBiS-B", -50, PSK, 2412));
        Thread.sleep(5000); // the scan thread's pass: the list changes only together with the view's refresh
        // Adapter and ListView counts must agree before the posted refresh runs; after it, D comes
        // last.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        Host.idle();
        assertEquals(Arrays.asList("HAGiBiS-B", "HAGiBiS-A", "HAGiBiS-D"), ssids(list.getAdapter()));
        // An empty password brings the password dialog back; seven characters get the length
        // toast.
        connectTo(f, 1, "");
        assertTrue(showing(R.string.dialog_wifi_pw_title));
        type(dialog(), R.id.edit_wifi_pw, "1234567");
        click(dialog(), R.id.dialog_btn_sure);
        assertEquals("密码不能少于8位", toast());
        type(dialog(), R.id.edit_wifi_pw, "wrongpass");
        // A wrong password of valid length saves the network with it and shows loading until the
        // failure.
        click(dialog(), R.id.dialog_btn_sure);
        assertTrue(showing(R.string.loading));
        assertEquals("\"wrongpass\"", config("HAGiBiS-A").preSharedKey);

        // The failure removes the saved network and opens a retry dialog with the wrong-password
        // text.
        wrongPassword();
        assertNull(config("HAGiBiS-A"));
        Dialog retry = dialog();
        assertTrue(Host.texts(retry.getWindow().getDecorView()).contains("密码错误，请重新输入"));
        type(retry, R.id.edit_wifi_pw, "dongle123");
        // The retry saves the new password; once the phone joins, the page moves to Wi-Fi input
        // with a toast naming the AP.
        click(retry, R.id.dialog_btn_sure);
        assertEquals("\"dongle123\"", config("HAGiBiS-A").preSharedKey);
        assertTrue(Host.joinEnabled(Host.PHONE_IP));
        assertTrue(Host.waitFor(() -> page(a) instanceof WifiInputFragment, 5000));
        assertEquals("连接成功：HAGiBiS-A", toast());
    }

    // A4 and A11 timeouts, both in real time (~31 s together; the wait allows for a busy PoolThread)
    @Test
    public void connectPagesTimeOut() {
        // The wizard's connect page and a DeviceSelectFragment in a second activity both wait, so
        // one real-time wait covers both timeouts.
        DeviceAddActivity a = wizard();
        Fragment f = toConnectPage(a, "dongle123");
        // B at -50 is stronger than the dongle at -55, so row 0 is HAGiBiS-B.
        Host.scan(Host.ap(Host.DONGLE_SSID, -55, PSK, 5180), Host.ap("HAGiBiS-B", -50, PSK, 2412));
        DeviceSelectFragment old = deviceSelect();
        connectTo(old, 0, "dongle123");
        assertTrue(showing(R.string.loading));
        Dialog progress = dialog();
        assertTrue(config("HAGiBiS-B") != null);

        // No join is played: the old page's progress dialog closes back to the confirm dialog with
        // a timeout toast, both saved networks are removed and the connect page fails.
        assertTrue(Host.waitFor(() -> showing(R.string.dialog_connect_device_msg) && !progress.isShowing(), 60000));
        assertEquals("连接超时，请重新连接", toast());
        assertNull(config("HAGiBiS-B"));
        assertTrue(visible(f, R.id.layout_connect_fail));
        assertEquals("false/100", ring(f));
        assertNull(config(Host.DONGLE_SSID));
        click(dialog(), R.id.dialog_btn_cancel);
        // After the failure the wizard is back on the select page.
        assertTrue(page(a) instanceof DongleSelectFragment);
    }
}

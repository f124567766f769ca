package com.example.donglesettings;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part in tests and runs, done through Robolectric's shadows: Wi-Fi, location,
 * permission, scan results, and joining a network.
 */
public class Host {
    public static final String DONGLE_SSID = "HAGiBiS-5G-1234";
    public static final String HOME_SSID = "HomeNet";
    /** On the dongle's AP or the home network, the gateway is 127.0.0.1: the dongle stand-in. */
    public static final String PHONE_IP = "127.0.0.5";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    /** Wi-Fi and location on, permission granted, the dongle's AP and the home network in range. */
    public static void phoneReady() {
        shadowOf(wifi()).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        scan(ap(HOME_SSID, -40, "[WPA2-PSK-CCMP][ESS]", 2437), ap(DONGLE_SSID, -55, "[WPA2-PSK-CCMP][ESS]", 5180));
    }

    public static ScanResult ap(String ssid, int level, String caps, int freq) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = "02:00:00:00:00:" + Integer.toHexString(0x10 + (ssid.hashCode() & 0x3f));
        r.level = level;
        r.capabilities = caps;
        r.frequency = freq;
        return r;
    }

    public static void scan(ScanResult... results) {
        shadowOf(wifi()).setScanResults(new ArrayList<>(Arrays.asList(results)));
        app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
    }

    /** The phone joins ssid with ip and Android broadcasts the new connectivity. */
    public static void join(String ssid, String ip) {
        try {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setInetAddress(InetAddress.getByName(ip));
            shadowOf(wifi()).setConnectionInfo(info);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(ni).setExtraInfo("\"" + ssid + "\"");
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ni);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /**
     * The phone joins the network the app asked for last, as Android would: the one it connected to
     * by id (WifiManager.connect, which the app reaches by reflection; every join clears it), else
     * the one it enabled.
     */
    public static boolean joinEnabled(String ip) {
        int id = wifi().getConnectionInfo().getNetworkId();
        if (id == -1 && shadowOf(wifi()).getLastEnabledNetwork() != null) {
            id = shadowOf(wifi()).getLastEnabledNetwork().first;
        }
        for (android.net.wifi.WifiConfiguration c : wifi().getConfiguredNetworks()) {
            if (c.networkId == id) {
                try {
                    Thread.sleep(100); // lets the app's connect call on its own thread finish first
                } catch (InterruptedException e) {
                    return false;
                }
                join(c.SSID.replace("\"", ""), ip);
                return true;
            }
        }
        return false;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, in steps of stepMs of its clock, while real time passes, until cond holds. */
    public static boolean waitFor(BooleanSupplier cond, long realMs, long stepMs) {
        long end = System.currentTimeMillis() + realMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(stepMs));
            if (cond.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return cond.getAsBoolean();
    }

    public static boolean waitFor(BooleanSupplier cond, long realMs) {
        return waitFor(cond, realMs, 20);
    }

    public static List<String> texts(android.view.View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(android.view.View v, List<String> out) {
        if (v.getVisibility() != android.view.View.VISIBLE) {
            return;
        }
        if (v instanceof android.widget.TextView) {
            CharSequence t = ((android.widget.TextView) v).getText();
            CharSequence h = ((android.widget.TextView) v).getHint();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            } else if (h != null) {
                out.add("[" + h + "]");
            }
        }
        if (v instanceof android.view.ViewGroup && !(v instanceof android.widget.AdapterView)) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}

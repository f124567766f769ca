/*
 * Checks the app code that sits on the UPnP delegate: DsApp's device lists and listeners, the app
 * page fragment, WifiConnectService and the HTTP helpers. Device reports are injected by posting
 * to DsApp's private handler and then calling Host.idle. The HTTP tests run a JDK HttpServer on a
 * free loopback port, stopped in finally; replies that arrive on other threads go through blocking
 * queues polled with a timeout.
 */
package com.example.donglesettings;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.example.donglesettings.bean.AppBean;
import com.example.donglesettings.http.CloudConnector;
import com.example.donglesettings.http.MyHttpUtils;
import com.example.donglesettings.http.SimpleRequest;
import com.example.donglesettings.service.WifiConnectService;
import com.example.donglesettings.ui.activity.DeviceAddActivity;
import com.example.donglesettings.ui.activity.DeviceListener;
import com.example.donglesettings.ui.adapter.FragmentAdapter;
import com.example.donglesettings.ui.fragment.AppFragment;
import com.example.donglesettings.ui.fragment.DongleAddFragment;
import com.example.donglesettings.utils.NetworkUtils;
import com.evmenex.droidsender.delegate.Global;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device list (A8), the app page (A9), WifiConnectService (A10) and the HTTP helpers (A12). */
@RunWith(RobolectricTestRunner.class)
public class AppPagesTest extends AppTestBase {

    /**
     * Loopback device with no DLNA data; the tests vary only its name.
     */
    private static Global.DeviceObj device(String name) {
        return new Global().new DeviceObj(2, 1, name, "127.0.0.1", "", false, null, "", "");
    }

    private static List<String> names(List<Global.DeviceObj> list) {
        List<String> out = new ArrayList<>();
        for (Global.DeviceObj d : list) {
            out.add(d.hostname);
        }
        return out;
    }

    /** What the UPnP delegate sends: message 4098 with the devices found, to DsApp's handler. */
    private void report(int what, Object devices) {
        // The private weakHandler field is read by reflection, so renaming it breaks these tests
        // at run time rather than at compile time.
        Handler h = ReflectionHelpers.getField(app, "weakHandler");
        h.obtainMessage(what, devices).sendToTarget();
        Host.idle();
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.getRequestBody().readAllBytes();
        // In the JDK server a length of 0 means a chunked body, which is how the empty 202 reply
        // is sent; -1 would mean no body.
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    // A8
    @Test
    public void deviceListKeepsDonglesAndTellsEveryListener() {
        List<List<String>> told1 = new ArrayList<>();
        List<List<String>> told2 = new ArrayList<>();
        DeviceListener l1 = list -> told1.add(names(list));
        DeviceListener l2 = list -> told2.add(names(list));
        app.addDeviceListener(l1);
        app.addDeviceListener(l2);
        // Five names go in and two stay: as the expected list shows, DsApp keeps only names with
        // the exact-case prefix of the kept two, dropping the null, the unrelated and the
        // differently cased one, and tells each listener once.
        report(4098, new ArrayList<>(Arrays.asList(device("HAGiBiS-5G-1234"), device(null),
                device("Living room TV"), device("HAGiBIS-case"), device("HAGiBiS-2"))));
        List<String> dongles = Arrays.asList("HAGiBiS-5G-1234", "HAGiBiS-2");
        assertEquals(dongles, names(app.getDmrList()));
        assertEquals(Collections.singletonList(dongles), told1);
        assertEquals(Collections.singletonList(dongles), told2);

        app.removeDeviceListener(l2);
        // A null 4098 and a 4097 report change neither the list nor the listeners.
        report(4098, null);
        report(4097, new ArrayList<>(Collections.singletonList(device("HAGiBiS-media"))));
        assertEquals(dongles, names(app.getDmrList()));
        // A later 4098 replaces the list rather than adding to it, and only l1, still registered,
        // hears it.
        report(4098, new ArrayList<>(Collections.singletonList(device("HAGiBiS-3"))));
        assertEquals(Collections.singletonList("HAGiBiS-3"), names(app.getDmrList()));
        assertEquals(2, told1.size());
        assertEquals(1, told2.size());
    }

    // A9
    @Test
    public void appPageLaunchesOrSearchesAppsListsDevicesAndAdds() {
        main();
        app.stopUpnpService();
        Host.idle();
        AppFragment f = new AppFragment(null);
        mainActivity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, f).commitNow();
        GridView grid = (GridView) find(f, R.id.gridview);
        ListAdapter apps = grid.getAdapter();
        assertEquals(13, apps.getCount());
        assertEquals("爱奇艺", ((AppBean) apps.getItem(0)).getAppName());
        assertEquals("tv.danmaku.bili", ((AppBean) apps.getItem(4)).getPkgName());

        // The first entry's app is not installed, so clicking opens a market search for its name,
        // URI-encoded.
        apps.getView(0, null, grid).performClick();
        Intent search = next();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertEquals("market://search?q=" + android.net.Uri.encode("爱奇艺"), search.getDataString());
        // Once the package manager has a launcher activity for the fifth entry's package, clicking
        // that entry starts it instead.
        ComponentName bili = new ComponentName("tv.danmaku.bili", "tv.danmaku.bili.MainActivityV2");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(bili);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(bili, launcher);
        apps.getView(4, null, grid).performClick();
        assertEquals(bili, next().getComponent());

        assertTrue(!visible(f, R.id.btn_title_bar_device_list) && !visible(f, R.id.device_listview));
        // One kept dongle among two reported devices makes the device button appear; the list it
        // toggles shows only that dongle.
        report(4098, new ArrayList<>(Arrays.asList(device("HAGiBiS-5G-1234"), device("Living room TV"))));
        assertTrue(visible(f, R.id.btn_title_bar_device_list));
        click(f, R.id.btn_title_bar_device_list);
        assertTrue(visible(f, R.id.device_listview));
        assertEquals(1, ((ListView) find(f, R.id.device_listview)).getAdapter().getCount());
        click(f, R.id.btn_title_bar_device_list);
        assertTrue(!visible(f, R.id.device_listview));

        click(f, R.id.btn_title_bar_add_device);
        assertEquals(DeviceAddActivity.class.getName(), next().getComponent().getClassName());
        // With Wi-Fi off, the add button shows the Wi-Fi settings dialog and starts no activity.
        Host.wifi().setWifiEnabled(false);
        click(f, R.id.btn_title_bar_add_device);
        assertTrue(showing(R.string.dialog_wifi_setting_msg));
        assertNull(next());
    }

    // A10
    @Test
    public void wifiConnectServiceJoinsTheNetwork() {
        // A password without an ssid configures no network.
        Robolectric.buildService(WifiConnectService.class, new Intent().putExtra("pw", "secret123"))
                .create().startCommand(0, 1);
        assertTrue(Host.wifi().getConfiguredNetworks().isEmpty());
        // a sticky restart after the process was killed brings a null intent
        Robolectric.buildService(WifiConnectService.class).create().get().onStartCommand(null, 0, 2);
        // With ssid, pw and the PSK type, the network is stored with the password in double
        // quotes, enabled and connected.
        Intent i = new Intent(app, WifiConnectService.class).putExtra("ssid", "Office")
                .putExtra("pw", "secret123").putExtra("type", NetworkUtils.SECURITY_PSK);
        Robolectric.buildService(WifiConnectService.class, i).create().startCommand(0, 1);
        WifiConfiguration c = config("Office");
        assertEquals("\"secret123\"", c.preSharedKey);
        assertEquals(WifiConfiguration.Status.ENABLED, c.status);
        assertEquals(c.networkId, Host.wifi().getConnectionInfo().getNetworkId());
        assertTrue(Host.joinEnabled("127.0.0.6"));
        assertEquals("Office", NetworkUtils.getCurrentSSID(app));
    }

    // A12
    @Test
    public void simpleRequestGivesTheStatusCode() throws Exception {
        main();
        LinkedBlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        // Port 0 lets the system choose a free port, read back through getAddress().
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            bodies.add(ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply(ex, 202, new byte[0]);
        });
        s.start();
        try {
            // Listeners run on another thread, so results pass through a blocking queue; an error
            // puts -1 there.
            LinkedBlockingQueue<Integer> codes = new LinkedBlockingQueue<>();
            String url = "http://127.0.0.1:" + s.getAddress().getPort() + "/set";
            CloudConnector.getInstance().addRequest(new SimpleRequest(url, codes::add, e -> codes.add(-1),
                    Collections.singletonMap("ssid", "Home Net")));
            // poll gives null after 10 s without a reply, which fails the comparison.
            assertEquals(Integer.valueOf(202), codes.poll(10, TimeUnit.SECONDS));
            // The space in the value is sent as +.
            assertEquals("POST ssid=Home+Net&", bodies.poll()); // Volley ends each pair with &
        } finally {
            s.stop(0);
        }
    }

    @Test
    public void postHelpersRetryAndUnzip() throws Exception {
        AtomicInteger flaky = new AtomicInteger();
        AtomicInteger failing = new AtomicInteger();
        LinkedBlockingQueue<String> seen = new LinkedBlockingQueue<>();
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/gzip", ex -> {
            seen.add(ex.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (GZIPOutputStream z = new GZIPOutputStream(b)) {
                z.write("first\nsecond".getBytes(StandardCharsets.UTF_8));
            }
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
            reply(ex, 200, b.toByteArray());
        });
        s.createContext("/flaky", ex -> reply(ex, flaky.getAndIncrement() == 0 ? 500 : 200, "again".getBytes()));
        s.createContext("/fail", ex -> {
            failing.incrementAndGet();
            reply(ex, 500, "no".getBytes());
        });
        s.createContext("/ok", ex -> reply(ex, 200, "OK".getBytes()));
        s.start();
        String base = "http://127.0.0.1:" + s.getAddress().getPort();
        try {
            // sendPost undoes the gzip encoding and joins lines without separators, so
            // first\nsecond reads firstsecond; the form content type gets ;charset=UTF-8 appended.
            assertEquals("firstsecond", MyHttpUtils.sendPost(base + "/gzip", "a=1", "application/x-www-form-urlencoded", 0));
            assertEquals("application/x-www-form-urlencoded;charset=UTF-8 a=1", seen.poll());
            // The last argument allows retries: /flaky answers 500 once then 200, so two requests
            // are made.
            assertEquals("again", MyHttpUtils.sendPost(base + "/flaky", "a=1", "", 2));
            assertEquals(2, flaky.get());
            // With 2 retries a server that always fails is asked three times and the result is
            // empty; the counter is then reset to 0.
            assertEquals("", MyHttpUtils.sendPost(base + "/fail", "a=1", "", 2));
            assertEquals(3, failing.getAndSet(0));

            MyHttpUtils http = MyHttpUtils.getInstance();
            // sendPostMessage maps outcomes to strings: 0 on success, the negated status on an
            // error response and -1 when no connection is made; it also asks /fail three times,
            // taking the counter from 0 to 3.
            assertEquals("0", http.sendPostMessage(base + "/ok", "Home Net", "pw", "PSK", "ascii", "5G"));
            assertEquals("-500", http.sendPostMessage(base + "/fail", "Home Net", "pw", "PSK", "ascii", "5G"));
            assertEquals(3, failing.get());
            assertEquals("-1", http.sendPostMessage("http://127.0.0.1:1/", "Home Net", "pw", "PSK", "ascii", "5G"));
        } finally {
            s.stop(0);
        }
    }

    @Test
    public void fragmentAdapterShowsTheFirstPage() {
        FragmentActivity a = start(FragmentActivity.class, null);
        ViewPager pager = new ViewPager(a);
        pager.setId(R.id.fragment_container);
        a.setContentView(pager);
        Fragment one = new DongleAddFragment(null);
        Fragment two = new DongleAddFragment(null);
        FragmentAdapter adapter = new FragmentAdapter(a.getSupportFragmentManager(), Arrays.asList(one, two), a);
        pager.setAdapter(adapter);
        // Waits for the first page's view; the result isn't asserted, but the later getView calls
        // would then fail.
        Host.waitFor(() -> one.getView() != null, 1000);
        assertEquals(2, adapter.getCount());
        assertSame(two, adapter.getItem(1));
        // A null fragment list counts as no pages.
        assertEquals(0, new FragmentAdapter(a.getSupportFragmentManager(), null, a).getCount());
        assertEquals(0, pager.getCurrentItem());
        assertSame(pager, one.getView().getParent());
        // Only the current page has the user-visible hint set.
        assertTrue(one.getUserVisibleHint() && !two.getUserVisibleHint());
        assertNotNull(find(one, R.id.btn_connect_device));
    }
}

/*
 * Lists nearby Wi-Fi networks whose SSID contains the marker text checked in wifiListFilter,
 * strongest signal first, and lets the user join one. It moves on through the listener once the
 * phone is on such a network. After permissions are granted, it registers a supplicant-state
 * receiver, fills the list, starts a thread that posts message 1 every 4 seconds to rescan on the
 * handler, and starts a one-second timer. Tapping a network opens a confirm dialog, then either
 * connects at once or asks for a password; both paths show the progress dialog and set
 * timeOutIndex to 0. The timer, the receiver and the handler share timeOutIndex,
 * currentWifiConfiguration and currentScanResult: message 0 ends an attempt after 30 ticks,
 * message 2 reports success, and an authentication error reopens the password dialog.
 */
package com.example.donglesettings.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.donglesettings.R;
import com.example.donglesettings.ui.adapter.WifiAdapter;
import com.example.donglesettings.utils.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@Deprecated
public class DeviceSelectFragment extends BaseFragment implements View.OnClickListener {
    private WifiAdapter mWifiAdapter;
    private ListView wifiListView;
    /**
     * Passed to the adapter and refilled in place by checkWifiScanList rather than replaced, so
     * notifyDataSetChanged shows the new contents.
     */
    private List<ScanResult> wifiList = new ArrayList<>();
    private WifiStateBroadcastReceiver mWifiStateBroadcastReceiver;
    private Dialog mProgressBar;
    /**
     * Volatile because the scan thread reads it in its loop while onDestroyView sets it.
     */
    private volatile boolean isDestroy = false;
    /**
     * Timer and scan-thread work is posted here as messages 0, 1 and 2, so the UI changes run on
     * the handler's looper instead of on those threads.
     */
    private WeakHandler<DeviceSelectFragment> weakHandler = new WeakHandler<>(this);
    /**
     * Set only after a password connect, so open networks leave it null and skip config removal on
     * timeout or authentication error.
     */
    private WifiConfiguration currentWifiConfiguration = null;
    /**
     * Kept from the confirm dialog so the receiver can reopen the password dialog for the same
     * network.
     */
    private ScanResult currentScanResult = null;
    /**
     * -1 means no connect is pending; 0 starts a count that the timer raises once a second, and
     * reaching 30 (about 30 seconds) posts the timeout.
     */
    private volatile int timeOutIndex = -1;
    private Timer timer = null;
    /**
     * Set by message 2 so the timer posts success only once.
     */
    private boolean isNext = false;

    @Override
    public void onDestroyView() {
        // Set first so the scan loop exits when it next wakes.
        isDestroy = true;
        stopTimer();
        super.onDestroyView();
        try {
            // Interrupting wakes the thread from its 4-second sleep; any exception here is ignored
            // so teardown still reaches the receiver and the handler.
            scanWifiThread.interrupt();
            scanWifiThread.stop();
        } catch (Exception e) {
        }
        // The receiver exists only after permissions succeed, so it can be null here.
        if (mWifiStateBroadcastReceiver != null)
            getActivity().unregisterReceiver(mWifiStateBroadcastReceiver);
        // Drops queued 0, 1 and 2 messages so none run against a destroyed view.
        weakHandler.removeCallbacksAndMessages(null);
    }

    public DeviceSelectFragment(Listener listener) {
        super(listener);
    }

    /**
     * Runs every second on the Timer thread. The success check runs on every tick, even when no
     * connect is pending.
     */
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            String currentSSID = NetworkUtils.getCurrentSSID(getContext());
            // Success needs the SSID to start with the marker, while the list keeps any SSID that
            // contains it.
            if (currentSSID.startsWith("HAGiBiS") && !isNext)
                weakHandler.sendEmptyMessage(2);
            if (timeOutIndex == -1)
                return;
            timeOutIndex++;
            // Exact equality posts the timeout once: at 30 the handler resets the count to -1, so
            // later ticks return early.
            if (timeOutIndex == 30)
                weakHandler.sendEmptyMessage(0);
        }
    };

    @Override
    protected void initView(ViewGroup parent, Bundle savedInstanceState) {
        wifiListView = rootView.findViewById(R.id.wifi_listview);
        mProgressBar = createProgressBar();
    }

    private void showProgressBar() {
        if (mProgressBar.isShowing())
            return;
        mProgressBar.show();
    }

    private void hideProgressBar() {
        if (mProgressBar.isShowing())
            mProgressBar.dismiss();
    }

    /**
     * Inner class, so it reads the fragment's fields directly; the weak host is only checked for
     * null before a message is handled.
     */
    private class WeakHandler<T> extends Handler {
        private final WeakReference<T> host;

        public WeakHandler(T host) {
            this.host = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(Message msg) {
            if (host.get() == null)
                return;
            switch (msg.what) {
                case 0:
                    if (currentWifiConfiguration != null)
                        NetworkUtils.removeWifiConfig(getActivity(),currentWifiConfiguration);
                    hideProgressBar();
                    // Stops the timer's count so no second timeout fires.
                    timeOutIndex = -1;
                    Toast.makeText(getActivity(), "连接超时，请重新连接", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    checkWifiScanList();
                    mWifiAdapter.notifyDataSetChanged();
                    break;
                case 2: {
                    // Clearing the config also makes a late authentication-error broadcast return
                    // early.
                    isNext = true;
                    hideProgressBar();
                    timeOutIndex = -1;
                    String currentSSID = NetworkUtils.getCurrentSSID(getActivity());
                    Toast.makeText(getActivity(), "连接成功：" + currentSSID, Toast.LENGTH_SHORT).show();
                    currentWifiConfiguration = null;
                    if (listener != null)
                        listener.toWifiInputPage();
                    break;
                }
            }
        }
    }

    /**
     * Cancels any earlier timer, then ticks first after 1 second and every 1 second after that.
     */
    private void startTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timeOutIndex = -1;
        timer = new Timer();
        timer.schedule(timerTask, 1000, 1000);
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
        }
        timeOutIndex = -1;
    }

    private Dialog createDialog(ScanResult scanResult) {
        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_infoImgDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_connect_device);
        dialog.findViewById(R.id.dialog_btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                currentScanResult = scanResult;
                // SECURITY_NONE goes straight to connecting; other values go through the password
                // dialog.
                int security = NetworkUtils.getSecurity(scanResult);
                // SECURITY_NONE connects at once with an empty password. Any other value asks for a
                // password first.
                if (security == NetworkUtils.SECURITY_NONE) {
                    showProgressBar();
                    NetworkUtils.connectWifi(getActivity(), scanResult.SSID, "", security);
                    // Armed after the call with no saved config, so a timeout here only hides the
                    // dialog and warns.
                    timeOutIndex = 0;
                } else {
                    // A null message keeps the layout's own title.
                    createWifiPwInputDialog(scanResult,null).show();
                }
            }
        });
        dialog.findViewById(R.id.dialog_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    private Dialog createProgressBar() {
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_infoImgDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_progressbar);
        return dialog;
    }

    /**
     * Builds the password prompt; msg replaces the title, as the receiver does for a
     * wrong-password retry.
     */
    private Dialog createWifiPwInputDialog(final ScanResult scanResult, String msg) {
        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_infoImgDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_wifi_pw_input);
        final EditText editText = dialog.findViewById(R.id.edit_wifi_pw);
        TextView title = dialog.findViewById(R.id.text_wifi_pw_input_title);
        if (msg != null)
            title.setText(msg);
        dialog.findViewById(R.id.dialog_btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = editText.getText().toString();
                // Empty input does nothing and the dialog stays open; 1 to 7 characters, such as
                // "abc1234", shows a toast and also keeps it open.
                if (TextUtils.isEmpty(password))
                    return;
                if (password.length() < 8) {
                    Toast.makeText(getActivity(), "密码不能少于8位", Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog.dismiss();
                showProgressBar();
                NetworkUtils.connectWifi(getActivity(), scanResult.SSID, password, NetworkUtils.getSecurity(scanResult));
                // Looked up after connectWifi so the saved config can be removed later on timeout
                // or authentication error.
                currentWifiConfiguration = NetworkUtils.getExistWifiConfig(getActivity(), scanResult.SSID);
                timeOutIndex = 0;
            }
        });
        dialog.findViewById(R.id.dialog_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_device_select;
    }

    @Override
    protected void onRequestPermissionsSuccess(int requestCode) {
        super.onRequestPermissionsSuccess(requestCode);
        registerReceiver(getActivity());
        scanWifiInfo();
        // Guard keeps a repeated grant from restarting the timeout count.
        if (timer == null)
            startTimer();
    }

    private void scanWifiInfo() {
        checkWifiScanList();
        // The adapter and click listener are set up only on the first call; later calls just
        // refresh the list.
        if (mWifiAdapter == null) {
            mWifiAdapter = new WifiAdapter(getActivity(), wifiList);
            wifiListView.setAdapter(mWifiAdapter);
            wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String currentSSID = NetworkUtils.getCurrentSSID(getActivity());
                    String SSID = wifiList.get(position).SSID;
                    // Tapping the network the phone is already on does nothing.
                    if (SSID.equals(currentSSID))
                        return;
                    createDialog(wifiList.get(position)).show();
                }
            });
        }
        // A Java Thread can be started only once, so a running scan thread is left alone.
        if (!scanWifiThread.isAlive())
            scanWifiThread.start();
    }

    private void checkWifiScanList() {
        // Returns early when the fragment is detached, since this also runs for a queued message 1.
        if (getActivity() == null)
            return;
        // startScan is asynchronous, so getScanResults returns the latest results already
        // available, not this scan's.
        WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true); // 强制打开WIFI
        wifiManager.startScan();
        wifiList.clear();
        List<ScanResult> scanResults = wifiManager.getScanResults();
        if (scanResults != null)
            wifiList.addAll(scanResults);
        // Sorting before filtering keeps the strongest-first order, since removeAll keeps the
        // order of the remaining entries.
        sortByLevel(wifiList);
        wifiListFilter();
    }

    @Override
    public void onClick(View v) {
    }


    @SuppressLint("NewApi")
    private void wifiListFilter() {
        // Unwanted entries are gathered first and removed in one removeAll, so wifiList is not
        // changed while it is being iterated.
        List<ScanResult> wifiFilterList = new ArrayList<>();
        for (ScanResult scanResult : wifiList) {
            if (scanResult == null || TextUtils.isEmpty(scanResult.SSID))
                wifiFilterList.add(scanResult);
            else if (!scanResult.SSID.contains("HAGiBiS"))
                wifiFilterList.add(scanResult);
        }
        wifiList.removeAll(wifiFilterList);
    }

    /**
     * Rescans every 4 seconds until isDestroy is set. It posts message 1 so the list is refilled
     * and the adapter refreshed on the main thread.
     */
    private Thread scanWifiThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (!isDestroy) {
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                weakHandler.sendEmptyMessage(1);
            }
        }
    });

    private void sortByLevel(List<ScanResult> list) {
        Collections.sort(list, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult lhs, ScanResult rhs) {
                // Descending by level: for -40 and -70 it returns -70 - (-40) = -30, so -40 comes
                // first.
                return rhs.level - lhs.level;
            }
        });
    }

    private void registerReceiver(Context context) {
        mWifiStateBroadcastReceiver = new WifiStateBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        context.registerReceiver(mWifiStateBroadcastReceiver, intentFilter);
    }

    public class WifiStateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || context == null)
                return;
            String action = intent.getAction();
            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                // Any other value, including the default when the extra is missing, is ignored.
                int errorCode = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 123);
                // 在验证加密方式的时候出错
                if (errorCode == WifiManager.ERROR_AUTHENTICATING) {
                    // The progress dialog is hidden on every authentication error, even with no
                    // password attempt pending.
                    hideProgressBar();
                    // Only a password connect that has not yet timed out or succeeded gets a
                    // retry.
                    if (currentWifiConfiguration == null)
                        return;
                    if(timeOutIndex == -1)
                        return;
                    // Disarms the count first so the timer cannot also report a timeout for this
                    // attempt.
                    timeOutIndex = -1;
                    NetworkUtils.removeWifiConfig(getActivity(), currentWifiConfiguration);
                    currentWifiConfiguration = null;
                    createWifiPwInputDialog(currentScanResult,"密码错误，请重新输入").show();
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

            }
        }
    }


}

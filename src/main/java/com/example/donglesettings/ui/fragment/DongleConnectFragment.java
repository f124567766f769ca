/*
 * Drives the step that joins the phone to the chosen dongle's hotspot and shows success or failure
 * on screen. onResume calls checkLocation, and once onRequestPermissionsSuccess fires the view is
 * reset, a Wi‑Fi state receiver is registered, and either a delayed success check is posted or a
 * background connect loop starts. The loop, the receiver and the UI talk through WeakHandler
 * messages: 0 means the retries ran out, 1 returns to the select page, and 2 checks the current
 * SSID and moves on to Wi‑Fi input after 3 seconds. The volatile isPwError and isDestroy flags and
 * connectThreadMap let the UI thread stop loops that are running.
 */
package com.example.donglesettings.ui.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.donglesettings.R;
import com.example.donglesettings.http.PoolThread;
import com.example.donglesettings.ui.view.CircleProgressBar;
import com.example.donglesettings.utils.AppUtils;
import com.example.donglesettings.utils.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class DongleConnectFragment extends BaseFragment implements View.OnClickListener {
    private CircleProgressBar circleProgressBar;
    private ImageView wifiIcon;
    private TextView title;
    private LinearLayout successLayout, failLayout;
    /**
     * Created with the fragment, so the Handler uses the looper of the thread that constructs it;
     * the pool thread and the receiver post to it, and the UI work runs there.
     */
    private WeakHandler<DongleConnectFragment> weakHandler = new WeakHandler<>(this);
    private boolean isNext = false;
    /**
     * The receiver sets this on an authentication error and the pool thread reads it, hence
     * volatile; it ends the connect loop and keeps the error handling from running twice.
     */
    private volatile boolean isPwError = false;
    /**
     * Set in onDestroyView so that each running connect loop exits at its next check.
     */
    private volatile boolean isDestroy = false;
    private WifiStateBroadcastReceiver mWifiStateBroadcastReceiver;
    /**
     * Maps each connect loop's start time to whether it may keep running; onPause sets every entry
     * to false, and a later attempt adds a new true entry.
     */
    private ConcurrentHashMap<Long, Boolean> connectThreadMap = new ConcurrentHashMap<>();

    public DongleConnectFragment(Listener listener) {
        super(listener);
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_dongle_connect;
    }

    @Override
    public void onResume() {
        super.onResume();
        checkLocation();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only values are replaced and no keys are added or removed, so iterating the key set
        // while putting is allowed on ConcurrentHashMap; each loop sees false at its next check
        // and exits.
        Iterator<Long> iterator = connectThreadMap.keySet().iterator();
        while (iterator.hasNext()) {
            long key = iterator.next();
            connectThreadMap.put(key, false);
        }
    }

    @Override
    protected void initView(ViewGroup contentView, Bundle savedInstanceState) {
        circleProgressBar = rootView.findViewById(R.id.custom_progress);
        title = rootView.findViewById(R.id.dongle_connect_title);
        wifiIcon = rootView.findViewById(R.id.img_wifi_big_ic);
        successLayout = rootView.findViewById(R.id.layout_connect_success);
        failLayout = rootView.findViewById(R.id.layout_connect_fail);
        circleProgressBar.setProgressFormatter(null);
        isNext = false;
        isDestroy = false;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onRequestPermissionsSuccess(int requestCode) {
        super.onRequestPermissionsSuccess(requestCode);
        Bundle bundle = getArguments();
        // Without a chosen dongle, or without the arguments that carry the password, there is
        // nothing to connect to, so the page is left as it is.
        if (mDsApp.getCurrentDongle() == null || bundle == null) {
            return;
        }
        resetUi();
        circleProgressBar.start();
        // The password is read from the arguments under the key "pw".
        String pw = bundle.getString("pw");
        registerReceiver(getContext());
        isPwError = false;
        isNext = false;
        Log.d("DongleSetting", "onRequestPermissionsSuccess");
        // If the phone is already on the dongle's SSID, no new connection is made; message 2, sent
        // one second later, runs the same SSID check that a successful loop triggers.
        if (NetworkUtils.getCurrentSSID(getContext()).equals(mDsApp.getCurrentDongle().SSID) && !isNext) {
            Log.d("DongleSetting", "already connected the dongle device app");
            weakHandler.sendEmptyMessageDelayed(2, 1000L);
            return;
        }
        // Drops the current Wi‑Fi network, then hands the dongle's SSID, the password and the
        // security type derived from its scan result to the background connect loop.
        NetworkUtils.disconnectWifi(getContext());
        connectWifi(mDsApp.getCurrentDongle().SSID, pw, NetworkUtils.getSecurity(mDsApp.getCurrentDongle()));
    }

    private void connectWifi(String ssid, String pw, int security) {
        // Runs on the shared pool so that the sleeps and polling stay off the UI thread; all UI
        // work goes back through weakHandler.
        PoolThread.getInstance().getPoolThread().submit(new Runnable() {
            @Override
            public void run() {
                // The start time doubles as this loop's key in connectThreadMap, which is how
                // onPause reaches it.
                long id = System.currentTimeMillis();
                connectThreadMap.put(id, true);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                int i = 0;
                // Stops on a password error, when the view is destroyed, or once onPause has
                // marked this loop false.
                while (!isPwError && !isDestroy && connectThreadMap.get(id)) {
                    // Success needs both the expected SSID and a Wi‑Fi IP equal to the dongle's
                    // device IP; being on the SSID without that address still counts as not
                    // connected.
                    if (NetworkUtils.getCurrentSSID(getContext()).equals(ssid) && NetworkUtils.getWifiIp(getContext()).equals(mDsApp.getDongleDeviceIp())) {
                        weakHandler.sendEmptyMessage(2);
                        Log.d("DongleSetting", "connect " + ssid + " success,cancel try loops,try times = " + i);
                        break;
                    }
                    // Worked count: the first failed check makes i 1, connects and waits 15 s; the
                    // second makes i 2, connects again and waits; the third makes i 3 and sends
                    // message 0. A timeout therefore comes after two attempts and about 31
                    // seconds.
                    i++;
                    if (i < 3) {
                        Log.d("DongleSetting", "connectting " + ssid + ",current try times = " + i);
                        NetworkUtils.connectWifi(getContext(), ssid, pw, security);
                        try {
                            Thread.sleep(15 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        weakHandler.sendEmptyMessage(0);
                        break;
                    }
                }
            }
        });
    }

    /**
     * In both outcomes the progress animation stops at 100, and the icon and title give way to the
     * success or the failure layout.
     */
    private void showIsSuccess(boolean isSuccess) {
        wifiIcon.setVisibility(View.INVISIBLE);
        failLayout.setVisibility(isSuccess ? View.INVISIBLE : View.VISIBLE);
        successLayout.setVisibility(isSuccess ? View.VISIBLE : View.INVISIBLE);
        title.setVisibility(View.INVISIBLE);
        circleProgressBar.stop();
        circleProgressBar.setProgress(100);
    }

    /**
     * Undoes showIsSuccess, so a repeated attempt starts from the neutral view.
     */
    private void resetUi() {
        wifiIcon.setVisibility(View.VISIBLE);
        failLayout.setVisibility(View.INVISIBLE);
        successLayout.setVisibility(View.INVISIBLE);
        title.setVisibility(View.VISIBLE);
    }

    private void registerReceiver(Context context) {
        // Each resume comes here again, so the receiver of the previous attempt goes first.
        if (mWifiStateBroadcastReceiver != null) {
            context.unregisterReceiver(mWifiStateBroadcastReceiver);
        }
        mWifiStateBroadcastReceiver = new WifiStateBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Both actions are listened for, but onReceive acts only on the supplicant state change.
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        context.registerReceiver(mWifiStateBroadcastReceiver, intentFilter);
    }

    @Override
    public void onDestroyView() {
        // isDestroy is set before teardown so that background loops stop; pending messages,
        // including the delayed move to Wi‑Fi input, are then dropped and the receiver is
        // released.
        isDestroy = true;
        super.onDestroyView();
        if (circleProgressBar != null) {
            circleProgressBar.stop();
        }
        weakHandler.removeCallbacksAndMessages(null);
        if (mWifiStateBroadcastReceiver != null) {
            getActivity().unregisterReceiver(mWifiStateBroadcastReceiver);
            mWifiStateBroadcastReceiver = null;
        }
    }

    /**
     * Reacts only to authentication errors that come with supplicant state changes; the
     * connectivity branch does nothing.
     */
    public class WifiStateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || context == null) {
                return;
            }
            String action = intent.getAction();
            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                // When the extra is missing, the default 123 is compared instead; it differs from
                // ERROR_AUTHENTICATING, so a missing extra is not treated as an error.
                if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 123) == WifiManager.ERROR_AUTHENTICATING) {
                    // The flag makes the error path run once per attempt even if several
                    // broadcasts arrive, and setting it also ends the connect loop.
                    if (!isPwError) {
                        showIsSuccess(false);
                        isPwError = true;
                        //密码错误，删除该网络
                        WifiConfiguration existWifiConfig = NetworkUtils.getExistWifiConfig(getContext(), mDsApp.getCurrentDongle().SSID);
                        // A missing saved config and a successful removal both lead back to the
                        // select page after two seconds; only a config that cannot be removed
                        // hands the choice to the user through the dialog.
                        if (existWifiConfig == null) {
                            Log.d("DongleSetting", "connect dongle devices ap password error");
                            weakHandler.sendEmptyMessageDelayed(1, 2 * 1000);
                            Toast.makeText(getContext(), R.string.pw_error, Toast.LENGTH_SHORT).show();
                        } else {
                            if (NetworkUtils.removeWifiConfig(getActivity(), existWifiConfig)) {
                                Log.d("DongleSetting", "connect dongle devices ap password error");
                                weakHandler.sendEmptyMessageDelayed(1, 2 * 1000);
                                Toast.makeText(getContext(), R.string.pw_error, Toast.LENGTH_SHORT).show();
                            } else {
                                //不是由本程序设置的密码错误，可能是用户自己修改导致的，需要由用户来设置
                                Log.d("DongleSetting", "connect dongle devices ap password error,not set by this app ,to set by user");
                                createConnectWifiDialog().show();
                            }
                        }
                    }
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            }
        }
    }


    /**
     * Checks the weakly held fragment before each message and ignores the message once it has been
     * collected.
     */
    private class WeakHandler<T> extends Handler {
        private final WeakReference<T> host;

        public WeakHandler(T t) {
            host = new WeakReference<>(t);
        }

        @Override
        public void handleMessage(Message msg) {
            if (host.get() == null) {
                return;
            }
            switch (msg.what) {
                // Timeout from the connect loop: whichever way the saved configuration for the
                // dongle's SSID turns out, the manual-connect dialog is shown.
                case 0:
                    //连接超时
                    showIsSuccess(false);
                    WifiConfiguration existWifiConfig = NetworkUtils.getExistWifiConfig(getContext(), mDsApp.getCurrentDongle().SSID);
                    if (existWifiConfig == null) {
                        Log.d("DongleSetting", "connect dongle devices ap timeout");
                        createConnectWifiDialog().show();
                    } else {
                        if (NetworkUtils.removeWifiConfig(getActivity(), existWifiConfig)) {
                            createConnectWifiDialog().show();
                            Log.d("DongleSetting", "connect dongle devices ap timeout");
                        } else {
                            //不是由本程序设置的网络，需要由用户来设置
                            Log.d("DongleSetting", "connect dongle devices ap fail,not setting by this app,to set by user");
                            createConnectWifiDialog().show();
                        }
                    }
                    break;
                case 1:
                    //返回select界面
                    if (listener != null) {
                        Log.d("DongleSetting", "back to dongle devices select page");
                        listener.toSelectPage();
                    }
                    break;
                // Final check on the UI thread: the current SSID must start with the hard-coded
                // dongle prefix, or else the user is asked to connect by hand.
                case 2:
                    if (!NetworkUtils.getCurrentSSID(getActivity()).startsWith("HAGiBiS")) {
                        //没有连接到dongle的热点
                        createConnectWifiDialog().show();
                    } else {
                        Log.d("DongleSetting", "connect dongle devices ap success,current ssid = " + NetworkUtils.getCurrentSSID(getContext()));
                        showIsSuccess(true);
                        //延迟3s后进入wifi输入界面
                        // Posted on weakHandler, so leaving the page (onDestroyView) cancels it.
                        weakHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.toWifiInputPage();
                                }
                            }
                        }, 3000);
                    }
                    break;
            }
        }
    }

    /**
     * Not cancelable, so the user must either open the system Wi‑Fi settings or go back to the
     * select page.
     */
    private Dialog createConnectWifiDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_infoImgDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_connect_device);
        dialog.findViewById(R.id.dialog_btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Log.d("DongleSetting", "user connect dongle device ap by self");
                AppUtils.startWifiSetting(getContext());
            }
        });
        dialog.findViewById(R.id.dialog_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                //用户拒绝，返回select界面
                Log.d("DongleSetting", "user refused to connect dongle device ap by self");
                if (listener != null) {
                    listener.toSelectPage();
                }
            }
        });
        return dialog;
    }
}

/*
 * Home screen. It shows either the app page or the dongle-add page, starts the UPnP service when
 * created and stops it when destroyed. On every resume it records the current SSID and resets the
 * connection flag in the application object.
 */
package com.example.donglesettings.ui.activity;

import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.example.donglesettings.R;
import com.example.donglesettings.ui.fragment.AppFragment;
import com.example.donglesettings.ui.fragment.DongleAddFragment;
import com.example.donglesettings.utils.NetworkUtils;

/**
 * 主页Activity
 *
 */
public class MainActivity extends BaseActivity {

    @Override
    protected int layoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (mDsApp.isNeedAppPage()) {
            fragmentTransaction.replace(R.id.fragment_container, new AppFragment(null));
        } else {
            fragmentTransaction.replace(R.id.fragment_container, new DongleAddFragment(null));
        }

        fragmentTransaction.commit();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // 获取当前连接wifi的ssid
        String ssid = NetworkUtils.getCurrentSSID(MainActivity.this);

        // An "unknown id" result from getCurrentSSID is stored as null.
        if ("unknown id".equals(ssid)) {
            mDsApp.setCurrentSSID(null);
        } else {
            mDsApp.setCurrentSSID(ssid);
        }

        // Reset to -1, so a later status page sees neither success (1) nor failure (0).
        mDsApp.setIsDeviceConnectSuccessFlag(-1);
    }

    @Override
    protected void onDestroy() {

        // Stopped before super.onDestroy, pairing with the start in loadData.
        mDsApp.stopUpnpService();

        super.onDestroy();
    }

    @Override
    protected void loadData() {
        // 启动UPNP服务
        mDsApp.startUpnpService();
    }

    @Override
    protected void onNetworkType(int type) {

        // 连接到Dongle热点的时候
        if (NetworkUtils.getCurrentSSID(MainActivity.this).startsWith("HAGiBiS")) {
            mDsApp.setDongleDeviceIp(NetworkUtils.getWifiIp(MainActivity.this));
        }

        if (type == ConnectivityManager.TYPE_WIFI)
            Log.d("DongleSetting", "current ssid = " + NetworkUtils.getCurrentSSID(MainActivity.this)
                    + "IP:" + NetworkUtils.getWifiIp(MainActivity.this));
    }
}

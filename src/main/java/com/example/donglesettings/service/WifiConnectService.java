/*
 * Joins a Wi-Fi network named by a start intent: the extras "ssid", "pw" and "type" are read and
 * passed to NetworkUtils.connectWifi, and every start returns the default result of Service.
 * onBind returns null, so the service can be started but not bound.
 */
package com.example.donglesettings.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.example.donglesettings.utils.NetworkUtils;

@Deprecated
public class WifiConnectService extends Service {

    public WifiConnectService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart after the process was killed brings no intent, so nothing to join.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        String ssid = intent.getStringExtra("ssid");
        String pw = intent.getStringExtra("pw");
        // A missing "type" extra arrives as -1 and is passed on unchanged.
        int types = intent.getIntExtra("type", -1);

        if (TextUtils.isEmpty(ssid))
            return super.onStartCommand(intent, flags, startId);

        // 执行连接方法
        connectWifi(ssid, pw, types);

        return super.onStartCommand(intent, flags, startId);
    }

    // 连接指定Wifi
    private void connectWifi(String ssid, String pw, int types) {

        NetworkUtils.connectWifi(this, ssid, pw, types);
    }
}

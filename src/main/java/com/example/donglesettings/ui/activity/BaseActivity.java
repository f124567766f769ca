/*
 * Base for the app's screens. onCreate sets the layout, initialises the cloud connector, lets the
 * subclass build its views, registers the activity and itself as a device listener with the
 * application object, starts watching network broadcasts and then asks the subclass to load data.
 * onDestroy undoes those registrations. The inner receiver reports the active network type, or -1,
 * through onNetworkType.
 */
package com.example.donglesettings.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.example.donglesettings.DsApp;
import com.example.donglesettings.http.CloudConnector;
import com.evmenex.droidsender.delegate.Global;

import java.util.List;

/**
 * 基类Activity
 *
 */
public abstract class BaseActivity extends FragmentActivity implements DeviceListener {

    /**
     * Built from the runtime class, so each subclass logs under its own simple name.
     */
    protected final String TAG = getClass().getSimpleName();

    //---------------------------变量区-------------------------------//
    protected DsApp mDsApp;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Saved state is dropped, so the framework does not restore fragments or views after
        // recreation, and initView also receives null.
        super.onCreate(null);

        // 获取应用程序对象
        mDsApp = (DsApp) getApplicationContext();
        // 加载布局
        setContentView(layoutId());
        // 初始化云连接工具类
        CloudConnector.getInstance().init(BaseActivity.this);
        // 初始化布局
        initView(null);
        // 将应用添加到堆栈中
        mDsApp.addActivity(this);
        // 添加设备变动监听
        mDsApp.addDeviceListener(BaseActivity.this);

        // Runs after setContentView and initView, so views exist before any callback arrives.
        // CONNECTIVITY_ACTION is a sticky broadcast, so a first onNetworkType call can follow
        // registration at once.
        registerReceiver(this);

        loadData();
    }

    /**
     * 获取布局文件id
     *
     * @return 布局文件id
     */
    protected abstract int layoutId();

    /**
     * 加载控件
     *
     * @param savedInstanceState 保存的状态
     */
    protected abstract void initView(Bundle savedInstanceState);

    /**
     * 加载数据
     */
    protected abstract void loadData();

    /**
     * Empty by default, so subclasses override it only when they use device lists.
     */
    @Override
    public void onDeviceListResult(List<Global.DeviceObj> deviceList) {

    }

    @Override
    protected void onDestroy() {

        // 从堆栈中移除该应用
        mDsApp.removeActivity(this);
        // 移除设备变动监听
        mDsApp.removeDeviceListener(this);
        // 手动取消广播注册
        if (mWifiStateBroadcastReceiver != null)
            unregisterReceiver(mWifiStateBroadcastReceiver);

        super.onDestroy();
    }

    /**
     * Set only by registerReceiver during onCreate; the null check in onDestroy covers a destroy
     * without it.
     */
    private WifiStateBroadcastReceiver mWifiStateBroadcastReceiver;

    /**
     * 注册网络状态变化广播
     *
     * @param context 上下文
     */
    private void registerReceiver(Context context) {

        mWifiStateBroadcastReceiver = new WifiStateBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION);
        context.registerReceiver(mWifiStateBroadcastReceiver, filter);
    }

    /**
     * 网路类型切换时回调
     *
     * @param type 类型
     *             <p>
     *             当前连接的网络类型，未连接时为 -1
     */
    protected abstract void onNetworkType(int type);

    public class WifiStateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null || context == null) {
                return;
            }

            // Only CONNECTIVITY_ACTION produces a callback; Wi-Fi state broadcasts matched by the
            // filter return without one.
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                final ConnectivityManager connectMgr = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectMgr.getActiveNetworkInfo();
                // The type is reported only when the active network is available, connected and in
                // the CONNECTED detailed state. For example, a network still CONNECTING, or no
                // active network at all, yields -1.
                if (activeNetInfo != null && activeNetInfo.isAvailable()) {
                    if (activeNetInfo.isConnected()
                            && activeNetInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                        onNetworkType(activeNetInfo.getType());
                    } else {
                        onNetworkType(-1);
                    }
                } else {
                    onNetworkType(-1);
                }
            }
        }
    }
}

/*
 * Sends the chosen network's name, password, security flag and band to the device through static
 * fields of RequestNetworkTask, then tracks the outcome with timed handler messages. connect fills
 * those fields and starts the request. A non-negative numeric reply, when UPnP is not needed,
 * shows success at once. Otherwise message 1 moves the phone to the chosen network, message 2
 * polls the discovered renderer list and reschedules itself, message 3 is the timeout, and message
 * 4 restarts UPnP. showIsSuccess stores the result in the app-wide flag, which both the rejoin
 * loop in connectWifi and the timeout read, and it empties the handler queue.
 */
package com.example.donglesettings.ui.fragment;

import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.donglesettings.R;
import com.example.donglesettings.http.HttpOnStatus;
import com.example.donglesettings.http.PoolThread;
import com.example.donglesettings.http.RequestNetworkTask;
import com.example.donglesettings.ui.view.CircleProgressBar;
import com.example.donglesettings.utils.NetworkUtils;
import com.evmenex.droidsender.delegate.Global;

import java.lang.ref.WeakReference;

/**
 * <pre>
 * @desc: 投屏器连接热点的fragment
 * 	 发送wifi信息后，每四秒检查投屏器是否已入网，超过120秒仍未成功则显示连接失败。
 * </pre>
 */

public class WifiConnectFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Every delayed step goes through this handler. Both onDestroyView and showIsSuccess clear its
     * whole queue, so nothing pending survives either call.
     */
    private WeakHandler<WifiConnectFragment> weakHandler = new WeakHandler<>(this);
    private LinearLayout successLayout;
    private LinearLayout failLayout;
    private TextView title;
    private ScanResult currentScanResult = null;
    private CircleProgressBar circleProgressBar;
    private ImageView wifiIcon;
    private String currentPw = null;

    /**
     * Makes the UPnP restart in message 2 happen at most once per fragment instance; nothing shown
     * resets it.
     */
    private boolean isStartUpnp = false;

    public WifiConnectFragment(Listener listener) {
        super(listener);
    }

    /**
     * The endpoint is built from the phone's current gateway address, so the request goes to
     * whatever the phone is joined to when this runs.
     */
    public void connect(ScanResult currentScanResult, String currentPw){
        RequestNetworkTask.path = "https://" + NetworkUtils.getGatewayIP(getActivity()) + "/cgi-bin/appconnect.cgi";
        Log.d("DongleSetting", "WifiConnectFragment 2 path = " + RequestNetworkTask.path);
        if(currentScanResult != null){
            this.currentScanResult = currentScanResult;
            this.currentPw = currentPw;
            RequestNetworkTask.wifiName = currentScanResult.SSID;
            RequestNetworkTask.wifiPassword = currentPw;
            // Only PSK and WEP are mapped. Any other value sends "", the value that flags starts
            // with, not what an earlier call left in this static field.
            switch (NetworkUtils.getSecurity(currentScanResult)) {
                case NetworkUtils.SECURITY_PSK:
                    RequestNetworkTask.flags = "PSK";
                    break;
                case NetworkUtils.SECURITY_WEP:
                    RequestNetworkTask.flags = "WEP";
                    break;
                default:
                    RequestNetworkTask.flags = "";
                    break;
            }
            // The band is read from the leading digits of the frequency in MHz: 2437 gives "2437",
            // which starts with "24", so "2.4G" is sent; 5180 falls to "5G".
            if(Integer.toString(currentScanResult.frequency).startsWith("24")){
                RequestNetworkTask.freq = "2.4G";
            }else {
                RequestNetworkTask.freq = "5G";
            }
        }else {
            Log.d("DongleSetting", "WifiConnectFragment 3 ");
            RequestNetworkTask.wifiName = "please-select-wifi";
            RequestNetworkTask.wifiPassword = currentPw;
            RequestNetworkTask.flags = "PSK";
            RequestNetworkTask.freq = "5G";
        }

        RequestNetworkTask.getInstance().requestNetwork(new HttpOnStatus() {
            @Override
            public void onStart() {
                System.out.println("发起请求,url=" + RequestNetworkTask.path);
            }

            @Override
            public void onResult(String result) {
                System.out.println("onResult result= " + result);
                try {
                    // Integer.valueOf throws on a non-numeric reply, and the catch schedules the
                    // same three messages as the else branch. When UPnP is needed, even a
                    // non-negative reply goes to polling.
                    if (!mDsApp.isNeedUpnp() && Integer.valueOf(result) >= 0) { // webServer接口响应
                        showIsSuccess(true);
                    } else {
                        // Timeline: the phone rejoins at 6 s, the first poll runs at 8 s and then
                        // every 4 s, and failure shows at 120 s unless showIsSuccess has already
                        // cleared the queue.
                        weakHandler.sendEmptyMessageDelayed(1, 6000L);
                        weakHandler.sendEmptyMessageDelayed(2, 8000L);
                        weakHandler.sendEmptyMessageDelayed(3, 120000L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    weakHandler.sendEmptyMessageDelayed(1, 6000L);
                    weakHandler.sendEmptyMessageDelayed(2, 8000L);
                    weakHandler.sendEmptyMessageDelayed(3, 120000L);
                }
            }

            @Override
            public void onError(String error) {
                System.out.println("onError result= " + error);
                // The request could not be made, so the failure is shown at once (message 3).
                weakHandler.sendEmptyMessage(3);
            }
        });
    }

    /**
     * Runs off the main thread and keeps looping only while the fragment has a context and the
     * flag is still -1, meaning no result is shown. The counter rises before each attempt and the
     * loop breaks at 6, so there are at most 5 connect attempts, 15 s apart.
     */
    private void connectWifi(final String SSID, final String password, final int type) {
        PoolThread.getInstance().getPoolThread().submit(new Runnable() {
            @Override
            public void run() {
                int connectTryTimes = 0;
                while (getContext() != null && mDsApp.getIsDeviceConnectSuccessFlag() == -1) {
                    if(NetworkUtils.getCurrentSSID(getContext()).equals(SSID)){
                        Log.d("DongleSetting", "connect " + SSID + " success,cancel try loops,try times = " + connectTryTimes);
                        break;
                    }
                    if ((++connectTryTimes) >= 6){
                        break;
                    }
                    Log.d("DongleSetting", "connectting " + SSID +",current try times = " + connectTryTimes);
                    NetworkUtils.connectWifi(getContext(), SSID, password, type);
                    try {
                        Thread.sleep(15000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Messages are dropped once the weakly held host is gone. Otherwise the cases read and write
     * the fragment's own fields directly.
     */
    private class WeakHandler<T> extends Handler {
        private final WeakReference<T> host;

        public WeakHandler(T host) {
            this.host = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(Message msg) {
            if (host.get() == null) {
                return;
            }
            switch (msg.what) {
                case 1: // 手机断开当前wifi，重新连接所选的wifi
                    // The renderer list is emptied before the phone leaves its network, so message
                    // 2 can only match devices found after the rejoin.
                    if(currentScanResult != null){
                        Log.d("DongleSetting", "mobile connect the net in network");
                        mDsApp.getDmrList().clear();
                        NetworkUtils.disconnectWifi(getContext());
                        connectWifi(currentScanResult.SSID, currentPw, NetworkUtils.getSecurity(currentScanResult));
                    }else {
                        Log.d("DongleSetting", "currentScanResult is null");
                    }
                    break;
                case 2: // 检查当前连接的wifi，如果是要连接的热点,开始发现设备
                    Log.d("DongleSetting", "check donggle device net in state");
                    // Without a chosen network there is nothing to rejoin, so polling goes on until
                    // the timeout shows the failure.
                    if (currentScanResult == null || !NetworkUtils.getCurrentSSID(getContext()).equals(currentScanResult.SSID)) { // 未连接上热点，再次检测
                        weakHandler.sendEmptyMessageDelayed(2, 4000L);
                        return;
                    }
                    if(!isStartUpnp){
                        isStartUpnp = true;

                        // 断开wifi时，系统会自动将搜索到的设备删除掉，导致搜不到设备，此处强制重新启动
                        mDsApp.stopUpnpService();
                        // UPnP is stopped now and started by message 4 two seconds later. The loop
                        // below and the 4 s poll keep running meanwhile.
                        weakHandler.sendEmptyMessageDelayed(4, 2000);
                    }
                    // Hosts are matched by prefix against the device name that WifiInputFragment
                    // saved from the phone's SSID. A saved name "AB" matches host "AB-01"; entries
                    // with no host name are skipped.
                    for(Global.DeviceObj obj : mDsApp.getDmrList()){
                        if(obj.hostname == null){
                            continue;
                        }
                        if(obj.hostname.startsWith(mDsApp.getCurrentDeviceName())){
                            Log.d("DongleSetting", "donggle device net in success");
                            showIsSuccess(true);
                            return;
                        }
                    }
                    weakHandler.sendEmptyMessageDelayed(2, 4000L);
                    break;
                case 3: // 120秒超时，假如还没显示成功的话，显示失败
                    Log.d("DongleSetting", "donggle device net in timeout");
                    // Flag 1 means success was already shown. showIsSuccess also removes this
                    // message, so this check covers a timeout that fires anyway.
                    if (mDsApp.getIsDeviceConnectSuccessFlag() == 1) { // 已经显示成功了
                        return;
                    }
                    showIsSuccess(false);
                    break;
                case 4: // mDsApp.startUpnpService();为了搜索设备
                    mDsApp.startUpnpService();
                    break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(circleProgressBar != null){
            circleProgressBar.stop();
        }

        // Emptying the queue keeps pending polls and the timeout from touching views after they
        // are gone.
        weakHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_device_connect;
    }

    @Override
    protected void initView(ViewGroup container, Bundle savedInstanceState) {
        wifiIcon = rootView.findViewById(R.id.img_wifi_big_ic);
        successLayout = rootView.findViewById(R.id.layout_connect_success);
        failLayout = rootView.findViewById(R.id.layout_connect_fail);
        title = rootView.findViewById(R.id.wifi_connect_title);
        circleProgressBar = rootView.findViewById(R.id.custom_progress);
        circleProgressBar.setProgressFormatter(null);
        circleProgressBar.start();
    }

    /**
     * Needs initView to have run, since it uses the views set there. Storing 1 or 0 ends the
     * connectWifi loop, which runs only while the flag is -1. Clearing the queue cancels polling
     * and the timeout.
     */
    private void showIsSuccess(boolean isSuccess) {
        wifiIcon.setVisibility(View.INVISIBLE);
        title.setVisibility(View.INVISIBLE);
        failLayout.setVisibility(isSuccess ? View.INVISIBLE : View.VISIBLE);
        successLayout.setVisibility(isSuccess ? View.VISIBLE : View.INVISIBLE);
        mDsApp.setIsDeviceConnectSuccessFlag(isSuccess ? 1 : 0);
        weakHandler.removeCallbacksAndMessages(null);
        circleProgressBar.stop();
        circleProgressBar.setProgress(100);
    }

    @Override
    public void onClick(View v) {

    }

}

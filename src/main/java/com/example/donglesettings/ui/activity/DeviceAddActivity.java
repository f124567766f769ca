/*
 * Drives a four-step device-adding flow in one container. pageList holds the pages in a fixed
 * order, currentPage tracks the page shown, and the fragments move between pages through the
 * BaseFragment.Listener callbacks. switchFragment replaces the container with the page at an
 * index. connectDevice shows the status page before handing it the chosen network and password.
 */
package com.example.donglesettings.ui.activity;

import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.example.donglesettings.R;
import com.example.donglesettings.ui.fragment.BaseFragment;
import com.example.donglesettings.ui.fragment.DongleConnectFragment;
import com.example.donglesettings.ui.fragment.DongleSelectFragment;
import com.example.donglesettings.ui.fragment.WifiConnectFragment;
import com.example.donglesettings.ui.fragment.WifiInputFragment;

import java.util.ArrayList;
import java.util.List;

public class DeviceAddActivity extends BaseActivity implements BaseFragment.Listener {

    //---------------------------变量区-------------------------------//
    private List<Fragment> pageList = new ArrayList<>();
    private FragmentManager fragmentManager;
    private int currentPage = 0;
    private FrameLayout frameContainer;

    @Override
    protected int layoutId() {
        return R.layout.activity_device_add;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {

        frameContainer = findViewById(R.id.fragment_container);

        pageList.add(new DongleSelectFragment(this));        // 首页
        pageList.add(new DongleConnectFragment(this));       // 连接dongle页
        pageList.add(new WifiInputFragment(this));           // 连接wifi页
        pageList.add(new WifiConnectFragment(this));         // 连接wifi状态页

        fragmentManager = getSupportFragmentManager();
        switchFragment(currentPage);
    }

    @Override
    protected void loadData() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // On the status page the back key depends on the application's success flag. A value
            // of 1 closes this screen or the whole app, and 0 closes this screen. Any other value,
            // such as the -1 set in MainActivity.onResume, falls through and steps back to page 2.
            if (currentPage == 3) {
                if (mDsApp.getIsDeviceConnectSuccessFlag() == 1) {
                    if (mDsApp.isNeedAppPage()) {
                        finish();
                    } else {
                        mDsApp.exitApp();
                    }
                    return true;
                } else if (mDsApp.getIsDeviceConnectSuccessFlag() == 0) {
                    finish();
                    return true;
                }
            }
            // From the Wi-Fi input page the back key skips page 1 and returns to page 0.
            if (currentPage == 2) {
                // 回首页
                currentPage = 0;
                switchFragment(currentPage);
                return true;
            }
            if (currentPage > 0) {
                currentPage--;
                switchFragment(currentPage);
                return true;
            }
        }
        // On page 0, or for other keys, the default handling applies.
        return super.onKeyDown(keyCode, event);
    }


    /**
     * 切换Fragment
     *
     * @param index 下一个fragment
     */
    private void switchFragment(int index) {

        // Out-of-range indices are ignored, and no transaction is started once the activity is
        // finishing.
        if (index < 0 || index >= pageList.size()) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The same fragment instances are reused on every switch, so a page keeps its fields when
        // it is shown again.
        fragmentTransaction.replace(R.id.fragment_container, pageList.get(index));
        fragmentTransaction.commit();
    }

    @Override
    protected void onNetworkType(int type) {

    }

    @Override
    public void toSelectPage() {
        currentPage = 0;
        switchFragment(currentPage);
    }

    @Override
    public void toWifiInputPage() {
        currentPage = 2;
        switchFragment(currentPage);
    }

    @Override
    public void connectDevice(final ScanResult scanResult, final String wifiPw) {

        currentPage = 3;
        switchFragment(currentPage);

        // commit runs asynchronously, so connect is called about one second later, by which time
        // the status page has normally been attached.
        frameContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pageList.get(3) instanceof WifiConnectFragment) {
                    WifiConnectFragment wifiConnectFragment = (WifiConnectFragment) pageList.get(3);
                    Log.d("DongleSetting", "deviceConnectFragment.connect");
                    wifiConnectFragment.connect(scanResult, wifiPw);
                }
            }
        }, 1000);
    }

    @Override
    public void backToFirst() {
        currentPage = 0;
        switchFragment(currentPage);
    }

    @Override
    public void toConnectDongle(String wifiPw) {
        currentPage = 1;

        Bundle bundle = new Bundle();
        bundle.putString("pw", wifiPw);
        // The password goes to page 1 as its "pw" argument before the page is shown.
        pageList.get(1).setArguments(bundle);
        switchFragment(currentPage);
    }
}

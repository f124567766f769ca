/*
 * Collects the network the device should join and hands it on through the listener. The screen
 * starts with only the choice layout. Once checkLocation leads to onRequestPermissionsSuccess, it
 * swaps in the input layout and starts a scan in the list dialog, whose results prefill the name.
 * Tapping the name opens the dialog for a manual pick. The connect button validates the input and
 * calls listener.connectDevice only while the phone is on the device's own access point; otherwise
 * a dialog points the user to the system Wi-Fi settings.
 */
package com.example.donglesettings.ui.fragment;

import android.app.Dialog;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.donglesettings.R;
import com.example.donglesettings.ui.view.WifiListDialog;
import com.example.donglesettings.utils.AppUtils;
import com.example.donglesettings.utils.NetworkUtils;

import java.util.List;

public class WifiInputFragment extends BaseFragment implements View.OnClickListener,
        WifiListDialog.OnWifiListDialogListener {

    private LinearLayout choiceLayout;
    private LinearLayout inputLayout;
    private EditText wifiNameEditText;
    private EditText wifiPwEditText;
    /**
     * Set by the scan (only while still null) or by a manual pick, and it is what connectDevice
     * receives. The typed name is only checked for emptiness.
     */
    private ScanResult currentScanResult = null;
    private LinearLayout layoutContainer;
    private WifiListDialog mWifiListDialog;

    public WifiInputFragment(Listener listener) {
        super(listener);
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_wifi_input;
    }

    @Override
    protected void initView(ViewGroup container, Bundle savedInstanceState) {
        rootView.findViewById(R.id.btn_to_choice_wifi).setOnClickListener(this);
        rootView.findViewById(R.id.btn_reconnect_dongle).setOnClickListener(this);
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);
        rootView.findViewById(R.id.btn_connect).setOnClickListener(this);

        choiceLayout = rootView.findViewById(R.id.layout1);
        inputLayout = rootView.findViewById(R.id.layout2);
        layoutContainer = rootView.findViewById(R.id.layout_container);
        wifiNameEditText = rootView.findViewById(R.id.wifi_name);
        wifiPwEditText = rootView.findViewById(R.id.wifi_pw_input);
        wifiNameEditText.setOnClickListener(this);

        // 初始只显示choiceLayout，获得权限后再显示wifi输入布局
        layoutContainer.removeView(inputLayout);
        // Created with this fragment as its listener and released in onDestroyView.
        mWifiListDialog = new WifiListDialog(getContext(), this);
    }

    @Override
    public void onDestroyView() {
        // The dialog is released before the base teardown runs.
        if(mWifiListDialog != null){
            mWifiListDialog.destroy();
            mWifiListDialog = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) { // 配网
        switch (v.getId()) {
            case R.id.btn_to_choice_wifi:
                checkLocation();
                break;
            case R.id.btn_reconnect_dongle:
                if (listener != null) {
                    listener.toSelectPage();
                }
                break;
            case R.id.btn_cancel:
                // Exactly one of choiceLayout and inputLayout is in the container at a time.
                // addView throws if the view still has a parent, so the remove must come first.
                layoutContainer.removeView(inputLayout);
                layoutContainer.addView(choiceLayout);
                break;
            case R.id.btn_connect:
                // The checks run in order: name, then password, then length. For example,
                // "abc12345" has 8 characters and passes, while "abc1234" is rejected.
                String wifiName = wifiNameEditText.getText().toString();
                String pw = wifiPwEditText.getText().toString();
                if (TextUtils.isEmpty(wifiName)) {
                    Toast.makeText(getActivity(), "请输入WIFI名", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(pw)) {
                    Toast.makeText(getActivity(), "请输入WIFI密码", Toast.LENGTH_SHORT).show();
                } else if (pw.length() < 8) {
                    Toast.makeText(getActivity(), "密码不能少于8位", Toast.LENGTH_SHORT).show();
                } else if(NetworkUtils.getCurrentSSID(getActivity()).startsWith("HAGiBiS") && (NetworkUtils.getWifiIp(getContext()).equals(mDsApp.getDongleDeviceIp()))){
                    // With no scan result picked, a valid entry silently does nothing: no toast
                    // and no dialog.
                    if (listener != null && currentScanResult != null) {
                        Log.d("DongleSetting", "listener.connectDevice");
                        // The saved name is the access point's SSID; WifiConnectFragment later
                        // matches renderer host names against it by prefix.
                        mDsApp.setCurrentDeviceName(NetworkUtils.getCurrentSSID(getActivity()));
                        listener.connectDevice(currentScanResult ,pw);
                    }
                }else {
                    createConnectWifiDialog().show();
                }
                break;
            case R.id.wifi_name:
                mWifiListDialog.checkWifiScanListByHand();
                mWifiListDialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onRequestPermissionsSuccess(int requestCode) {
        super.onRequestPermissionsSuccess(requestCode);
        // Permission granted: swap choiceLayout for inputLayout in the same remove-then-add order.
        layoutContainer.removeView(choiceLayout);
        inputLayout.setVisibility(View.VISIBLE);
        layoutContainer.addView(inputLayout);
        // Starts the scan whose list the dialog can later show. The argument's meaning lies inside
        // WifiListDialog.
        mWifiListDialog.scanWifiInfo(1);
    }

    @Override
    public void onWifiScanResult(List<ScanResult> scanResultList) {
        if (scanResultList == null){
            return;
        }
        if (scanResultList.size() > 0) { // 默认获取当前wifi信息
            for(ScanResult result : scanResultList){
                if(result.SSID == null){
                    continue;
                }
                if (result.SSID.equals(mDsApp.getCurrentSSID())) {
                    if(currentScanResult == null){
                        currentScanResult = result;
                    }
                    break;
                }
            }
            if(currentScanResult == null ){
                currentScanResult = scanResultList.get(0);
            }
            if(currentScanResult != null){
                wifiNameEditText.setText(currentScanResult.SSID + "");
            }
        }
    }

    @Override
    public void onWifiChoice(ScanResult scanResult) { // 手动使用wifi列表中的wifi进行配网时
        if(scanResult == null){
            return;
        }
        currentScanResult = scanResult;
        wifiNameEditText.setText(currentScanResult.SSID + "");
    }

    /**
     * The dialog is not cancelable, so only its two buttons close it. Confirming opens the system
     * Wi-Fi settings for a manual join.
     */
    private Dialog createConnectWifiDialog() {
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_infoImgDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_reconnect_device);
        dialog.findViewById(R.id.dialog_btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Log.d("DongleSetting", "user connect dongle device ap by self");
                // 引导用户手动连接投屏器的AP
                AppUtils.startWifiSetting(getContext());
            }
        });
        dialog.findViewById(R.id.dialog_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Log.d("DongleSetting", "user refused to connect dongle device ap by self");
            }
        });
        return dialog;
    }
}

/*
 * Lets the user pick a dongle hotspot from a Wi‑Fi scan and enter its password before moving on to
 * the connect page. Once permissions succeed, it skips straight to Wi‑Fi input if the phone is
 * already on an SSID with the dongle prefix; otherwise it creates a WifiListDialog, which scans
 * and reports back through onWifiScanResult and onWifiChoice. Tapping the device field shows the
 * list, or, when the list is empty, a loading dialog whose 60‑second timeout WeakHandler handles.
 * The confirm button checks the password, stores the chosen ScanResult on mDsApp and asks the
 * listener to open the connect page.
 */
package com.example.donglesettings.ui.fragment;

import android.app.Dialog;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.donglesettings.R;
import com.example.donglesettings.ui.view.WifiListDialog;
import com.example.donglesettings.utils.AppUtils;
import com.example.donglesettings.utils.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 获取dongle设备界面
 */

public class DongleSelectFragment extends BaseFragment implements View.OnClickListener, WifiListDialog.OnWifiListDialogListener {

    private TextView deviceSpinner;
    private EditText pwEdit;
    private Dialog loading;
    private WeakHandler<DongleSelectFragment> weakHandler = new WeakHandler<>(this);
    private WifiListDialog mWifiListDialog;
    /**
     * The network sent on confirm; null means nothing has been picked or the latest scan came back
     * empty.
     */
    private ScanResult currentScanResult = null;

    public DongleSelectFragment(Listener listener) {
        super(listener);
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_dongle_select;
    }

    @Override
    public void onResume() {
        super.onResume();
        checkLocation();
    }

    @Override
    protected void initView(ViewGroup contentView, Bundle savedInstanceState) {
        deviceSpinner = rootView.findViewById(R.id.dialog_device_list);
        pwEdit = rootView.findViewById(R.id.dialog_device_pw);
        rootView.findViewById(R.id.dialog_btn_sure).setOnClickListener(this);
        deviceSpinner.setOnClickListener(this);
        // Puts the cursor after any preset text in the password field.
        pwEdit.setSelection(pwEdit.getText().length());
        // Created once per view and reused each time the page waits for a scan.
        loading = createLoading();
    }

    @Override
    public void onClick(View v) {
        String pw;
        switch (v.getId()) {
            // The checks run in order: empty text, fewer than 8 characters (7 is rejected, 8
            // accepted), then no selected network; each failure shows a toast and stops.
            case R.id.dialog_btn_sure:
                pw = pwEdit.getText().toString();
                if (TextUtils.isEmpty(pw)) {
                    Toast.makeText(getContext(), "请输入设备密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (pw.length() < 8) {
                    Toast.makeText(getContext(), "密码不能少于8位", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (currentScanResult == null) {
                    Toast.makeText(getContext(), "请检查投屏设备是否开启热点", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (listener != null) {
                    if (currentScanResult != null) {
                        // The dongle is stored on the app object before navigation, where the
                        // connect page reads it; the list dialog is then destroyed.
                        mDsApp.setCurrentDongle(currentScanResult);
                        listener.toConnectDongle(pw);
                        if (mWifiListDialog != null) {
                            mWifiListDialog.destroy();
                            mWifiListDialog = null;
                        }
                    }
                }
                break;
            case R.id.dialog_device_list:
                // Taps are ignored until a permission success has created the list dialog.
                if (mWifiListDialog == null) {
                    return;
                }
                // Refreshes the list on tap; if it is still empty, the loading dialog waits for
                // onWifiScanResult, and message 1 arrives after 60 s if no result ends the wait.
                mWifiListDialog.checkWifiScanListByHand();
                if (mWifiListDialog.getCurrentWifiList().size() > 0) {
                    if (!mWifiListDialog.isShowing()) {
                        mWifiListDialog.show();
                    }
                } else {
                    if (!loading.isShowing()) {
                        loading.show();
                        // Clearing first keeps only one timeout pending.
                        weakHandler.removeCallbacksAndMessages(null);
                        weakHandler.sendEmptyMessageDelayed(1, 60 * 1000);
                    }
                }
                break;
        }
    }

    @Override
    protected void onRequestPermissionsSuccess(int requestCode) {
        super.onRequestPermissionsSuccess(requestCode);
        // The phone is already on a hotspot with the dongle prefix, so selection and connection
        // are skipped.
        if (NetworkUtils.getCurrentSSID(getContext()).startsWith("HAGiBiS") && listener != null) {
            //已经在连接dongle的热点了
            listener.toWifiInputPage();
            return;
        }
        // Only the first permission success creates the dialog and starts scanning; later ones
        // keep the existing dialog.
        if (mWifiListDialog == null) {
            mWifiListDialog = new WifiListDialog(getContext(), this);
            mWifiListDialog.scanWifiInfo(0);
        }
    }

    @Override
    public void onDestroyView() {
        // Destroying the dialog and clearing the handler keep scan callbacks and the timeout from
        // reaching a view that is gone.
        if (mWifiListDialog != null) {
            mWifiListDialog.destroy();
            mWifiListDialog = null;
        }
        weakHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onWifiScanResult(List<ScanResult> list) {
        // An empty scan clears the selection and the field, so confirm refuses until a later scan
        // finds networks.
        if (list == null || list.size() == 0) {
            currentScanResult = null;
            deviceSpinner.setText("");
        } else {
            // A non-empty result that arrives while loading is showing ends the wait and opens the
            // list.
            if (loading.isShowing()) {
                loading.dismiss();
                if (!mWifiListDialog.isShowing()) {
                    mWifiListDialog.show();
                }
            }
            // The first network is picked automatically only when the field is empty, so a user's
            // choice survives later scans.
            if (TextUtils.isEmpty(deviceSpinner.getText())) {
                if (list.size() > 0) {
                    currentScanResult = list.get(0);
                    deviceSpinner.setText(list.get(0).SSID);
                }
            }
        }
    }

    @Override
    public void onWifiChoice(ScanResult result) {
        if (result == null) {
            return;
        }
        currentScanResult = result;
        Log.d("DongleSetting", "user choices dongle device =" + result.SSID);
        deviceSpinner.setText(result.SSID);
    }

    private Dialog createLoading() {
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_infoImgDialog);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_progressbar);
        return dialog;
    }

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
            if (getContext() == null) {
                return;
            }
            // Message 1 acts only if loading is still showing, that is, if no scan result ended
            // the wait; the user is then asked to join the hotspot in the system settings.
            if (msg.what == 1) {
                if (loading.isShowing()) {
                    if (getContext() == null) {
                        return;
                    }
                    Log.d("DongleSetting", "timeout to get wifi list");
                    loading.dismiss();
                    createConnectDongleDialog().show();
                }
            }
        }
    }

    /**
     * Not cancelable and has a single button, so the only way out is the system Wi‑Fi settings.
     */
    private Dialog createConnectDongleDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_infoImgDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_connect_dongle_by_user);
        dialog.findViewById(R.id.dialog_btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Log.d("DongleSetting", "user connect dongle device ap by self");
                AppUtils.startWifiSetting(getContext());
            }
        });
        return dialog;
    }
}

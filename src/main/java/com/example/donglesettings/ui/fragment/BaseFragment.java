/*
 * Base for fragments that need the DsApp application object, device-list callbacks, and Wi-Fi and
 * location checks. onAttach fetches DsApp; onCreateView then inflates layoutId(), calls the
 * subclass's initView and registers for device updates. onDestroyView unregisters. That order
 * means mDsApp and rootView are ready inside initView, and no device callback reaches views that
 * are gone. The check helpers show non-cancelable dialogs that lead to system settings, and
 * results are passed to the overridable onRequestPermissionsSuccess.
 */
package com.example.donglesettings.ui.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.donglesettings.DsApp;
import com.example.donglesettings.R;
import com.example.donglesettings.ui.activity.DeviceListener;
import com.example.donglesettings.utils.AppUtils;
import com.example.donglesettings.utils.NetworkUtils;
import com.evmenex.droidsender.delegate.Global;

import java.util.List;

public abstract class BaseFragment extends Fragment implements DeviceListener {
    /**
     * Taken from the runtime subclass, so each concrete fragment logs under its own class name.
     */
    protected final String TAG = getClass().getSimpleName();
    /**
     * Used both for the permission request and as the code passed to onRequestPermissionsSuccess.
     */
    protected static final int PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION = 100;

    /**
     * Null until onAttach runs. Every use below happens after attach.
     */
    protected DsApp mDsApp;

    /**
     * Created on first use and then reused; checkLocation reads it to avoid asking again while it
     * is showing.
     */
    private Dialog warnDialog;
    private Dialog wifiDialog;
    /**
     * Kept for subclasses; this class never calls it.
     */
    protected Listener listener;
    protected View rootView;

    public BaseFragment(Listener listener) {
        this.listener = listener;
    }

    protected abstract int layoutId();

    protected abstract void initView(ViewGroup container, Bundle savedInstanceState);

    /**
     * Default hook only logs; subclasses override it to act once the permission is held.
     */
    protected void onRequestPermissionsSuccess(int requestCode) {
        Log.d(TAG, "requestCode = " + requestCode);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast fails with ClassCastException unless the app's Application class is DsApp.
        mDsApp = (DsApp) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means the layout is not attached here and the container's
        // layout params are not applied.
        rootView = inflater.inflate(layoutId(), null);
        // rootView is assigned first so that initView can call findViewById on it.
        initView(container, savedInstanceState);
        // Registers only after initView so that a device callback finds the subclass's views
        // already set up.
        mDsApp.addDeviceListener(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the views go away so later device results do not touch them.
        mDsApp.removeDeviceListener(this);
        super.onDestroyView();
    }

    /**
     * If location services are off, a new settings dialog is built on each call. Otherwise the
     * permission is requested only when the refusal dialog is not on screen, so the request does
     * not repeat behind it.
     */
    protected void checkLocation() {
        if (!NetworkUtils.isLocServiceEnable(getActivity())) {
            Log.d("DongleSetting","location is disable,choice by user");
            createLocationDialog().show();
        } else if (warnDialog == null || !warnDialog.isShowing()) {
            registerPermission();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns the current Wi-Fi state and, when it is off, shows the Wi-Fi dialog as a side
     * effect.
     */
    protected boolean checkWifiState() {
        boolean hasWifi = NetworkUtils.getWifiEnable(getContext());
        if (!hasWifi) {
            Log.d("DongleSetting","wifi is disable,choice by user");
            showWifiCheckDialog();
        }
        return hasWifi;
    }

    /**
     * Below API 23, permissions are granted at install time, so it goes straight to the success
     * hook. Returns false while a request is pending; the answer then arrives in
     * onRequestPermissionsResult.
     */
    protected boolean registerPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION);
                return false;
            }
        }
        onRequestPermissionsSuccess(PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only this request code is handled here; every code still reaches super. An interrupted
        // request brings empty arrays and counts as cancelled.
        if (PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION == requestCode
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && grantResults.length > 0) {
            // Only the first entry is read, since a single permission is requested.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {//如果没有同意
                Log.d("DongleSetting","user refuse to open location,show wain dialog");
                showWarnDialog();
            } else {                                                 //如果同意了
                Log.d("DongleSetting","user open location,request permissions success");
                onRequestPermissionsSuccess(requestCode);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 显示用户拒绝开启权限时的提示信息
     */
    private void showWarnDialog() {
        // Dismissing before show means a repeated call leaves only one copy of the dialog on
        // screen.
        if (warnDialog == null) {
            warnDialog = createWarnDialog();
        }
        if (warnDialog.isShowing()) {
            warnDialog.dismiss();
        }
        warnDialog.show();
    }

    /**
     * The dialog is non-cancelable, so the user must choose. Confirming opens the app's detail
     * settings, and cancelling finishes the host activity.
     */
    private Dialog createWarnDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_infoImgDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_loaction_warn);
        dialog.findViewById(R.id.dialog_btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Log.d("DongleSetting","user open location permissions by self");
                AppUtils.startAppDetailSettingIntent(getActivity());
            }
        });
        dialog.findViewById(R.id.dialog_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Log.d("DongleSetting","user refuse open location permissions by self");
                getActivity().finish();
            }
        });

        return dialog;
    }

    /**
     * Confirming opens location source settings. Any exception from a missing settings screen is
     * caught, so the tap does not crash.
     */
    private Dialog createLocationDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_infoImgDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_loaction_setting);
        dialog.findViewById(R.id.dialog_btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.findViewById(R.id.dialog_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * The dialog is reused, and an open one is dismissed before it is shown again, so repeated
     * checks do not stack dialogs.
     */
    private void showWifiCheckDialog() {
        if (wifiDialog != null) {
            wifiDialog.dismiss();
        } else {
            wifiDialog = createWifiDialog();
        }
        wifiDialog.show();
    }

    /**
     * Non-cancelable. Confirming opens Wi-Fi settings; cancelling only closes the dialog, and the
     * caller has already received false.
     */
    private Dialog createWifiDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_infoImgDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_wifi_setting);
        dialog.findViewById(R.id.dialog_btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Log.d("DongleSetting","user open wifi by self");
                AppUtils.startWifiSetting(getContext());
            }
        });
        dialog.findViewById(R.id.dialog_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("DongleSetting","user refuse open wifi by self");
                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * Empty default, so only subclasses that show devices need to override it.
     */
    @Override
    public void onDeviceListResult(List<Global.DeviceObj> devList) {
    }

    /**
     * Navigation callbacks supplied by the host; this class only stores the instance.
     */
    public interface Listener {
        public void connectDevice(ScanResult result, String pwd);

        public void backToFirst();

        public void toWifiInputPage();

        void toSelectPage();

        void toConnectDongle(String pw);
    }
}

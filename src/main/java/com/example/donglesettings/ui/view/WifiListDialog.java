/*
 * Shows a dialog listing nearby Wi-Fi networks built from the system scan results. scanWifiInfo
 * enables Wi-Fi, checks once and then rechecks every five seconds on a pool thread until destroy
 * runs; checkWifiScanListByHand checks once; the scan-results broadcast also delivers fresh
 * results. Each path stores the latest results in scanResultList and posts message 1, and the
 * handler copies them into wifiList, sorts by signal, filters by SSID, refreshes the adapter and
 * reports the list. Choosing a row reports that network and dismisses the dialog. destroy must be
 * called to stop polling and unregister the receiver added in the constructor.
 */
package com.example.donglesettings.ui.view;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.example.donglesettings.R;
import com.example.donglesettings.http.PoolThread;
import com.example.donglesettings.ui.adapter.WifiAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WifiListDialog extends Dialog {
    private WeakHandler<WifiListDialog> weakHandler = new WeakHandler<>(this);
    private WifiAdapter mWifiAdapter;
    private WifiManager mWifiManager;
    private List<ScanResult> wifiList = new ArrayList<>();
    /**
     * Written by the receiver and by whichever thread runs checkWifiScanList, read in the handler;
     * while still null the handler keeps the old wifiList but still re-sorts and filters it.
     */
    private List<ScanResult> scanResultList = null;
    /**
     * Volatile so the polling loop on the pool thread sees the write made by destroy.
     */
    private volatile boolean isDestroy = false;
    /**
     * Set by scanWifiInfo; read by wifiListFilter on every refresh.
     */
    private int filterFlag = 0;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                scanResultList = mWifiManager.getScanResults();
                weakHandler.sendEmptyMessage(1);
            }
        }
    };
    private OnWifiListDialogListener mOnWifiListDialogListener;

    public WifiListDialog(Context context, OnWifiListDialogListener listener) {
        super(context, R.style.Theme_infoImgDialog);
        mOnWifiListDialogListener = listener;
        initView();
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Paired with unregisterReceiver in destroy; dismissing alone leaves the receiver
        // registered on the context.
        context.registerReceiver(mReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    private void initView() {
        setContentView(R.layout.dialog_wifi_list);
        ListView list = findViewById(R.id.list_wifi);
        // The adapter shares wifiList, so clearing, refilling and notifying it updates the view,
        // and item positions index wifiList directly.
        mWifiAdapter = new WifiAdapter(getContext(), wifiList);
        list.setAdapter(mWifiAdapter);
        findViewById(R.id.dialog_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes wifiList, which only changes on the handler's thread, so it
                // matches the displayed rows.
                if (mOnWifiListDialogListener != null)
                    mOnWifiListDialogListener.onWifiChoice(wifiList.get(position));
                dismiss();
            }
        });
    }

    /**
     * Not called by dismiss; the owner must call it, once, since unregistering a receiver that is
     * no longer registered throws IllegalArgumentException.
     */
    public void destroy() {
        isDestroy = true;
        if (getContext() != null)
            getContext().unregisterReceiver(mReceiver);
    }

    /**
     * Returns the live list itself, which later refreshes clear and refill.
     */
    public List<ScanResult> getCurrentWifiList() {
        return wifiList;
    }
    public void scanWifiInfo(int filter) {
        filterFlag = filter;
        // Scanning needs Wi-Fi on, so it is switched on before the first check.
        mWifiManager.setWifiEnabled(true);
        checkWifiScanList();
        PoolThread.getInstance().getPoolThread().submit(new Runnable() {
            @Override
            public void run() {
                // The loop sleeps first, so periodic checks start five seconds after the immediate
                // one; an interrupt is only logged and the loop keeps going until isDestroy is
                // set.
                while (getContext() != null && !isDestroy) {
                    try {
                        Thread.sleep(5 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    checkWifiScanList();
                }
            }
        });
    }

    public void checkWifiScanListByHand() {
        Log.d("DongleSetting","checkWifiScanListByHand");
        mWifiManager.setWifiEnabled(true);
        checkWifiScanList();
    }

    private void checkWifiScanList() {
        if (getContext() == null)
            return;
        // startScan only requests a scan; getScanResults returns the last completed scan, and
        // newer results arrive later through the broadcast.
        mWifiManager.startScan();
        scanResultList = mWifiManager.getScanResults();
        // Posts through the handler because this also runs on the pool thread, while wifiList
        // and the adapter are changed only in handleMessage.
        weakHandler.sendEmptyMessage(1);
    }

    private void sortByLevel(List<ScanResult> list) {
        Collections.sort(list, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult s1, ScanResult s2) {
                // Descending by level: for -40 and -70 dBm, compare(-40, -70) gives -70 - (-40) =
                // -30, so the stronger -40 network comes first.
                return s2.level - s1.level;
            }
        });
    }
    /**
     * Created in a field initializer, so it runs on the Looper of the thread that constructs the
     * dialog.
     */
    private class WeakHandler<T> extends Handler {
        private final WeakReference<T> host;
        public WeakHandler(T host) {
            this.host = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(Message msg) {
            if (host.get() == null || getContext() == null)
                return;
            if (msg.what == 1) {
                if (scanResultList != null) {
                    wifiList.clear();
                    wifiList.addAll(scanResultList);
                }
                // Sorting runs before filtering; removeAll keeps the remaining order, so the list
                // stays strongest-first.
                sortByLevel(wifiList);
                wifiListFilter();
                mWifiAdapter.notifyDataSetChanged();
                if (mOnWifiListDialogListener != null)
                    mOnWifiListDialogListener.onWifiScanResult(wifiList);

            }
        }
    }

    // filterFlag 0 keeps only "HAGiBiS" networks, any other value hides them
    private void wifiListFilter() {
        List<ScanResult> deleteList = new ArrayList<>();
        for (ScanResult scanResult: wifiList) {
            // Entries with no SSID are dropped whatever filterFlag is.
            if (scanResult == null || TextUtils.isEmpty(scanResult.SSID)) {
                deleteList.add(scanResult);
                continue;
            }
            if (filterFlag == 0) {
                if (!scanResult.SSID.contains("HAGiBiS"))
                    deleteList.add(scanResult);
            } else {
                if (scanResult.SSID.contains("HAGiBiS"))
                    deleteList.add(scanResult);
            }
        }
        // Removal is collected during the loop and done afterwards, because removing from
        // wifiList while iterating it would throw ConcurrentModificationException.
        wifiList.removeAll(deleteList);
    }
    /**
     * onWifiScanResult receives wifiList itself, not a copy, so its contents change on the next
     * refresh.
     */
    public interface OnWifiListDialogListener {
        void onWifiChoice(ScanResult result);
        void onWifiScanResult(List<ScanResult> results);
    }
}

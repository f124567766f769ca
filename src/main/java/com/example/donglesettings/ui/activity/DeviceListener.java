/*
 * Callback through which a registered screen receives each new list of found devices.
 */
package com.example.donglesettings.ui.activity;

import com.evmenex.droidsender.delegate.Global;

import java.util.List;

/**
 * 设备搜索监听接口
 *
 */

public interface DeviceListener {

    void onDeviceListResult(List<Global.DeviceObj> deviceList);
}

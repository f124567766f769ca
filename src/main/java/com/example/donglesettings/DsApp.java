/*
 * Holds app-wide state for the settings screens: the current network name, device name, dongle
 * address and scan result, the open activities, and a device list fed by a UPnP service. onCreate
 * builds the DelegateUPnP instance, installs a crash handler and sets a hidden-API warning flag by
 * reflection. startUpnpService must come after onCreate because it uses that instance. The service
 * posts device lists to the inner handler. The handler replaces dmrList, drops entries whose
 * hostname lacks a fixed prefix, and passes the filtered list to every registered DeviceListener.
 */
package com.example.donglesettings;

import android.app.Activity;
import android.app.Application;
import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.donglesettings.ui.activity.DeviceListener;
import com.example.donglesettings.utils.ForceCloseHandler;
import com.evmenex.droidsender.delegate.DelegateUPnP;
import com.evmenex.droidsender.delegate.Global;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class DsApp extends Application {
    private String currentSSID = null;

    private String currentDeviceName = null;

    private String dongleDeviceIp = null;

    /**
     * 设备列表
     */
    private List<Global.DeviceObj> dmrList = new ArrayList<>();

    /**
     * A constant, so isNeedAppPage() always returns false.
     */
    private final boolean isNeedAppPage = false;

    /**
     * 是否需要开启upnp服务
     */
    private final boolean isNeedUpnp = true;

    /**
     * 是否需要开启https
     */
    public static final boolean isNeedHttps = true;

    /**
     * 当前的Dongle 设备
     */
    private ScanResult currentDongle;

    /**
     * exitApp finishes each entry, but entries leave the list only through removeActivity.
     */
    private List<Activity> activityList = new ArrayList<>();

    /**
     * Starts at -1; this class only stores and returns it.
     */
    private int isDeviceConnectSuccessFlag = -1;

    /**
     * Listeners are notified in registration order on each device-list message and stay strongly
     * referenced until removeDeviceListener.
     */
    private List<DeviceListener> deviceListeners = new ArrayList<>();

    /**
     * Created while the Application is constructed, so it uses the main thread's looper; it is
     * handed to the UPnP service as the target for its messages.
     */
    private WeakHandler<DsApp> weakHandler = new WeakHandler<>(this);

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any startUpnpService call, which dereferences it.
        mDelegateUPnP = new DelegateUPnP();
        ForceCloseHandler myCrash = new ForceCloseHandler();
        myCrash.init(this);
        closeAndroidPDialog();
    }

    /**
     * 通过反射关闭Android P上的隐藏API警告弹窗
     */
    private void closeAndroidPDialog() {
        // Only looks up the constructor and makes it accessible; nothing is instantiated. A
        // failure is printed and ignored so startup continues, and the separate try lets the
        // second block still run.
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Gets the process's ActivityThread through its static currentActivityThread() and
            // sets mHiddenApiWarningShown to true, so the warning counts as already shown.
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getCurrentSSID() {
        return currentSSID;
    }

    public void setCurrentSSID(String currentSSID) {
        this.currentSSID = currentSSID;
    }

    public List<Global.DeviceObj> getDmrList() {
        return dmrList;
    }

    public String getCurrentDeviceName() {
        return currentDeviceName;
    }

    public void setCurrentDeviceName(String currentDeviceName) {
        this.currentDeviceName = currentDeviceName;
    }

    public ScanResult getCurrentDongle() {
        return currentDongle;
    }

    public void setCurrentDongle(ScanResult currentDongle) {
        this.currentDongle = currentDongle;
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    public void removeActivity(Activity activity) {
        activityList.remove(activity);
    }

    public int getIsDeviceConnectSuccessFlag() {
        return isDeviceConnectSuccessFlag;
    }

    public void setIsDeviceConnectSuccessFlag(int isDeviceConnectSuccessFlag) {
        this.isDeviceConnectSuccessFlag = isDeviceConnectSuccessFlag;
    }

    public String getDongleDeviceIp() {
        return dongleDeviceIp;
    }

    public void setDongleDeviceIp(String dongleDeviceIp) {
        this.dongleDeviceIp = dongleDeviceIp;
    }

    public void addDeviceListener( DeviceListener listener) {
        this.deviceListeners.add(listener);
    }

    public void removeDeviceListener( DeviceListener listener) {
        this.deviceListeners.remove(listener);
    }

    /**
     * Holds its host weakly and returns once the host is collected, but otherwise it reads and
     * writes the outer dmrList and deviceListeners directly.
     */
    private class WeakHandler<T> extends Handler {
        private final WeakReference<T> host;

        public WeakHandler(T host) {
            this.host = new WeakReference<>(host);
        }

        @Override
        public void handleMessage(Message msg) {
            T target = host.get();
            if (target == null) {
                return;
            }
            // Only messages whose what is 4098 are handled. A null obj returns early and leaves
            // dmrList unchanged.
            if (msg.what == 4098) {
                if (msg.obj == null) {
                    return;
                }
                @SuppressWarnings("unchecked")
                List<Global.DeviceObj> devList = (List<Global.DeviceObj>) msg.obj;
                if (devList != null) {
                    // Replaces rather than merges: old entries are discarded before the new ones
                    // are copied in and filtered.
                    dmrList.clear();
                    dmrList.addAll(devList);
                    StringBuilder stringBuilder = new StringBuilder();

                    for (Global.DeviceObj deviceObj : devList) {
                        stringBuilder.append(deviceObj.hostname);
                        stringBuilder.append("\n");
                    }

                    // Logs only when the unfiltered list had at least one device.
                    if (stringBuilder.toString().length() > 0) {
                        Log.d("DongleSetting", "发现设备:" + stringBuilder.toString());
                    }
                    // Filtering runs before notification, so listeners only ever see the filtered
                    // entries.
                    filterDeviceList();
                    for (DeviceListener l:deviceListeners) {
                        l.onDeviceListResult(dmrList);
                    }
                } else {
                    Log.d("onNetworkType", "devList =null");
                }
            }
        }
    }

    /**
     * Collects the entries to drop and removes them after the loop, because removing from dmrList
     * during the for-each would throw ConcurrentModificationException. An entry is dropped if it
     * is null, has a null hostname, or its hostname does not start with the prefix. For example, a
     * list of null, a null-hostname entry, "Other" and prefix+"-1" keeps only the last.
     */
    private void filterDeviceList(){
        List<Global.DeviceObj> delItems = new ArrayList<>();
        for (Global.DeviceObj deviceObj:dmrList) {
            if(deviceObj == null){
                delItems.add(deviceObj);
                continue;
            }
            if(deviceObj.hostname == null){
                delItems.add(deviceObj);
                continue;
            }
            if (!deviceObj.hostname.startsWith("HAGiBiS")) {
                delItems.add(deviceObj);
            }
        }
        dmrList.removeAll(delItems);
    }

    public boolean isNeedAppPage() {
        return  isNeedAppPage;
    }

    /**
     * Finishes activities in registration order; it does not stop the UPnP service.
     */
    public void exitApp() {

        for (Activity activity :activityList) {
            activity.finish();
        }
    }

    /**
     * 是否需要upnp服务
     * @return
     */
    public boolean isNeedUpnp() {
        return isNeedUpnp;
    }

    /**
     * sdk提供的upnp服务
     */
    private DelegateUPnP mDelegateUPnP;
    /**
     * 是否已经开始upnp了
     */
    private boolean isStartUpnp = false;
    public void startUpnpService(){
        // The flag turns repeated calls into no-ops until stopUpnpService clears it.
        if (isStartUpnp) return;
        isStartUpnp = true;
        Log.d("DongleSetting","start upnp service");
        mDelegateUPnP.StartService(this,weakHandler);
    }

    public void stopUpnpService(){
        // Does nothing unless a start was recorded; clearing the flag lets a later
        // startUpnpService start the service again.
        if (!isStartUpnp) return;
        isStartUpnp = false;
        Log.d("DongleSetting","stop upnp service");
        mDelegateUPnP.StopService();
    }
}

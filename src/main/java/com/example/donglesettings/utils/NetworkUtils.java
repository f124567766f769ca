/*
 * Static helpers for Wi-Fi and location: they list and dedupe scan results, classify a network's
 * security, read the current IP and SSID, derive a gateway address, report connection and
 * location-provider state, and create, remove and join saved network configurations. No state is
 * held between calls; every method fetches the system service it needs from the Context passed in.
 * Joining a network goes the same way in connectWifi and connectPreWifi: find a saved config by
 * quoted SSID, add it if it has no id yet, call a WifiManager connect method found by reflection,
 * and fall back to enableNetwork when that yields null.
 */
package com.example.donglesettings.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NetworkUtils {

    /**
     * Security codes produced by getSecurity and read by createWifiConfig to pick key management;
     * SECURITY_NONE is -1 while the others count up from 1.
     */
    public static final int SECURITY_NONE = -1;
    public static final int SECURITY_WEP = 1;
    public static final int SECURITY_PSK = 2;
    public static final int SECURITY_EAP = 3;
    public static final String AP_NAME_TAG = "HAGiBiS";

    public interface OnWifiConnectStateListener{
        public void onPwError();
    }

    //获取已保存的wifi配置
    public static List<WifiConfiguration>getWifiList(Context context){
        // Returns the platform's saved-network list as it comes; context must be non-null here.
        WifiManager wifimanager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        return wifimanager.getConfiguredNetworks();
    }

    /**
     * The result is never null: a null context or an empty scan gives an empty list.
     */
    public static List<ScanResult>getAllWifiList(Context context){
        List<ScanResult> resultList = new ArrayList<ScanResult>();
        if (context == null){
            return resultList;
        }
        WifiManager wifimanager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> scanResults = wifimanager.getScanResults();
        if (scanResults!=null && scanResults.size()>0){
            // Only whether a key is present matters. The first result with a given SSID and
            // capability string is kept, and later ones, such as a second access point with the
            // same name and encryption, are dropped, so scan order is kept.
            HashMap<String,Integer>apMap = new HashMap<>();
            for (int i=0; i<scanResults.size() ; i++){
                ScanResult scanResult = scanResults.get(i);
                // Results with an empty SSID never reach the output.
                if (scanResult.SSID.isEmpty()) continue;
                // 按 SSID 和加密方式去重
                String key = scanResult.SSID + " " + scanResult.capabilities;
                if (!apMap.containsKey(key)){
                    apMap.put(key,i);
                    resultList.add(scanResult);
                }
            }
        }
        return resultList;
    }

    /**
     * The checks run in order and the first match wins. "[WPA2-PSK-CCMP][ESS]" gives SECURITY_PSK
     * and "[WPA2-EAP-CCMP][ESS]" gives SECURITY_EAP. A string with none of the three tokens, such
     * as "[ESS]", gives SECURITY_NONE.
     */
    public static int getSecurity(ScanResult result) {
        if (result.capabilities.contains("WEP")) {
            return SECURITY_WEP;
        } else if (result.capabilities.contains("PSK")) {
            return SECURITY_PSK;
        } else if (result.capabilities.contains("EAP")) {
            return SECURITY_EAP;
        }
        return SECURITY_NONE;
    }

    /**
     * Returns an empty string, never null, both for a null context and when no usable Wi-Fi IP
     * exists.
     */
    public static String getGatewayIP(Context context){
        String gatewayIP = "";
        Log.d("DongleSetting","getGatewayIP 1 ");
        if (context == null){
            Log.d("DongleSetting","getGatewayIP 2 ");
            return gatewayIP;
        }
        //网关地址取wifi IP的前三段再加上".1"
        Log.d("DongleSetting","getGatewayIP 3");
        String strIp = getWifiIp(context);
        Log.d("DongleSetting","getGatewayIP 4 ");
        if (strIp != null && strIp.length() > 2 && strIp.contains(".")){
            gatewayIP = strIp.substring(0, strIp.lastIndexOf(".")) + ".1";
            System.out.println("gatewayIP = " + gatewayIP);
        }
        Log.d("DongleSetting","getGatewayIP 5 =" + gatewayIP);
        return gatewayIP;
    }
    /**
     * 获取wifi IP地址<br />
     *
     * @param context ：上下文
     * @return String
     */
    public static String getWifiIp(Context context) {
        // Every failure path gives null: a null context, no manager, Wi-Fi switched off, no
        // connection info, a zero address, or a dotted result that starts with "0".
        if (context == null) {
            return null;
        }
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                return null;
            }
            int ipAddress = wifiInfo.getIpAddress();
            if (ipAddress == 0) {
                return null;
            }
            String ip = intToIp(ipAddress);
            if (ip == null || ip.startsWith("0"))
                return null;
            return ip;
        }
        return null;
    }

    public static String intToIp(int ipInt) {
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        // ">>=" shifts ipInt in place, so the final ">> 8" acts on a value already shifted twice
        // and reads the top byte.
        sb.append((ipInt >>= 8) & 0xFF).append(".");
        sb.append((ipInt >>= 8) & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF);
        return sb.toString();
    }

    /**
     * Returns true if any Wi-Fi-type network is connected or connecting, checking every network
     * the ConnectivityManager knows rather than only the active one. The lint suppression covers
     * getAllNetworks, which needs API 21.
     */
    @SuppressLint("NewApi")
    private static boolean isWifiConnect21(Context context){
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null){
            return false;
        }
        boolean isWifiConnected = false;
        Network[] networks = cm.getAllNetworks();
        for (Network network : networks) {
            if (network == null) continue;
            NetworkInfo networkInfo = cm.getNetworkInfo(network);
            if (networkInfo == null) continue;

            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                if (networkInfo.isConnectedOrConnecting()) {
                    isWifiConnected = true;
                }
            }
        }
        return isWifiConnected;
    }

    /**
     * Looks only at the active network: true just when one exists, is of Wi-Fi type and is
     * connected or connecting.
     */
    private static boolean isWifiConnectBelow21(Context context){
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null){
            return false;
        }
        NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
        if (activeNetInfo == null){
            return false;
        }
        int type = activeNetInfo.getType();
        if (type != ConnectivityManager.TYPE_WIFI) {
            return false;
        }
        if (activeNetInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    //判断wifi网络是否已连接或正在连接
    public static boolean isWifiConnect(Context context){
        if (context == null){
            return false;
        }
        boolean isConnected = false;
        // The Wi-Fi info is asked for by type, so the answer holds even when Wi-Fi is not the
        // active network.
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo localNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (localNetworkInfo != null) {
                isConnected = localNetworkInfo.isConnectedOrConnecting();
            }
        }
        return isConnected;
    }

    public static boolean getWifiEnable(Context context){
        // Context must be non-null. This reports whether the radio is on, not whether a network is
        // joined.
        WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifimanager.isWifiEnabled();
    }

    /**
     * Every failure gives the literal "unknown id", never null. That covers a null context, no
     * active network, a non-Wi-Fi active network, and a network not yet fully CONNECTED.
     */
    public static String getCurrentSSID(Context context){
        if (context == null){
            return "unknown id";
        }
        ConnectivityManager connManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null){
            return "unknown id";
        }
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        if (mWifi != null && mWifi.isAvailable() && mWifi.getType() == ConnectivityManager.TYPE_WIFI){
            if (mWifi.isConnected() && mWifi.getDetailedState() == NetworkInfo.DetailedState.CONNECTED){
                //API 26以上(28除外)从NetworkInfo的extraInfo中取wifi名称，其余版本从WifiInfo中取
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O && Build.VERSION.SDK_INT != Build.VERSION_CODES.P){
                    // Above API 26 (O), except on 28 (P), the name comes from the network info's
                    // extra info with every double quote removed.
                    if (mWifi.getExtraInfo() != null){
                        return mWifi.getExtraInfo().replace("\"", "");
                    }
                    return "unknown id";
                }
                WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifimanager == null){
                    return "unknown id";
                }
                WifiInfo wifiInfo = wifimanager.getConnectionInfo();
                if (wifiInfo == null){
                    return "unknown id";
                }
                // Before KitKat the SSID is returned exactly as WifiInfo gives it; from KitKat on,
                // every double quote is stripped.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    return wifiInfo.getSSID();
                }
                return wifiInfo.getSSID().replace("\"", "");
            }
        }
        return "unknown id";
    }

    //通过获取 GPS 与 Network 来判断位置服务是否开启
    public static boolean isLocServiceEnable(Context context){
        // One enabled provider, GPS or network, is enough to return true.
        if (context == null) return false;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gps || network) {
            return true;
        }
        return false;
    }

    /**
     * Saved configs hold the SSID wrapped in double quotes, so the plain name is quoted before
     * comparing: "Lab" matches a stored "\"Lab\"". Returns the first match, or null when nothing
     * matches or the list is null.
     */
    public static WifiConfiguration isExsits(Context context, String SSID){
        if (context == null){
            return null;
        }
        WifiManager wifimanager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> existingConfigs = wifimanager.getConfiguredNetworks();
        // The list is null while Wi-Fi is off on older platforms.
        if (existingConfigs == null) return null;
        for (WifiConfiguration existingConfig : existingConfigs)
        {
            if (existingConfig == null || existingConfig.SSID == null) continue;
            if (existingConfig.SSID.equals("\""+SSID+"\""))
            {
                return existingConfig;
            }
        }
        return null;
    }

    /**
     * Passes back the removeNetwork result unchanged, and false for a null argument. connectWifi
     * uses this result to decide whether to build a fresh config.
     */
    public static boolean removeWifiConfig(Context context, WifiConfiguration config) {
        if (context == null || config == null) return false;
        WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        boolean result = wifimanager.removeNetwork(config.networkId);
        Log.d("DongleSetting", "remove " + config.SSID + " wificonfig = " + result);
        return result;
    }
    /**
     * Matches SSIDs the same quoted way as isExsits, but this method needs a non-null context and
     * checks the manager for null instead.
     */
    public static WifiConfiguration getExistWifiConfig(Context context, String SSID){
        WifiManager wifimanager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if (wifimanager != null){
            List<WifiConfiguration> existingConfigs = wifimanager.getConfiguredNetworks();
            if (existingConfigs == null) return null;
            for (WifiConfiguration existingConfig : existingConfigs)
            {
                if (existingConfig == null || existingConfig.SSID == null) continue;
                if (existingConfig.SSID.equals("\""+SSID+"\""))
                {
                    return existingConfig;
                }
            }
        }
        return null;
    }

    /**
     * Builds a config that is not yet saved; connectWifi checks its networkId for -1 and adds it
     * before connecting.
     */
    private static WifiConfiguration createWifiConfig(Context context,String SSID ,String pw, int wifiType){
        WifiConfiguration wifiConfig = new WifiConfiguration();
        // Clearing every bit set first leaves only the flags set below for the chosen type.
        wifiConfig.allowedAuthAlgorithms.clear();
        wifiConfig.allowedGroupCiphers.clear();
        wifiConfig.allowedKeyManagement.clear();
        wifiConfig.allowedPairwiseCiphers.clear();
        wifiConfig.allowedProtocols.clear();

        // The SSID and key are wrapped in double quotes, the form WifiConfiguration uses for ASCII
        // values; getExistWifiConfig later matches against this quoted form.
        wifiConfig.SSID = "\"" + SSID + "\"";
        // Any other wifiType, SECURITY_EAP included, gets only the quoted SSID and the priority
        // set below.
        if (wifiType == SECURITY_NONE) {
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (wifiType == SECURITY_WEP) {
            wifiConfig.hiddenSSID = true;
            // WEP puts the password in key slot 0, which wepTxKeyIndex selects, with shared-key
            // authentication and all four group ciphers allowed.
            wifiConfig.wepKeys[0] = "\"" + pw + "\"";
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfig.wepTxKeyIndex = 0;
        } else if (wifiType == SECURITY_PSK) {
            // PSK uses WPA_PSK key management with TKIP and CCMP enabled as both pairwise and
            // group ciphers, and marks the config enabled.
            wifiConfig.preSharedKey = "\"" + pw + "\"";
            wifiConfig.hiddenSSID = true;
            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig.status = WifiConfiguration.Status.ENABLED;
        }
        // Every type gets the same fixed priority, which connectWifi logs at its end.
        wifiConfig.priority = 10000;
        return wifiConfig;
    }
    // 断开当前连接的WiFi
    public static void disconnectWifi(Context context){
        if (context == null){
            Log.d("DongleSetting", "context is null");
            return;
        }
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null){
            wifiManager.disconnect();
        }
    }
    // 连接指定的WiFi
    public static void connectWifi(Context context,String SSID ,String pw, int wifiType) {
        if (context == null){
            Log.d("DongleSetting", "context is null");
            return;
        }
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        Log.d("DongleSetting","start connect dongle device ap,ssid = " + SSID + ",encrypt type = " + wifiType);
        // If a saved config with this SSID exists, it is rebuilt from pw and wifiType only when
        // its removal succeeds. Otherwise the stored config, with its own credentials and id, is
        // used as is, and pw and wifiType are ignored.
        WifiConfiguration existingConfig = getExistWifiConfig(context,SSID);
        if (existingConfig == null) {
            Log.d("DongleSetting","WifiConfiguration is not exist,create a new one");
            existingConfig = createWifiConfig(context,SSID,pw,wifiType);
        }else{
            Log.d("DongleSetting","WifiConfiguration is exist");
            boolean removeWifiConfigResult = removeWifiConfig(context,existingConfig);
            if (removeWifiConfigResult){
                Log.d("DongleSetting","removeWifiConfig success,this wificonfig is create by this app");
                existingConfig = createWifiConfig(context,SSID,pw,wifiType);
            } else {
                Log.d("DongleSetting","removeWifiConfig fail，this wificonfig is not create by this app");
            }
        }
        // A config built by createWifiConfig has not been added yet, so it carries -1 and
        // must be added first to get a real id.
        int netId = existingConfig.networkId;
        if (netId == -1){
            Log.d("DongleSetting","netId is -1,to add network");
            netId = wifiManager.addNetwork(existingConfig);
        }
        Log.d("DongleSetting", "netId = " + netId);
        // The helper both finds and invokes the connect method. A null return means none was found
        // or the call threw, and only then does enableNetwork(netId, true) run, which also
        // disables the other saved networks.
        Method connectMethod = connectWifiByReflectMethod(context,netId);
        if (connectMethod == null){
            Log.d("DongleSetting","reflect method is null,use open api enableNetwork");
            boolean isSuccess = wifiManager.enableNetwork(netId, true);
            Log.d("DongleSetting", "isSuccess = " + isSuccess);
        } else {
            Log.d("DongleSetting","reflect method is not null,use system hide apiconnect");
        }
        Log.d("DongleSetting", "wifconfig priority = " + existingConfig.priority);
    }
    /**
     * Joins an already-saved network by SSID and does nothing if none is saved. It disconnects
     * first, then connects through the same reflection-then-enableNetwork path as connectWifi, and
     * always ends with reconnect.
     */
    public static void connectPreWifi(Context context,String SSID){
        if (context == null) {
            return;
        }
        WifiConfiguration existingConfig = getExistWifiConfig(context, SSID);
        if (existingConfig == null){
            return;
        }
        int netId = existingConfig.networkId;
        WifiManager wifimanager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifimanager.disconnect();
        if (netId == -1){
            netId = wifimanager.addNetwork(existingConfig);
        }
        Method connectMethod = connectWifiByReflectMethod(context, netId);
        if (connectMethod == null) {
            wifimanager.enableNetwork(netId, true);
        }
        wifimanager.reconnect();
    }
    /**
     * From API 17 it looks for a declared method named "connect" in any letter case whose first
     * parameter is int, and calls it with netId and a null second argument. On API 14 and 15 it
     * looks for "connectNetwork" and passes netId alone. API 16, and anything below 14, tries
     * nothing and returns null.
     */
    private static Method connectWifiByReflectMethod(Context context,int netId) {
        Method connect = null;
        WifiManager wifimanager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

        //Android API 17及以上，利用反射调用隐藏的connect方法
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            {
                // The loop does not stop at a match, so when several methods fit, the last one in
                // getDeclaredMethods order is the one invoked.
                for (Method methodSub:wifimanager.getClass().getDeclaredMethods())
                {
                    if ("connect".equalsIgnoreCase(methodSub.getName()))
                    {
                        Class<?>[] types = methodSub.getParameterTypes();
                        if (types != null && types.length > 0)
                        {
                            if ("int".equalsIgnoreCase(types[0].getName()))
                            {
                                connect = methodSub;
                            }
                        }
                    }
                }
                if (connect != null){
                    try {
                        // If the found method does not take exactly these two arguments, invoke
                        // throws. The catch turns any such failure into a null return, so the
                        // caller falls back to enableNetwork.
                        connect.invoke(wifimanager, netId, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
            //这个版本暂不处理
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            for (Method methodSub:wifimanager.getClass().getDeclaredMethods())
            {
                if ("connectNetwork".equalsIgnoreCase(methodSub.getName()))
                {
                    Class<?>[] types = methodSub.getParameterTypes();
                    if (types != null && types.length > 0)
                    {
                        if ("int".equalsIgnoreCase(types[0].getName()))
                        {
                            connect = methodSub;
                        }
                    }
                }
            }
            if (connect != null) {
                try {
                    connect.invoke(wifimanager, netId);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }

        // A non-null result means a method was found and invoked without throwing.
        return connect;
    }
}

/*
 * Runs the credential POST off the main thread and reports back on it. Callers set the static
 * path, wifiName, wifiPassword, flags and freq, then call requestNetwork, which submits a job to
 * PoolThread's executor. The job reads those fields when it runs, not when it is submitted.
 * Callbacks are posted to the main handler in order: onStart, then either onResult or onError.
 */
package com.example.donglesettings.http;

import android.text.TextUtils;

import java.io.IOException;

public class RequestNetworkTask {
    private static RequestNetworkTask netTask = new RequestNetworkTask();

    private RequestNetworkTask() {

    }

    public static RequestNetworkTask getInstance() {
        return netTask;
    }

    /**
     * These fields are static, so every pending request sends whatever values they hold at run
     * time.
     */
    public static String path = "";

    public static String wifiName = "";
    public static String wifiPassword = "";
    public static String flags = "";
    public static String freq = "";

    public void requestNetwork(HttpOnStatus callback) {
        PoolThread.getInstance().getPoolThread().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    callOnStart(callback);
                    String result = "";
                    try {
                        // callServer returns sendPostMessage's status, "0" or a negative code; an
                        // exception here leaves result empty and leads to onError.
                        result = callServer(path);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A negative failure code is non-empty, so it reaches onResult, and the
                    // receiver must check its value.
                    if (!TextUtils.isEmpty(result)) {
                        callOnResult(callback, result);
                    } else {
                        callOnError(callback, "requestNetwork result is null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callOnError(callback, "访问网络出现异常！");
                }
            }
        });
    }

    /**
     * Each helper posts to the main looper and checks for null there, so a null callback makes the
     * request silent.
     */
    private void callOnStart(HttpOnStatus callback) {
        PoolThread.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onStart();
                }
            }
        });
    }

    private void callOnResult(HttpOnStatus callback, final String result) {
        PoolThread.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    private void callOnError(HttpOnStatus callback,String message) {
        PoolThread.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(message);
                }
            }
        });
    }

    public String callServer(String path) throws IOException {
        // The coding is always "ascii".
        return MyHttpUtils.getInstance().sendPostMessage(path,
                RequestNetworkTask.wifiName, RequestNetworkTask.wifiPassword,
                RequestNetworkTask.flags, "ascii", RequestNetworkTask.freq);
    }
}

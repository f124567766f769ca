/*
 * Logs every uncaught exception with its stack trace, then passes it to the handler that was
 * installed before init.
 */
package com.example.donglesettings.utils;

import android.content.Context;
import android.util.Log;

/**
 * 全局异常处理：记录崩溃信息后交给原来的处理器，应用照常关闭
 */
public class ForceCloseHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Call once: a second call would save this handler as its own predecessor.
     */
    public void init(Context context) {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.d("DongleSetting", "crash in thread " + thread.getName() + ": " + Log.getStackTraceString(ex));
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}

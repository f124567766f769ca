/*
 * Eagerly created singleton that pairs a fixed pool of eight worker threads with a Handler on the
 * main looper. Work runs on the pool and posts results back through the handler.
 */
package com.example.donglesettings.http;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池
 */
public class PoolThread {

    private static final int MAX_THREAD_NUM = 8;

    private ExecutorService gExecutor = null;

    private Handler gMainHandler = null;

    private PoolThread() {
        // Once all eight threads are busy, extra tasks wait in the pool's queue.
        gExecutor = Executors.newFixedThreadPool(MAX_THREAD_NUM);
        gMainHandler = new Handler(Looper.getMainLooper());
    }

    private static PoolThread myPoolThread = new PoolThread();

    public static PoolThread getInstance(){
        return myPoolThread;
    }

    public ExecutorService getPoolThread() {
        return gExecutor;
    }

    public  Handler getMainHandler() {
        return gMainHandler;
    }
}

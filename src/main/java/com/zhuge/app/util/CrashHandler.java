/*
 * Handles uncaught exceptions for the whole process as a lazily made singleton. init installs it
 * as the default handler and keeps the handler it replaces. On a crash it reports the throwable,
 * flushes TrackUtil, then passes the same thread and throwable on to the kept handler.
 */
package com.zhuge.app.util;

import android.content.Context;

/**
 * 全局异常捕获：上报后交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "Zhuge.Crash";
    private static CrashHandler mInstance;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public static synchronized CrashHandler getInstance() {
        if (mInstance == null) {
            mInstance = new CrashHandler();
        }
        return mInstance;
    }

    public void init(Context con) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Without this check a second init would store this object as mDefaultHandler, and
        // uncaughtException would then call itself without end.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Errors and other non-Exception throwables are wrapped, because handleException takes an
        // Exception.
        Exception exception = (e instanceof Exception) ? (Exception) e : new Exception(e);
        Util.handleException(TAG, "uncaughtException in " + t.getName(), exception);
        // The flush runs before forwarding, since Android's default handler ends the process.
        TrackUtil.flush();
        // When no handler was set before init, the crash stops here after the report.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(t, e);
        }
    }
}

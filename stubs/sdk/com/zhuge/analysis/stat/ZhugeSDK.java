package com.zhuge.analysis.stat;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the maker's analytics SDK, which is not fetched. It keeps the tracked events and
 * identities, once init has set it going, and hands them on to the log at flush.
 */
public class ZhugeSDK {
    private static final String TAG = "ZhugeSDK";
    private static final ZhugeSDK instance = new ZhugeSDK();

    private final List<String> pending = new ArrayList<>();
    private boolean logEnabled;
    private boolean zgSeeEnabled;
    private boolean started;

    public static ZhugeSDK getInstance() {
        return instance;
    }

    public void openLog() {
        logEnabled = true;
    }

    public void setZGSeeEnable(boolean enable) {
        zgSeeEnabled = enable;
    }

    public synchronized void init(Context context) {
        started = true;
        if (logEnabled) {
            Log.d(TAG, "init, ZGSee " + zgSeeEnabled);
        }
    }

    public void track(Context context, String event) {
        keep("track " + event);
    }

    public void track(Context context, String event, HashMap<String, Object> properties) {
        keep("track " + event + " " + new JSONObject(properties));
    }

    public void identify(Context context, String userId, HashMap<String, Object> properties) {
        keep("identify " + userId + " " + new JSONObject(properties));
    }

    /**
     * Flush only writes each kept item to the log as "send …". The analytics SDK uploads events to
     * its server instead, so nothing leaves the process here.
     */
    public synchronized void flush(Context context) {
        for (String item : pending) {
            Log.i(TAG, "send " + item);
        }
        pending.clear();
    }

    private synchronized void keep(String item) {
        if (!started) {
            Log.w(TAG, "not initialised, dropped: " + item);
            return;
        }
        pending.add(item);
        if (logEnabled) {
            Log.d(TAG, "kept " + item);
        }
    }
}

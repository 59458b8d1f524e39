/*
 * Static wrappers around the ZhugeSDK singleton: init configures and starts it, and the track,
 * identify and flush calls all pass null as their first argument, with event names taken from the
 * constants here.
 */
package com.zhuge.app.util;

import android.app.Activity;

import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.HashMap;

/**
 * 封装埋点
 */
public class TrackUtil {
    public static final String EVENT_LOGIN = "登录";
    public static final String EVENT_PANEL_IN = "进入看板";
    public static final String EVENT_APP_IN = "进入应用";
    public static final String EVENT_SWITCH_PANEL = "切换看板";
    public static final String EVENT_SCROLL = "滑动指标";
    public static final String EVENT_OPEN_ENTERPRISE = "打开私有化配置";
    public static final String EVENT_ENTERPRISE_IN = "私有化配置成功";

    /**
     * Logging and ZGSee are switched on before init is called with the activity.
     */
    public static void init(Activity act){
        ZhugeSDK.getInstance().openLog();
        ZhugeSDK.getInstance().setZGSeeEnable(true);
        ZhugeSDK.getInstance().init(act);
    }

    /**
     * Null params select the track overload that takes no properties.
     */
    public static void trackZhuge(String event, HashMap<String, Object> params) {
        if (params == null) {
            ZhugeSDK.getInstance().track(null, event);
        } else {
            ZhugeSDK.getInstance().track(null, event, params);
        }
    }

    public static void identifyZhuge(String userID, HashMap<String, Object> properties) {
        // A null map is replaced by an empty one, so identify always receives a map.
        HashMap<String, Object> attr = properties;
        if (attr == null) {
            attr = new HashMap<>();
        }
        ZhugeSDK.getInstance().identify(null, userID, attr);
    }

    public static void flush() {
        ZhugeSDK.getInstance().flush(null);
    }
}

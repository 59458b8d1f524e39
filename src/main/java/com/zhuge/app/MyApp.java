/*
 * Runs once at process start: sets up Intercom and the crash handler, then picks the API base
 * address, using a saved private-deployment URL when one exists and the default URL otherwise.
 */
package com.zhuge.app;

import android.app.Application;

import com.zhuge.app.util.CrashHandler;
import com.zhuge.app.util.IntercomUtil;
import com.zhuge.app.util.Util;
import com.zhuge.app.util.ZGHttpManager;

public class MyApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        //init intercom
        IntercomUtil.initialize(this);

        CrashHandler.getInstance().init(this);

        //私有化配置：已保存的地址作为接口地址并关闭intercom，否则用默认地址
        String privatizationUrl = Util.getStringFromSP(this, Util.SP_PRIVATIZATION_URL);
        ZGHttpManager.URL_BASE_API = privatizationUrl != null ? privatizationUrl : ZGHttpManager.URL_API;
        // Intercom stays enabled only when no private URL is saved; LoginActivity's URL dialog
        // changes this flag the same way at runtime.
        IntercomUtil.enable = privatizationUrl == null;
    }
}

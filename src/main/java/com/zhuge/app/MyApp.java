package com.zhuge.app;

import android.app.Application;

import com.zhuge.app.util.CrashHandler;
import com.zhuge.app.util.IntercomUtil;

public class MyApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        //init intercom
        IntercomUtil.initialize(this);

        CrashHandler.getInstance().init(this);
    }
}

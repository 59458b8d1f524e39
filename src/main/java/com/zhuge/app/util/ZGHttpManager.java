/*
 * Process-wide singleton around one OkHttpClient that has a 2 MB disk cache in the external cache
 * folder, cookies persisted in SharedPreferences, and 30-second connect and read timeouts. Callers
 * build okhttp3 Requests themselves, send them blocking or queued through this client, and can
 * cancel them all at once; the static URL fields are public and mutable.
 */
package com.zhuge.app.util;

import android.content.Context;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ZGHttpManager {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile ZGHttpManager mInstance;
    private OkHttpClient httpClient;
    public static final String URL_API = " https://mobile-api.example/";

    //各个请求路径
    public static String URL_BASE_API = URL_API;
    public static String URL_LOGIN = "v1/users/username"; //登录
    public static String URL_APP_LIST = "v2/apps/user_id/";
    public static String URL_BOARD_LIST = "v2/panels/";
    public static String URL_EVENT_LIST = "v2/events/app/";
    public static String URL_SOURCE_VERSION = "https://static-files.example/mobile/map.json";
    public static String URL_SOURCE = "https://static-files.example/mobile/webapp.zip";
    public static String URL_VERSION_INFO = "release-notes.json";

    /**
     * Only the first call's Context is used; later calls ignore con.
     */
    public static ZGHttpManager getInstance(Context con){
        if(mInstance==null){
            synchronized (ZGHttpManager.class){
                if(mInstance == null) {
                    mInstance = new ZGHttpManager(con);
                }
            }
        }
        return mInstance;
    }

    private ZGHttpManager(Context con){
        File cacheFile = con.getExternalCacheDir();
        Cache cache = new Cache(cacheFile, 1024 * 1024 * 2); //2M的缓存
        PersistentCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(con));
        this.httpClient = new OkHttpClient().newBuilder()
                .cache(cache)
                .cookieJar(cookieJar)
                .connectTimeout(30 * 1000, TimeUnit.MILLISECONDS)
                .readTimeout(30 * 1000, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Blocks the calling thread until the response headers arrive; the caller must close the
     * Response.
     */
    public Response sendSynchronizedRequest(Request request) throws IOException{
        return this.httpClient.newCall(request).execute();
    }

    /**
     * Returns at once; OkHttp invokes the callback on one of its worker threads.
     */
    public void enqueueRequest(Request request, Callback callback){
        this.httpClient.newCall(request).enqueue(callback);
    }

    /**
     * 取消所有请求
     */
    public void cancelAllRequest(){
        this.httpClient.dispatcher().cancelAll();
    }
}

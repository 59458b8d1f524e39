/*
 * Shared static helpers for the app: reading and writing one private SharedPreferences file named
 * by SP_NAME, dp/sp/px conversions, a per-view cache of child lookups, error logging that also
 * sends a tracking event through TrackUtil, sampled bitmap decoding, and unpacking a resource zip.
 * unzip ties several of these together: it picks its target folder with getFilePath, stores the
 * path of the boardView.html entry and the version from map.json through the preference helpers,
 * and reports failures with handleException.
 */
package com.zhuge.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class Util {


    public static final String SP_LAST_APP = "zg_last_app";
    public static final String SP_LAST_PANEL = "zg_last_panel";
    public static final String SP_LAST_SDK_PLATFORM = "zg_last_platform";
    public static final String SP_USERNAME = "zg_username";
    public static final String SP_PASSWORD = "zg_password";

    public static final String SP_RESOURCE_PATH = "zg_resource_path";
    public static final String SP_RESOURCE_VERSION = "zg_resource_version";

    public static final String SP_PRIVATIZATION_URL = "zg_privatization_url";
    public static final String SP_PRIVATIZATION_IMAGE = "zg_privatization_image";
    public static final String SP_PRIVATIZATION_LOGO = "zg_privatization_logo";

    private static final String SP_NAME = "com.zhuge.app";

    /**
     * Writes info to logcat at debug level.
     */
    public static void log(String tag, String info) {
        Log.d(tag, info);
    }

    /**
     * An empty or null value removes the key instead of storing it, so getStringFromSP then
     * returns null; apply commits asynchronously.
     */
    public static void putStringToSP(Context con, String key, String value) {
        SharedPreferences.Editor editor = con.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE).edit();
        if (value == null || value.length() == 0) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.apply();
    }

    /**
     * Returns null when the key was never stored or has been removed.
     */
    public static String getStringFromSP(Context con, String key) {
        SharedPreferences sp = con.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        return sp.getString(key, null);
    }

    public static void putIntToSP(Context con, String key, int value) {
        SharedPreferences.Editor editor = con.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Returns 0 for a missing key, so an unset resource version reads as 0.
     */
    public static int getIntFromSP(Context con, String key) {
        SharedPreferences sp = con.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        return sp.getInt(key, 0);
    }

    public static void showShortToast(Context con, String text) {
        Toast.makeText(con, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Adding 0.5 before the int cast rounds positive results to the nearest pixel: at density 1.5,
     * 11 dp gives 16.5 + 0.5 = 17.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Uses scaledDensity, which includes the user's font size setting, unlike the dp conversions,
     * which use density.
     */
    public static int px2sp(Context context, float pxValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }

    public static int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * Caches child views in a SparseArray kept as the view's tag, so only the first lookup per id
     * calls findViewById. The view's tag must be unset or already such a SparseArray, or the cast
     * fails.
     */
    public static <T extends View> T get(View view, int id) {
        SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
        if (viewHolder == null) {
            viewHolder = new SparseArray<View>();
            view.setTag(viewHolder);
        }
        View childView = viewHolder.get(id);
        if (childView == null) {
            childView = view.findViewById(id);
            viewHolder.put(id, childView);
        }
        return (T) childView;
    }

    /**
     * Drops the saved password, the last app and the last panel of every app and platform (saved
     * under SP_LAST_PANEL followed by their ids), but keeps the username, platform, resource and
     * privatization keys.
     */
    public static void clear(Context con) {
        SharedPreferences sp = con.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit()
                .remove(SP_PASSWORD)
                .remove(SP_LAST_APP);
        for (String key : sp.getAll().keySet()) {
            if (key.startsWith(SP_LAST_PANEL)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * Logs at error level, then sends an event with the class, the location and the exception
     * message; the message may be null.
     */
    public static void handleException(String errorClass, String errorLoc, Exception e) {
        Log.e(errorClass, errorLoc, e);
        HashMap<String, Object> params = new HashMap<>();
        params.put("错误类", errorClass);
        params.put("错误地址", errorLoc);
        params.put("错误原因", e.getMessage());
        TrackUtil.trackZhuge("异常信息", params);
    }

    /**
     * Decodes twice: the first pass reads only the image size into options, and the second decodes
     * pixels with the sample size chosen from that size.
     */
    public static Bitmap getFitSampleBitmap(String path, int dstWidth, int dstHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        //只进行图片解码但不生产图片内存，这样就可以获取图片的相关信息
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        //得到大概的缩放比例
        options.inSampleSize = getFitInSampleSize(dstWidth, dstHeight, options);
        //设置inJustDecodeBounds，使得能够获取图片
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 对原图进行采用，得到较小一点的图片
     *
     * @param dstWidth     Target bitmap width
     * @param dstHeight    Target bitmap Height
     * @param imgSizeOption
     * @return The result sampling size.
     */
    private static int getFitInSampleSize(int dstWidth, int dstHeight,
                                          BitmapFactory.Options imgSizeOption) {
        int sampleSize = 1;
        int picWidth = imgSizeOption.outWidth;
        int picHeight = imgSizeOption.outHeight;
        //图片超出目标大小时才缩放，否则采样率为1
        if (picWidth > dstWidth || picHeight > dstHeight) {
            // Doubles the sample size while half the image, divided by it, still covers the target
            // in both dimensions. For example, a 4000x3000 image with a 1000x750 target has halves
            // 2000x1500; sizes 1 and 2 both pass, 4 fails since 375 < 750, so it returns 4 and
            // decodes at 1000x750.
            int halfWidth = picWidth / 2;
            int halfHeight = picHeight / 2;

            //采样率按2的倍数增加
            while (halfHeight / sampleSize >= dstHeight
                    && halfWidth / sampleSize >= dstWidth) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    /**
     * Uses internal app storage only when external storage is not mounted and is removable;
     * otherwise it uses the app's external files folder. Returns null if the chosen folder is
     * null.
     */
    public static String getFilePath(Context context) {
        File fileDir;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment
                .isExternalStorageRemovable()) {
            fileDir = context.getFilesDir();
        } else {
            fileDir = context.getExternalFilesDir(null);
        }
        return (fileDir != null) ? fileDir.getAbsolutePath() : null;
    }

    /**
     * Extracts the stream into the getFilePath folder, returning true when every entry was
     * processed and false after any exception, which is logged and tracked through
     * handleException.
     */
    public static boolean unzip(InputStream is, Context con) {
        try {
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            String filePath = Util.getFilePath(con);
            filePath += File.separatorChar; //确保分隔符是文件分隔符
            // The canonical root ends with a separator, so a sibling folder sharing the prefix,
            // such as files2 next to files, fails the check below.
            String rootPath = new File(filePath).getCanonicalPath() + File.separator;
            StringBuilder mapSB = null;
            while ((ze = zis.getNextEntry()) != null) {
                // Entry names are joined to the folder and canonicalized, so a name like ../x
                // resolves above the root and is skipped.
                String entryPath = filePath + ze.getName();
                //跳过解压目录之外的条目
                if (!new File(entryPath).getCanonicalPath().startsWith(rootPath)) {
                    zis.closeEntry();
                    continue;
                }
                if (ze.isDirectory()) {
                    File folder = new File(entryPath);
                    if (!folder.isDirectory()) {
                        folder.mkdirs();
                    }
                } else {
                    byte[] buffer = new byte[2048];
                    // The path of the HTML entry is saved as the resource path; if several entries
                    // match, the last one wins, and the file is still written out below.
                    if (ze.getName().endsWith("boardView.html")) {
                        Util.log("Zhuge.Util", "入口文件 at" + entryPath);
                        Util.putStringToSP(con, Util.SP_RESOURCE_PATH, entryPath);
                    }
                    // map.json is read fully into memory as UTF-8 and never written to disk; its
                    // version field, or 0 when absent, goes to SP_RESOURCE_VERSION.
                    if (ze.getName().endsWith("map.json")) {
                        mapSB = new StringBuilder();
                        int mapRead = 0;
                        while ((mapRead = zis.read(buffer)) != -1) {
                            mapSB.append(new String(buffer, 0, mapRead, "utf-8"));
                        }
                        Util.log("Zhuge.Util", "获得map.json, 内容 ：" + mapSB.toString());
                        JSONObject mapObj = new JSONObject(mapSB.toString());
                        Util.putIntToSP(con, Util.SP_RESOURCE_VERSION, mapObj.optInt("version"));
                        zis.closeEntry();
                        continue;
                    }
                    // Overwrites any existing file; makes its folder when no directory entry did.
                    new File(entryPath).getParentFile().mkdirs();
                    FileOutputStream fout = new FileOutputStream(entryPath);
                    BufferedOutputStream bufferOut = new BufferedOutputStream(fout);
                    int count;
                    while ((count = zis.read(buffer)) != -1) {
                        bufferOut.write(buffer, 0, count);
                    }
                    zis.closeEntry();
                    bufferOut.flush();
                    bufferOut.close();
                }
            }
            zis.close();
            return true;
        } catch (Exception e) {
            Util.handleException("Zhuge.Util", "Error trying to unzip file", e);
            return false;
        }
    }
}

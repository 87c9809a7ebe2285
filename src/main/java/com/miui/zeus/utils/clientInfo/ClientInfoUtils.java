package com.miui.zeus.utils.clientInfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import com.miui.zeus.log.Logger;
import com.miui.zeus.utils.network.NetworkUtils;

import org.json.JSONObject;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Device, user and application facts as JSON objects for server requests. If a value can't be
 * read, the error is logged and the facts gathered so far are returned.
 */
public final class ClientInfoUtils {
    private static final String TAG = "ClientInfoUtils";

    private ClientInfoUtils() {
    }

    /**
     * The OS and hardware: Android version and API level, model, maker, brand, device name and
     * the screen size in pixels with its density.
     */
    public static JSONObject getDeviceInfo(Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("os", "android");
            result.put("osVersion", Build.VERSION.RELEASE);
            result.put("apiLevel", Build.VERSION.SDK_INT);
            result.put("model", Build.MODEL);
            result.put("manufacturer", Build.MANUFACTURER);
            result.put("brand", Build.BRAND);
            result.put("device", Build.DEVICE);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            result.put("screenWidth", metrics.widthPixels);
            result.put("screenHeight", metrics.heightPixels);
            result.put("screenDensity", metrics.densityDpi);
        } catch (Exception e) {
            Logger.error(TAG, "getDeviceInfo exception", e);
        }
        return result;
    }

    /**
     * The user's settings and surroundings: locale, language, country, time zone and network
     * type (see NetworkUtils.getNetworkType).
     */
    public static JSONObject getUserInfo(Context context) {
        JSONObject result = new JSONObject();
        try {
            Locale locale = Locale.getDefault();
            result.put("locale", locale.toString());
            result.put("language", locale.getLanguage());
            result.put("country", locale.getCountry());
            result.put("timeZone", TimeZone.getDefault().getID());
            result.put("networkType", NetworkUtils.getNetworkType(context));
        } catch (Exception e) {
            Logger.error(TAG, "getUserInfo exception", e);
        }
        return result;
    }

    /**
     * The host app: package name, version code and version name.
     */
    public static JSONObject getApplicationInfo(Context context) {
        JSONObject result = new JSONObject();
        try {
            String packageName = context.getPackageName();
            result.put("packageName", packageName);
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            result.put("versionCode", packageInfo.versionCode);
            result.put("versionName", packageInfo.versionName);
        } catch (Exception e) {
            Logger.error(TAG, "getApplicationInfo exception", e);
        }
        return result;
    }
}

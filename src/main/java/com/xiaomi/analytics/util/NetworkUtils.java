/*
 * Classifies the active connection as none, 2G, 3G, 4G or Wi-Fi. getNetState asks
 * ConnectivityManager for the active network and treats it as Wi-Fi when it is unmetered (before
 * API 16, when its type is Wi-Fi). Otherwise it maps TelephonyManager's current network type
 * through mapNetworkType, and getNetworkLevel turns the resulting state into a small integer.
 */
package com.xiaomi.analytics.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

public class NetworkUtils {
    private static String TAG = "NetworkUtils";

    /**
     * These constants are declared locally so that the switch in mapNetworkType can also match
     * these network type codes.
     */
    private static final int NETWORK_TYPE_GSM = 16;
    private static final int NETWORK_TYPE_TD_SCDMA = 17;
    private static final int 	NETWORK_TYPE_IWLAN = 18;
    private static final int 	NETWORK_TYPE_LTE_CA = 19;

    // 0: none/unknown, 1: 2G, 2: 3G, 3: 4G, 10: Wi-Fi
    public static int getNetworkLevel(Context context) {
        // Example: an LTE connection maps to MN4G and yields 3, while an unlisted cellular type
        // maps to NONE and yields 0, the same value as no connection.
        int level = 0;
        NetworkState currentNetStage = getNetState(context);
        switch (currentNetStage) {
            case NONE:
                level = 0;
                break;
            case MN2G:
                level = 1;
                break;
            case MN3G:
                level = 2;
                break;
            case MN4G:
                level = 3;
                break;
            case WIFI:
                level = 10;
                break;
            default:
                break;
        }

        return level;
    }

    public static NetworkState getNetState(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            // A null active network, or one that is neither connected nor connecting, counts as no
            // network before any telephony lookup.
            if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
                return NetworkState.NONE;
            }

            // An unmetered network is treated as Wi-Fi
            boolean isNotMetered = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                    && !manager.isActiveNetworkMetered();
            // On API 16 and up only the metered flag decides, so a metered Wi-Fi network falls
            // through to the cellular mapping below.
            if (isNotMetered
                    || (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
                    && networkInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
                return NetworkState.WIFI;
            }

            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // This telephony type is read whenever the active network is not classed as Wi-Fi,
            // even if that network is not cellular.
            int subType = tm.getNetworkType();
            return mapNetworkType(subType);
        } catch (Exception e) {
            // Any exception, for example from a missing system service, is logged and reported as
            // NONE.
            AnalyticsLog.error(TAG, "getNetState", e);
        }
        return NetworkState.NONE;
    }

    private static NetworkState mapNetworkType(int subType) {
        switch (subType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case NETWORK_TYPE_GSM:
                return NetworkState.MN2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case NETWORK_TYPE_TD_SCDMA:
                return NetworkState.MN3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case NETWORK_TYPE_IWLAN:
            case NETWORK_TYPE_LTE_CA:
                return NetworkState.MN4G;
            // Unlisted codes, including unknown ones, give NONE.
            default:
                return NetworkState.NONE;
        }
    }

}

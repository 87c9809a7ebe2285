package com.miui.zeus.utils.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.miui.zeus.log.Logger;

public final class NetworkUtils {
    private static final String TAG = "NetworkUtils";

    private NetworkUtils() {
    }

    /**
     * True when the active network is Wi-Fi and connected.
     */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True when there is an active network that can carry traffic now.
     */
    public static boolean isNetworkAccessible(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True when there is an active network that is connected or still connecting.
     */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * The network level reported with tracking events: 0 none or unknown, 1 2G, 2 3G, 3 4G, 10
     * Wi-Fi. The same codes the analytics library reports.
     */
    public static int getNetworkType(Context context) {
        return com.xiaomi.analytics.util.NetworkUtils.getNetworkLevel(context);
    }

    /**
     * Returns null when there is no active network or it can't be queried, for example without
     * the ACCESS_NETWORK_STATE permission.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager.getActiveNetworkInfo();
        } catch (Exception e) {
            Logger.error(TAG, "getActiveNetworkInfo exception", e);
            return null;
        }
    }
}

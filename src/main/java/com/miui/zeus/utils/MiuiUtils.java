package com.miui.zeus.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import com.miui.zeus.log.Logger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Questions about the system the SDK runs on: MIUI build flavour, the region's ad rules and the
 * user's data limits.
 */
public final class MiuiUtils {
    /**
     * The MIUI build class and its flag; on systems without it the build is not international.
     */
    private static final String MIUI_BUILD_CLASS = "miui.os.zeus.Build";
    private static final String FIELD_INTERNATIONAL_BUILD = "IS_INTERNATIONAL_BUILD";

    /**
     * Regions (EEA, United Kingdom, Switzerland) where personalised ads need a consent the SDK
     * does not collect, so the advertising id is not used there.
     */
    private static final Set<String> NO_PERSONALIZATION_REGIONS = new HashSet<String>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "GB", "CH"));

    private static final boolean INTERNATIONAL_BUILD = readInternationalBuild();

    private MiuiUtils() {
    }

    public static boolean isInternationalBuild() {
        return INTERNATIONAL_BUILD;
    }

    /**
     * Whether the advertising id may be used for personalised ads in the region of the device's
     * locale.
     */
    public static boolean isAdPersonalizationAllowed(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return !NO_PERSONALIZATION_REGIONS.contains(locale.getCountry().toUpperCase(Locale.US));
    }

    /**
     * True when the user's Data Saver restricts this app's background data and the active network
     * is metered; the reason is logged under the caller's tag.
     */
    public static boolean shouldBlockNetwork(Context context, String tag) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.isActiveNetworkMetered() && cm.getRestrictBackgroundStatus()
                == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
            Logger.warn(tag, "Background data is restricted on this metered network");
            return true;
        }
        return false;
    }

    private static boolean readInternationalBuild() {
        try {
            return Class.forName(MIUI_BUILD_CLASS).getField(FIELD_INTERNATIONAL_BUILD)
                    .getBoolean(null);
        } catch (Exception e) {
            return false;
        }
    }
}

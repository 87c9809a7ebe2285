/*
 * Holds package name constants. getStorePackage returns the mipicks package when MiuiUtils reports
 * an international build, and the market package otherwise.
 */
package com.miui.zeus.utils;

public final class MarketPackages {
    public static final String BROWSER_PACKAGE = "com.android.browser";
    public static final String MIPICKS_PACKAGE = "com.xiaomi.mipicks";
    public static final String MARKET_PACKAGE = "com.xiaomi.market";
    public static final String SYSTEM_AD_SOLUTION_PACKAGE = "com.miui.systemAdSolution";
    public static final String GLOBAL_MSA_PACKAGE = "com.miui.msa.global";
    private MarketPackages() {
    }

    public static String getStorePackage() {
        String storePackage;
        if (MiuiUtils.isInternationalBuild()) {
            storePackage = MIPICKS_PACKAGE;
        } else {
            storePackage = MARKET_PACKAGE;
        }
        return storePackage;
    }
}

package com.xiaomi.analytics.util;

import android.content.Context;

public class AppContext {

    /**
     * The application context of the given context, or the context itself when it has none.
     */
    public static Context getAppContext(Context context) {
        Context appContext = context.getApplicationContext();
        return appContext != null ? appContext : context;
    }
}

package com.miui.zeus.pm.interfaces;

import android.content.Context;

import com.miui.zeus.pm.joiner.IJoinerInterface;

import java.lang.reflect.Method;

/**
 * Entry point of a plugin, named by the "Launcher" meta-data of its APK. The host creates the
 * launcher through the plugin class loader and wraps it in Joiner.Proxy, which is loaded by name
 * through the host's own class loader.
 */
public interface IPluginLauncher extends IJoinerInterface {

    void onCreate(Context context, String pluginFilePath) throws Exception;

    final class Joiner {

        private static class Proxy implements IPluginLauncher {
            private Object mJoiner;
            private Class mJoinerClass;

            private Proxy(Object joinerObj) {
                mJoiner = joinerObj;
                mJoinerClass = mJoiner.getClass();
            }

            @Override
            public void onCreate(Context context, String pluginFilePath) throws Exception {
                Method onCreate = mJoinerClass.getDeclaredMethod("onCreate", Context.class, String.class);
                onCreate.invoke(mJoiner, context, pluginFilePath);
            }
        }
    }
}

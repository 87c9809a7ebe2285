/*
 * Obtains an Activity from an object in another class loader, given a Bundle of launch data.
 * Joiner.join wraps the object JoinerFactory creates for IPluginActivityProxy. getRemoteActivity
 * calls that object's declared getRemoteActivity(Bundle) by reflection.
 */
package com.xiaomi.ad.api;

import android.app.Activity;
import android.os.Bundle;

import com.miui.zeus.pm.joiner.IJoinerInterface;
import com.miui.zeus.pm.joiner.JoinerFactory;

import java.lang.reflect.Method;

public interface IPluginActivityProxy extends IJoinerInterface {
    Activity getRemoteActivity(Bundle launchData) throws Exception;

    final class Joiner {
        public static IPluginActivityProxy join(ClassLoader classLoader) throws Exception {
            Object joinerObj = newJoinerObject(classLoader);
            return new IPluginActivityProxy.Joiner.Proxy(joinerObj);
        }

        private static Object newJoinerObject(ClassLoader classLoader) throws Exception {
            return JoinerFactory.newJoinerObject(classLoader, IPluginActivityProxy.class);
        }

        private static Object newProxyObject(ClassLoader classLoader, Class<? extends IJoinerInterface> cls, IJoinerInterface ob) throws Exception {
            return JoinerFactory.newJoinerProxyObject(classLoader, cls, ob);
        }

        /**
         * Stores the joined object and its concrete class. Bundle and Activity are passed and cast
         * directly, with no JoinerFactory conversion, unlike interface-typed arguments elsewhere.
         */
        private static class Proxy implements IPluginActivityProxy {
            private Object mJoiner;
            private Class mJoinerClass;

            private ClassLoader mJoinerClassLoader;

            private Proxy(Object joinerObj) {
                mJoiner = joinerObj;
                mJoinerClass = mJoiner.getClass();
                mJoinerClassLoader = mJoinerClass.getClassLoader();
            }

            @Override
            public Activity getRemoteActivity(Bundle launchData) throws Exception {
                Method getRemoteActivity = mJoinerClass.getDeclaredMethod("getRemoteActivity", Bundle.class);
                // A null return passes through as null; a returned object that is not an Activity
                // throws ClassCastException.
                return (Activity) getRemoteActivity.invoke(mJoiner, launchData);
            }
        }
    }
}

/*
 * Requests Bitmaps for a url, optionally with a width and height, from an object in another class
 * loader. Joiner.join wraps the object JoinerFactory creates for IPluginBitmapCreator.
 * IPluginMimoNativeAd.getView takes an IPluginBitmapCreator and converts it for the other side's
 * loader.
 */
package com.xiaomi.ad.api;

import android.graphics.Bitmap;

import com.miui.zeus.pm.joiner.IJoinerInterface;
import com.miui.zeus.pm.joiner.JoinerFactory;

import java.lang.reflect.Method;

public interface IPluginBitmapCreator extends IJoinerInterface {
    Bitmap getBitmap(String url) throws Exception;
    Bitmap getBitmap(String url, int width, int height) throws Exception;

    final class Joiner {
        public static IPluginBitmapCreator join(ClassLoader classLoader) throws Exception {
            Object joinerObj = newJoinerObject(classLoader);
            return new IPluginBitmapCreator.Joiner.Proxy(joinerObj);
        }

        private static Object newJoinerObject(ClassLoader classLoader) throws Exception {
            return JoinerFactory.newJoinerObject(classLoader, IPluginBitmapCreator.class);
        }

        private static Object newProxyObject(ClassLoader classLoader, Class<? extends IJoinerInterface> cls, IJoinerInterface ob) throws Exception {
            return JoinerFactory.newJoinerProxyObject(classLoader, cls, ob);
        }

        private static class Proxy implements IPluginBitmapCreator {
            private Object mJoiner;
            private Class mJoinerClass;

            private ClassLoader mJoinerClassLoader;

            private Proxy(Object joinerObj) {
                mJoiner = joinerObj;
                mJoinerClass = mJoiner.getClass();
                mJoinerClassLoader = mJoinerClass.getClassLoader();
            }

            @Override
            public Bitmap getBitmap(String url) throws Exception {
                // Each overload looks up its own declared method by parameter types, so
                // getBitmap(String) and getBitmap(String, int, int) on the joined class are
                // resolved separately.
                Method getBitmap = mJoinerClass.getDeclaredMethod("getBitmap",String.class);
                return (Bitmap) getBitmap.invoke(mJoiner, url);
            }

            @Override
            public Bitmap getBitmap(String url, int width, int height) throws Exception {
                Method getBitmap = mJoinerClass.getDeclaredMethod("getBitmap",String.class, int.class, int.class);
                // width and height are boxed for invoke and matched against the int parameters.
                // The Bitmap result is cast directly, so null passes through.
                return (Bitmap) getBitmap.invoke(mJoiner, url, width, height);
            }
        }
    }
}

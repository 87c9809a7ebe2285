/*
 * Drives native ads on an object in another class loader: init with an app id, position id and
 * listener, loading by position id, building views, reading refresh and circulation values,
 * recycling slider resources and destroying. Joiner.join wraps the object JoinerFactory creates
 * for IPluginMimoNativeAd in a Proxy. Two arguments are interface-typed: the listener in init and
 * the bitmap creator in getView. Each is first converted through
 * JoinerFactory.newJoinerProxyObject for the object's loader, and its parameter type is loaded by
 * name from that loader so the declared method can be found.
 */
package com.xiaomi.ad.api;

import android.view.View;

import com.miui.zeus.pm.joiner.IJoinerInterface;
import com.miui.zeus.pm.joiner.JoinerFactory;

import java.lang.reflect.Method;

public interface IPluginMimoNativeAd extends IJoinerInterface {

    String init(String appId, String posId, IPluginMimoNativeAdListener iPluginMimoNativeAdListener) throws Exception;

    void load(String posId) throws Exception;

    View getView(View view, int index, IPluginBitmapCreator iPluginBitmapCreator) throws Exception;

    int getCirculationMaxTime(String posId) throws Exception;

    long getGlobalRefreshInterval() throws Exception;

    void recycleResourceForSliderAd(int adIndex) throws Exception;

    void destroy() throws Exception;

    final class Joiner {
        public static IPluginMimoNativeAd join(ClassLoader classLoader) throws Exception {
            Object joinerObj = newJoinerObject(classLoader);
            return new IPluginMimoNativeAd.Joiner.Proxy(joinerObj);
        }

        private static Object newJoinerObject(ClassLoader classLoader) throws Exception {
            return JoinerFactory.newJoinerObject(classLoader, IPluginMimoNativeAd.class);
        }

        private static Object newProxyObject(ClassLoader classLoader, Class<? extends IJoinerInterface> cls, IJoinerInterface ob) throws Exception {
            return JoinerFactory.newJoinerProxyObject(classLoader, cls, ob);
        }

        /**
         * Holds the joined object, its concrete class and that class's loader; each method looks
         * up a method declared on the concrete class on every call.
         */
        private static class Proxy implements IPluginMimoNativeAd {
            private Object mJoiner;
            private Class mJoinerClass;

            private ClassLoader mJoinerClassLoader;

            private Proxy(Object joinerObj) {
                mJoiner = joinerObj;
                mJoinerClass = mJoiner.getClass();
                mJoinerClassLoader = mJoinerClass.getClassLoader();
            }

            @Override
            public String init(String appId, String posId, IPluginMimoNativeAdListener iPluginMimoNativeAdListener) throws Exception {
                //包装参数
                Object proxy = newProxyObject(mJoinerClassLoader, IPluginMimoNativeAdListener.class, iPluginMimoNativeAdListener);

                // The listener interface must come from the joined object's loader, because that
                // side's init declares the parameter with that loader's version of the type.
                Class interfaceInput = mJoinerClassLoader.loadClass(IPluginMimoNativeAdListener.class.getCanonicalName());

                Method init = mJoinerClass.getDeclaredMethod("init", String.class, String.class, interfaceInput);

                Object object = init.invoke(mJoiner, appId, posId, proxy);

                // Only a String result is returned; null or any other type gives null, so an
                // Integer result of 5 comes back as null rather than failing.
                if (object instanceof String) {
                    return (String) object;
                }
                return null;
            }

            @Override
            public void load(String posId) throws Exception {
                Method load = mJoinerClass.getDeclaredMethod("load", String.class);
                load.invoke(mJoiner, posId);
            }

            @Override
            public View getView(View view, int index, IPluginBitmapCreator iPluginBitmapCreator) throws Exception {
                //包装参数
                Object proxy = newProxyObject(mJoinerClassLoader, IPluginBitmapCreator.class, iPluginBitmapCreator);

                Class interfaceInput = mJoinerClassLoader.loadClass(IPluginBitmapCreator.class.getCanonicalName());

                Method getView = mJoinerClass.getDeclaredMethod("getView", View.class, int.class, interfaceInput);

                // The View argument and result pass through directly and only the bitmap creator
                // is converted; a returned object that is not a View throws ClassCastException.
                return (View) getView.invoke(mJoiner, view, index, proxy);
            }

            @Override
            public int getCirculationMaxTime(String posId) throws Exception {
                Method getCirculationMaxTime = mJoinerClass.getDeclaredMethod("getCirculationMaxTime", String.class);
                // Unboxes the joined method's result to int; a null return throws
                // NullPointerException.
                return (int) getCirculationMaxTime.invoke(mJoiner, posId);
            }

            @Override
            public long getGlobalRefreshInterval() throws Exception {
                Method getGlobalRefreshInterval = mJoinerClass.getDeclaredMethod("getGlobalRefreshInterval");
                // The result must be a boxed Long; an Integer would throw ClassCastException.
                return (long) getGlobalRefreshInterval.invoke(mJoiner);
            }

            @Override
            public void recycleResourceForSliderAd(int adIndex) throws Exception {
                Method recycleResourceForSliderAd = mJoinerClass.getDeclaredMethod("recycleResourceForSliderAd", int.class);
                recycleResourceForSliderAd.invoke(mJoiner, adIndex);
            }

            @Override
            public void destroy() throws Exception {
                Method destroy = mJoinerClass.getDeclaredMethod("destroy");
                destroy.invoke(mJoiner);
            }
        }
    }
}

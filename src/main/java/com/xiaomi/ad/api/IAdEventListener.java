/*
 * Carries ad events and errors for a position id from this side to a listener object in another
 * class loader. Joiner.join wraps the object JoinerFactory creates for IAdEventListener. Each
 * proxied call first converts its IAdEvent or IAdError argument through
 * JoinerFactory.newJoinerProxyObject for the listener's loader, then calls the listener's matching
 * method by reflection.
 */
package com.xiaomi.ad.api;

import com.miui.zeus.pm.joiner.IJoinerInterface;
import com.miui.zeus.pm.joiner.JoinerFactory;

import java.lang.reflect.Method;

public interface IAdEventListener extends IJoinerInterface {

    void onAdEvent(String posId, IAdEvent event) throws Exception;

    void onAdError(String posId, IAdError error) throws Exception;

    final class Joiner {
        public static IAdEventListener join(ClassLoader classLoader) throws Exception {
            Object joinerObj = newJoinerObject(classLoader);
            return new IAdEventListener.Joiner.Proxy(joinerObj);
        }

        private static Object newJoinerObject(ClassLoader classLoader) throws Exception {
            return JoinerFactory.newJoinerObject(classLoader, IAdEventListener.class);
        }

        private static Object newProxyObject(ClassLoader classLoader, Class<? extends IJoinerInterface> cls, IJoinerInterface ob) throws Exception {
            return JoinerFactory.newJoinerProxyObject(classLoader, cls, ob);
        }

        private static class Proxy implements IAdEventListener {
            private Object mJoiner;
            private Class mJoinerClass;

            private ClassLoader mJoinerClassLoader;

            private Proxy(Object joinerObj) {
                mJoiner = joinerObj;
                mJoinerClass = mJoiner.getClass();
                mJoinerClassLoader = mJoinerClass.getClassLoader();
            }

            /**
             * The event must be converted because an IAdEvent from this loader is a different type
             * in the listener's loader and would not match the parameter there.
             */
            @Override
            public void onAdEvent(String posId, IAdEvent event) throws Exception {
                //包装参数
                Object proxy = newProxyObject(mJoinerClassLoader, IAdEvent.class, event);

                // Loads IAdEvent by name through the listener's loader, so the lookup uses the
                // parameter type that side's onAdEvent declares.
                Class interfaceInput = mJoinerClassLoader.loadClass(IAdEvent.class.getCanonicalName());

                Method onAdEvent = mJoinerClass.getDeclaredMethod("onAdEvent", String.class, interfaceInput);

                // Allows the call even when the declared method or its class is not public.
                onAdEvent.setAccessible(true);
                onAdEvent.invoke(mJoiner, posId, proxy);
            }

            @Override
            public void onAdError(String posId, IAdError error) throws Exception {
                //包装参数
                Object proxy = newProxyObject(mJoinerClassLoader, IAdError.class, error);

                Class interfaceInput = mJoinerClassLoader.loadClass(IAdError.class.getCanonicalName());

                Method onAdError = mJoinerClass.getDeclaredMethod("onAdError", String.class, interfaceInput);

                onAdError.setAccessible(true);
                onAdError.invoke(mJoiner, posId, proxy);
            }
        }
    }
}

/*
 * Delivers generated ad views for a position id to a listener object in another class loader.
 * Joiner.join wraps the object JoinerFactory creates for IAdViewListener. onGenerateView turns the
 * AdView into an object for the listener's loader, then calls the listener's own onGenerateView by
 * reflection.
 */
package com.xiaomi.ad.api;

import com.miui.zeus.pm.joiner.IJoinerInterface;
import com.miui.zeus.pm.joiner.JoinerFactory;
import com.xiaomi.ad.view.AdView;

import java.lang.reflect.Method;

public interface IAdViewListener extends IJoinerInterface {

    void onGenerateView(String posId, AdView adView) throws Exception;

    final class Joiner {
        public static IAdViewListener join(ClassLoader classLoader) throws Exception {
            Object joinerObj = newJoinerObject(classLoader);
            return new IAdViewListener.Joiner.Proxy(joinerObj);
        }

        private static Object newJoinerObject(ClassLoader classLoader) throws Exception {
            return JoinerFactory.newJoinerObject(classLoader, IAdViewListener.class);
        }

        private static Object newProxyObject(ClassLoader classLoader, Class<? extends IJoinerInterface> cls, IJoinerInterface ob) throws Exception {
            return JoinerFactory.newJoinerProxyObject(classLoader, cls, ob);
        }

        private static class Proxy implements IAdViewListener {
            private Object mJoiner;
            private Class mJoinerClass;

            private ClassLoader mJoinerClassLoader;

            private Proxy(Object joinerObj) {
                mJoiner = joinerObj;
                mJoinerClass = mJoiner.getClass();
                mJoinerClassLoader = mJoinerClass.getClassLoader();
            }

            @Override
            public void onGenerateView(String posId, AdView adView) throws Exception {
                //包装参数
                Object interfaceInputValue = newProxyObject(mJoinerClassLoader, AdView.class, adView);

                // AdView is loaded by canonical name through the listener's loader so
                // getDeclaredMethod matches that side's parameter type; this side's AdView class
                // would not match.
                Class interfaceInput = mJoinerClassLoader.loadClass(AdView.class.getCanonicalName());

                Method onGenerateView = mJoinerClass.getDeclaredMethod("onGenerateView", String.class, interfaceInput);

                // setAccessible lets invoke proceed even when the method or its declaring class is
                // not public.
                onGenerateView.setAccessible(true);
                onGenerateView.invoke(mJoiner, posId, interfaceInputValue);
            }
        }
    }
}

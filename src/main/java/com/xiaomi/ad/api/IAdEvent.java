/*
 * Exposes an ad event's name across a class-loader boundary. Joiner.join gets an object from
 * JoinerFactory for IAdEvent in the given loader and returns a Proxy that reads the name from it
 * by reflection.
 */
package com.xiaomi.ad.api;

import com.miui.zeus.pm.joiner.IJoinerInterface;
import com.miui.zeus.pm.joiner.JoinerFactory;

import java.lang.reflect.Method;

public interface IAdEvent extends IJoinerInterface {

    String getEventName() throws Exception;

    final class Joiner {
        public static IAdEvent join(ClassLoader classLoader) throws Exception {
            Object joinerObj = newJoinerObject(classLoader);
            return new Proxy(joinerObj);
        }

        private static Object newJoinerObject(ClassLoader classLoader) throws Exception {
            return JoinerFactory.newJoinerObject(classLoader, IAdEvent.class);
        }

        private static Object newProxyObject(ClassLoader classLoader, Class<? extends IJoinerInterface> cls, IJoinerInterface ob) throws Exception {
            return JoinerFactory.newJoinerProxyObject(classLoader, cls, ob);
        }

        /**
         * Keeps the joined object and its concrete class. Lookups use getDeclaredMethod, so the
         * method must be declared on that class itself rather than inherited.
         */
        private static class Proxy implements IAdEvent {
            private Object mJoiner;
            private Class mJoinerClass;

            private ClassLoader mJoinerClassLoader;

            private Proxy(Object joinerObj) {
                mJoiner = joinerObj;
                mJoinerClass = mJoiner.getClass();
                mJoinerClassLoader = mJoinerClass.getClassLoader();
            }

            @Override
            public String getEventName() throws Exception {
                Method getEventName = mJoinerClass.getDeclaredMethod("getEventName");
                // The result is cast to String, so a non-String return throws ClassCastException,
                // while null passes through.
                return (String) getEventName.invoke(mJoiner);
            }
        }
    }
}

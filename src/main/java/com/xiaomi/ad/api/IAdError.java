/*
 * Exposes an error's id and message across a class-loader boundary. Joiner.join asks JoinerFactory
 * for an object built against IAdError in the given loader and wraps it in a Proxy. The Proxy
 * calls that object's methods by reflection on its concrete class.
 */
package com.xiaomi.ad.api;

import com.miui.zeus.pm.joiner.IJoinerInterface;
import com.miui.zeus.pm.joiner.JoinerFactory;

import java.lang.reflect.Method;

public interface IAdError extends IJoinerInterface {

    int getErrorId() throws Exception;

    String getErrorMessage() throws Exception;
    
    final class Joiner {
        public static IAdError join(ClassLoader classLoader) throws Exception {
            Object joinerObj = newJoinerObject(classLoader);
            return new Proxy(joinerObj);
        }

        private static Object newJoinerObject(ClassLoader classLoader) throws Exception {
            return JoinerFactory.newJoinerObject(classLoader, IAdError.class);
        }

        private static Object newProxyObject(ClassLoader classLoader, Class<? extends IJoinerInterface> cls, IJoinerInterface ob) throws Exception {
            return JoinerFactory.newJoinerProxyObject(classLoader, cls, ob);
        }

        /**
         * Holds the object from JoinerFactory, its class and that class's loader. Each method
         * looks up a method declared directly on that class, so inherited methods are not found.
         */
        private static class Proxy implements IAdError {
            private Object mJoiner;
            private Class mJoinerClass;

            private ClassLoader mJoinerClassLoader;

            private Proxy(Object joinerObj) {
                mJoiner = joinerObj;
                mJoinerClass = mJoiner.getClass();
                mJoinerClassLoader = mJoinerClass.getClassLoader();
            }

            @Override
            public int getErrorId() throws Exception {
                Method getErrorId = mJoinerClass.getDeclaredMethod("getErrorId");
                // The joined getErrorId result is unboxed to int, so it must be a boxed Integer;
                // null would throw NullPointerException.
                return (int) getErrorId.invoke(mJoiner);
            }

            @Override
            public String getErrorMessage() throws Exception {
                // The message comes from the joined object's getErrorName method, not from a
                // method named getErrorMessage.
                Method getErrorName = mJoinerClass.getDeclaredMethod("getErrorName");
                return (String) getErrorName.invoke(mJoiner);
            }
        }
    }
}

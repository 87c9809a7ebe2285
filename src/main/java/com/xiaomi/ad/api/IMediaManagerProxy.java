/*
 * Controls media playback by id on an object in another class loader: play, pause and release.
 * Joiner.join wraps the object JoinerFactory creates for IMediaManagerProxy in a Proxy. Each call
 * looks up the method declared on the object's concrete class by name with one String parameter
 * and invokes it, passing the id unchanged.
 */
package com.xiaomi.ad.api;

import com.miui.zeus.pm.joiner.IJoinerInterface;
import com.miui.zeus.pm.joiner.JoinerFactory;

import java.lang.reflect.Method;

public interface IMediaManagerProxy extends IJoinerInterface {

    boolean play(String id) throws Exception;

    boolean pause(String id) throws Exception;

    void release(String id) throws Exception;

    final class Joiner {
        public static IMediaManagerProxy join(ClassLoader classLoader) throws Exception {
            Object joinerObj = newJoinerObject(classLoader);
            return new IMediaManagerProxy.Joiner.Proxy(joinerObj);
        }

        private static Object newJoinerObject(ClassLoader classLoader) throws Exception {
            return JoinerFactory.newJoinerObject(classLoader, IMediaManagerProxy.class);
        }

        private static Object newProxyObject(ClassLoader classLoader, Class<? extends IJoinerInterface> cls, IJoinerInterface ob) throws Exception {
            return JoinerFactory.newJoinerProxyObject(classLoader, cls, ob);
        }

        private static class Proxy implements IMediaManagerProxy {
            private Object mJoiner;
            private Class mJoinerClass;

            private ClassLoader mJoinerClassLoader;

            private Proxy(Object joinerObj) {
                mJoiner = joinerObj;
                mJoinerClass = mJoiner.getClass();
                mJoinerClassLoader = mJoinerClass.getClassLoader();
            }

            @Override
            public boolean play(String id) throws Exception {
                Method play = mJoinerClass.getDeclaredMethod("play", String.class);
                // The boxed result is unboxed to boolean: a null return from the joined method
                // throws NullPointerException, and a non-Boolean return throws ClassCastException.
                return (boolean) play.invoke(mJoiner, id);
            }

            @Override
            public boolean pause(String id) throws Exception {
                Method pause = mJoinerClass.getDeclaredMethod("pause", String.class);
                // Uses the same lookup and unboxing as play; exceptions thrown inside the joined
                // method arrive wrapped in InvocationTargetException.
                return (boolean) pause.invoke(mJoiner, id);
            }

            @Override
            public void release(String id) throws Exception {
                Method release = mJoinerClass.getDeclaredMethod("release", String.class);
                // Any value the joined release returns is ignored.
                release.invoke(mJoiner, id);
            }
        }
    }
}

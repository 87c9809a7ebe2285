/*
 * Passes plugin settings, namely debug and staging switches, an app key and token pair, a version
 * and an SDK version, to an object loaded through a separate class loader. Joiner.join creates
 * that object with JoinerFactory and wraps it in Proxy, which looks up each setter by name and
 * parameter types on the object's class and invokes it with the same arguments. Failures in lookup
 * or invocation propagate to the caller.
 */
package com.xiaomi.ad.api;

import com.miui.zeus.pm.joiner.IJoinerInterface;
import com.miui.zeus.pm.joiner.JoinerFactory;

import java.lang.reflect.Method;

public interface IPluginMimoPluginConfig extends IJoinerInterface {
  void setDebugOn(boolean debug) throws Exception;

  void setStagingOn(boolean staging) throws Exception;

  void setValidatePair(String appKey, String appToken) throws Exception;

  void setVersion(String version) throws Exception;

  void setSdkVersion(String sdkVersion) throws Exception;

  final class Joiner {
    public static IPluginMimoPluginConfig join(final ClassLoader loader) throws Exception {
      return new Proxy(newJoinerObject(loader));
    }

    private static Object newJoinerObject(final ClassLoader loader) throws Exception {
      return JoinerFactory.newJoinerObject(loader, IPluginMimoPluginConfig.class);
    }

    private static Object newProxyObject(final ClassLoader loader, final Class<? extends IJoinerInterface> clazz, final IJoinerInterface object) throws Exception {
      return JoinerFactory.newJoinerProxyObject(loader, clazz, object);
    }

    /**
     * Unlike the listener proxy, no setAccessible call is made, so each invoke succeeds only when
     * the target method is accessible from here; otherwise IllegalAccessException is thrown.
     */
    private static class Proxy implements IPluginMimoPluginConfig {
      private Object mJoiner;
      private Class mJoinerClass;
      private ClassLoader mJoinerClassLoader;

      private Proxy(final Object joiner) {
        mJoiner = joiner;
        mJoinerClass = mJoiner.getClass();
        mJoinerClassLoader = mJoinerClass.getClassLoader();
      }

      @Override
      public void setDebugOn(final boolean debug) throws Exception {
        // boolean.class matches only a primitive boolean parameter; the flag is boxed for invoke.
        final Method method = mJoinerClass.getDeclaredMethod("setDebugOn", boolean.class);
        method.invoke(mJoiner, debug);
      }

      @Override
      public void setStagingOn(final boolean staging) throws Exception {
        final Method method = mJoinerClass.getDeclaredMethod("setStagingOn", boolean.class);
        method.invoke(mJoiner, staging);
      }

      @Override
      public void setValidatePair(final String appKey, final String appToken) throws Exception {
        // Both strings are passed in key, token order, matching the declared parameter order.
        final Method method = mJoinerClass.getDeclaredMethod("setValidatePair", String.class, String.class);
        method.invoke(mJoiner, appKey, appToken);
      }

      @Override
      public void setVersion(final String version) throws Exception {
        final Method method = mJoinerClass.getDeclaredMethod("setVersion", String.class);
        method.invoke(mJoiner, version);
      }

      @Override
      public void setSdkVersion(final String sdkVersion) throws Exception {
        final Method method = mJoinerClass.getDeclaredMethod("setSdkVersion", String.class);
        method.invoke(mJoiner, sdkVersion);
      }
    }
  }
}

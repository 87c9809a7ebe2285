/*
 * Defines the callbacks for native ad loading, impression, click, close, other events and the
 * method named onnStimulateSuccess. Joiner.join asks JoinerFactory for an object built from the
 * given class loader and wraps it in Proxy. Proxy forwards each interface call by reflection to
 * the method with the same name and parameter types on that object's runtime class. Each call
 * looks the method up again, and lookup or invocation failures are thrown to the caller as checked
 * exceptions.
 */
package com.xiaomi.ad.api;

import com.miui.zeus.pm.joiner.IJoinerInterface;
import com.miui.zeus.pm.joiner.JoinerFactory;

import java.lang.reflect.Method;

public interface IPluginMimoNativeAdListener extends IJoinerInterface {
  void onAdLoadFailed() throws Exception;

  @Deprecated
  void onAdLoadSucceeded() throws Exception;

  void onAdImpressed() throws Exception;

  void onAdClicked() throws Exception;

  void onAdClosed() throws Exception;

  /**
   * The int event code is passed through unchanged; its meaning is decided by the receiving
   * object.
   */
  void onOtherEvent(int event) throws Exception;

  @Deprecated
  void onAdLoadSucceeded(int templateId) throws Exception;

  /**
   * Carries the template id together with an event id string, which is forwarded as given,
   * including null.
   */
  void onAdLoadSucceeded(int templateId, String eventId) throws Exception;

  void onnStimulateSuccess() throws Exception;

  final class Joiner {
    /**
     * Builds a new joiner object on every call, so two calls give two independent proxies.
     */
    public static IPluginMimoNativeAdListener join(final ClassLoader loader) throws Exception {
      return new Proxy(newJoinerObject(loader));
    }

    private static Object newJoinerObject(final ClassLoader loader) throws Exception {
      return JoinerFactory.newJoinerObject(loader, IPluginMimoNativeAdListener.class);
    }

    private static Object newProxyObject(final ClassLoader loader, final Class<? extends IJoinerInterface> clazz, final IJoinerInterface object) throws Exception {
      return JoinerFactory.newJoinerProxyObject(loader, clazz, object);
    }

    /**
     * Adapts an object from another class loader, which cannot be cast to this interface, by
     * calling its methods by name.
     */
    private static class Proxy implements IPluginMimoNativeAdListener {
      private Object mJoiner;
      private Class mJoinerClass;
      private ClassLoader mJoinerClassLoader;

      /**
       * A null joiner fails here with a NullPointerException from getClass, before any callback
       * can be made.
       */
      private Proxy(final Object joiner) {
        mJoiner = joiner;
        mJoinerClass = mJoiner.getClass();
        // Records the loader that defined the joiner's class.
        mJoinerClassLoader = mJoinerClass.getClassLoader();
      }

      @Override
      public void onAdLoadFailed() throws Exception {
        // getDeclaredMethod finds only methods declared on the joiner's own class, not inherited
        // ones, so a renamed or inherited target raises NoSuchMethodException.
        final Method method = mJoinerClass.getDeclaredMethod("onAdLoadFailed");
        // Allows the call even when the target method is not public.
        method.setAccessible(true);
        // An exception thrown inside the target arrives wrapped in InvocationTargetException.
        method.invoke(mJoiner);
      }

      @Override
      public void onAdLoadSucceeded() throws Exception {
        final Method method = mJoinerClass.getDeclaredMethod("onAdLoadSucceeded");
        method.setAccessible(true);
        method.invoke(mJoiner);
      }

      @Override
      public void onAdImpressed() throws Exception {
        final Method method = mJoinerClass.getDeclaredMethod("onAdImpressed");
        method.setAccessible(true);
        method.invoke(mJoiner);
      }

      @Override
      public void onAdClicked() throws Exception {
        final Method method = mJoinerClass.getDeclaredMethod("onAdClicked");
        method.setAccessible(true);
        method.invoke(mJoiner);
      }

      @Override
      public void onAdClosed() throws Exception {
        final Method method = mJoinerClass.getDeclaredMethod("onAdClosed");
        method.setAccessible(true);
        method.invoke(mJoiner);
      }

      @Override
      public void onOtherEvent(final int event) throws Exception {
        // The lookup must use int.class, not Integer.class, to match a primitive parameter; the
        // argument is boxed for invoke and unboxed again.
        final Method method = mJoinerClass.getDeclaredMethod("onOtherEvent", int.class);
        method.setAccessible(true);
        method.invoke(mJoiner, event);
      }

      @Override
      public void onAdLoadSucceeded(final int templateId) throws Exception {
        final Method method = mJoinerClass.getDeclaredMethod("onAdLoadSucceeded", int.class);
        method.setAccessible(true);
        method.invoke(mJoiner, templateId);
      }

      @Override
      public void onAdLoadSucceeded(final int templateId, final String eventId) throws Exception {
        // Parameter types must match exactly in order, int then String, or the overload is not
        // found.
        final Method method = mJoinerClass.getDeclaredMethod("onAdLoadSucceeded", int.class, String.class);
        method.setAccessible(true);
        method.invoke(mJoiner, templateId, eventId);
      }

      @Override
      public void onnStimulateSuccess() throws Exception {
        final Method method = mJoinerClass.getDeclaredMethod("onnStimulateSuccess");
        method.setAccessible(true);
        method.invoke(mJoiner);
      }
    }
  }
}

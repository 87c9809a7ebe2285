/*
 * Drives ad views for position ids on a manager object in another class loader: fetching views
 * directly or through a listener, destroying them, and registering event listeners. Joiner.join
 * wraps the object JoinerFactory creates for ICoreManager in a Proxy that calls it by reflection.
 * Listener arguments are first converted through JoinerFactory.newJoinerProxyObject into objects
 * for the manager's loader. AdView results coming back are converted into this side's AdView.
 */
package com.xiaomi.ad.api;

import com.miui.zeus.pm.joiner.IJoinerInterface;
import com.miui.zeus.pm.joiner.JoinerFactory;
import com.xiaomi.ad.view.AdView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public interface ICoreManager extends IJoinerInterface {

    List<AdView> showAdViewSync(String posId, int count) throws Exception;

    void showAdViewAsync(String posId, int count, IAdViewListener listener) throws Exception;

    void destroyAdView(String posId) throws Exception;

    void destroySingleAdView(String posId, String name) throws Exception;

    void destroyAllAdView() throws Exception;

    void registerEventListener(String posId, IAdEventListener listener) throws Exception;

    final class Joiner {
        public static ICoreManager join(ClassLoader classLoader) throws Exception {
            Object joinerObj = newJoinerObject(classLoader);
            return new ICoreManager.Joiner.Proxy(joinerObj);
        }

        private static Object newJoinerObject(ClassLoader classLoader) throws Exception {
            return JoinerFactory.newJoinerObject(classLoader, ICoreManager.class);
        }

        private static Object newProxyObject(ClassLoader classLoader, Class<? extends IJoinerInterface> cls, IJoinerInterface ob) throws Exception {
            return JoinerFactory.newJoinerProxyObject(classLoader, cls, ob);
        }

        /**
         * Holds the manager object, its concrete class and that class's loader. On every call,
         * each method looks up a method declared directly on the concrete class by name and
         * parameter types; nothing is cached.
         */
        private static class Proxy implements ICoreManager {
            private Object mJoiner;
            private Class mJoinerClass;

            private ClassLoader mJoinerClassLoader;

            private Proxy(Object joinerObj) {
                mJoiner = joinerObj;
                mJoinerClass = mJoiner.getClass();
                mJoinerClassLoader = mJoinerClass.getClassLoader();
            }

            @Override
            public List<AdView> showAdViewSync(String posId, int count) throws Exception {
                Method showAdViewSync = mJoinerClass.getDeclaredMethod("showAdViewSync", String.class, int.class);
                // A null list from the manager comes back as null, and an empty list gives a new
                // empty ArrayList. With three elements, three wrapped AdViews come back in the
                // same order.
                List<?> joinerViews = (List<?>) showAdViewSync.invoke(mJoiner, posId, count);
                if (joinerViews == null) {
                    return null;
                }
                // Each element is the joiner loader's AdView; it is wrapped in this side's AdView.
                List<AdView> adViews = new ArrayList<>();
                for (Object joinerView : joinerViews) {
                    // Listener arguments are wrapped with the manager's loader, but results are
                    // wrapped with the loader of this side's AdView class before the cast.
                    adViews.add((AdView) JoinerFactory.newJoinerProxyObject(
                            AdView.class.getClassLoader(), AdView.class, joinerView));
                }
                return adViews;
            }

            @Override
            public void showAdViewAsync(String posId, int count, IAdViewListener listener) throws Exception {
                //包装参数
                Object interfaceInputValue = newProxyObject(mJoinerClassLoader, IAdViewListener.class, listener);

                // The listener interface is loaded by name from the manager's loader so the lookup
                // matches the parameter type declared there; IAdViewListener from this loader
                // would be a different class.
                Class interfaceInput = mJoinerClassLoader.loadClass(IAdViewListener.class.getCanonicalName());

                Method showAdViewAsync = mJoinerClass.getDeclaredMethod("showAdViewAsync", String.class, int.class, interfaceInput);

                // posId and count pass through unchanged; only the listener needs converting.
                showAdViewAsync.invoke(mJoiner, posId, count, interfaceInputValue);
            }

            @Override
            public void destroyAdView(String posId) throws Exception {
                Method destroyAdView = mJoinerClass.getDeclaredMethod("destroyAdView", String.class);
                destroyAdView.invoke(mJoiner, posId);
            }

            @Override
            public void destroySingleAdView(String posId, String adId) throws Exception {
                Method destroySingleAdView = mJoinerClass.getDeclaredMethod("destroySingleAdView", String.class, String.class);
                destroySingleAdView.invoke(mJoiner, posId, adId);
            }

            @Override
            public void destroyAllAdView() throws Exception {
                Method destroyAllAdView = mJoinerClass.getDeclaredMethod("destroyAllAdView");
                destroyAllAdView.invoke(mJoiner);
            }

            @Override
            public void registerEventListener(String posId, IAdEventListener listener) throws Exception {
                //包装参数
                Object interfaceInputValue = newProxyObject(mJoinerClassLoader, IAdEventListener.class, listener);

                // Same as in showAdViewAsync: IAdEventListener is loaded from the manager's loader
                // so the declared parameter type matches.
                Class interfaceInput = mJoinerClassLoader.loadClass(IAdEventListener.class.getCanonicalName());

                Method registerEventListener = mJoinerClass.getDeclaredMethod("registerEventListener", String.class, interfaceInput);

                registerEventListener.invoke(mJoiner, posId, interfaceInputValue);
            }
        }
    }
}

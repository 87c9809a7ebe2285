package com.miui.zeus.pm.joiner;

import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory of JoiningClazz
 */
public final class JoinerFactory {

    private Map<String, Class<? extends IJoinerInterface>> mJoinerClassMap = new HashMap<>();
    private static JoinerFactory INSTANCE = new JoinerFactory();

    private JoinerFactory() {
    }

    public static JoinerFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Register Joiner Info
     * @param joinerClassName name of JoinerClass
     * @param joinerClass class of JoinerClass
     */
    public void register(String joinerClassName, Class<? extends IJoinerInterface> joinerClass) {
        if (TextUtils.isEmpty(joinerClassName) || joinerClass == null) {
            return;
        }
        mJoinerClassMap.put(joinerClassName, joinerClass);
    }

    /**
     * Register Joiner Info
     * @param joinerClassMap map of JoinerClass (<JoinerClassName, JoinerClass>)
     */
    public void register(Map<String, Class<? extends IJoinerInterface>> joinerClassMap) {
        if (joinerClassMap == null) {
            return;
        }
        mJoinerClassMap.putAll(joinerClassMap);
    }

    /**
     * Make the JoinerClass for input JoinerClassName
     * @param joinerClassName name of JoinerClass
     * @return JoinerSuperClazz
     * @throws Exception
     */
    public Object newJoiner(String joinerClassName) throws Exception {
        if (TextUtils.isEmpty(joinerClassName)) {
            throw new IllegalArgumentException("Empty JoinerClassName");
        }
        if (mJoinerClassMap == null) {
            throw new IllegalStateException("NOT init with NON-NULL JoinerClassMap");
        }
        Class<? extends IJoinerInterface> resultClass = mJoinerClassMap.get(joinerClassName);
        if (resultClass == null) {
            throw new IllegalAccessException("NO JoinerClass for " + joinerClassName);
        }
        Constructor<?> constructor = resultClass.getDeclaredConstructor();
        if (!constructor.isAccessible()) {
            constructor.setAccessible(true);
        }
        return constructor.newInstance();
    }

    /**
     * Make the SuperClazz for input Class
     * @param joinerInterfaceClass class of JoinerInterface
     * @return SuperClazz
     * @throws Exception
     */
    public static Object newJoinerObject(ClassLoader classLoader,
                                         Class<? extends IJoinerInterface> joinerInterfaceClass) throws Exception {
        Class<?> joinerFactoryClass = classLoader.loadClass(JoinerFactory.class.getCanonicalName());
        Method getInstanceMethod = joinerFactoryClass.getDeclaredMethod("getInstance");
        Object joinerFactory = getInstanceMethod.invoke(null);
        Method newJoinerMethod = joinerFactoryClass.getDeclaredMethod("newJoiner", String.class);
        return newJoinerMethod.invoke(joinerFactory, joinerInterfaceClass.getCanonicalName());
    }

    /**
     * Make the SuperClazz for input Class
     * @param joinerInterfaceClass class of JoinerInterface
     * @return SuperClazz
     * @throws Exception
     */
    public static Object newJoinerProxyObject(ClassLoader classLoader,
                                              Class<? extends IJoinerInterface> joinerInterfaceClass,
                                              Object joiner) throws Exception {
        if (joiner == null) {
            return null;
        }
        String joinerProxyClassName = joinerInterfaceClass.getCanonicalName() + "$Joiner$Proxy";
        Class<?> joinerProxyClass = classLoader.loadClass(joinerProxyClassName);
        Constructor<?> joinerProxy = joinerProxyClass.getDeclaredConstructor(Object.class);
        joinerProxy.setAccessible(true);
        return joinerProxy.newInstance(joiner);
    }
}

/*
 * Forwards each ActivityCallbacks call to a wrapped Activity by reflection. On every call it loads
 * the class named by the activity's canonical class name through the supplied class loader. It
 * then looks up the public method with that name and those parameter types and invokes it on the
 * stored activity. Nothing is cached, so each call repeats the class and method lookup. Failures
 * surface as checked exceptions: ClassNotFoundException, NoSuchMethodException, or
 * InvocationTargetException wrapping whatever the activity's own method threw.
 */
package com.xiaomi.ad.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.lang.reflect.Method;

/**
 *  A wrapper for remote activities, used when interfacing with loaded plugin activities.
 */
public class RemoteActivityProxy implements ActivityCallbacks {
    private static final String TAG = "RemoteActivityWrapper";
    /**
     * The activity that receives every forwarded call; set once in the constructor and never null.
     */
    private Activity activity;
    /**
     * Loader used to resolve the activity's class by name on each call; never null after
     * construction.
     */
    private ClassLoader classLoader;

    /**
     * Rejects a null activity or loader up front, so the reflective methods never start from a
     * null target or loader.
     */
    public RemoteActivityProxy(Activity activity, ClassLoader classLoader) throws IllegalArgumentException {
        if(activity == null || classLoader == null)
            throw new IllegalArgumentException("Find argument is null");
        this.activity = activity;
        this.classLoader = classLoader;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) throws Exception {
        // The class is resolved by name through the stored loader, not taken from
        // activity.getClass(). The Method found must belong to a class the activity is an instance
        // of, or invoke throws IllegalArgumentException.
        Class<?> clz = classLoader.loadClass(activity.getClass().getCanonicalName());
        // getMethod finds public methods only, including ones inherited from Activity, so the
        // activity's own class need not declare the override.
        Method method = clz.getMethod("onActivityResult", int.class, int.class, Intent.class);
        // The int arguments are boxed for invoke and unboxed again to match the int.class
        // parameter types.
        method.invoke(activity, requestCode, resultCode, data);
    }

    @Override
    public void onStart() throws Exception {
        Class<?> clz = classLoader.loadClass(activity.getClass().getCanonicalName());
        Method method = clz.getMethod("onStart");
        method.invoke(activity);
    }

    @Override
    public void onRestart() throws Exception {
        Class<?> clz = classLoader.loadClass(activity.getClass().getCanonicalName());
        Method method = clz.getMethod("onRestart");
        method.invoke(activity);
    }

    @Override
    public void onResume() throws Exception {
        Class<?> clz = classLoader.loadClass(activity.getClass().getCanonicalName());
        Method method = clz.getMethod("onResume");
        method.invoke(activity);
    }

    @Override
    public void onPause() throws Exception {
        Class<?> clz = classLoader.loadClass(activity.getClass().getCanonicalName());
        Method method = clz.getMethod("onPause");
        method.invoke(activity);
    }

    @Override
    public void onStop() throws Exception {
        Class<?> clz = classLoader.loadClass(activity.getClass().getCanonicalName());
        Method method = clz.getMethod("onStop");
        method.invoke(activity);
    }

    @Override
    public void onDestroy() throws Exception {
        Class<?> clz = classLoader.loadClass(activity.getClass().getCanonicalName());
        Method method = clz.getMethod("onDestroy");
        method.invoke(activity);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) throws Exception {
        Class<?> clz = classLoader.loadClass(activity.getClass().getCanonicalName());
        Method method = clz.getMethod("onCreate", Bundle.class);
        method.invoke(activity, savedInstanceState);
    }

    @Override
    public void setProxy(Activity remoteActivity) throws Exception {
        Class<?> clz = classLoader.loadClass(activity.getClass().getCanonicalName());
        // The lookup uses the exact parameter type Activity, so the activity's class must have a
        // public setProxy taking Activity itself, not a subclass.
        Method method = clz.getMethod("setProxy", Activity.class);
        method.invoke(activity, remoteActivity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) throws Exception {
        Class<?> clz = classLoader.loadClass(activity.getClass().getCanonicalName());
        Method method = clz.getMethod("onSaveInstanceState", Bundle.class);
        method.invoke(activity, outState);
    }

    @Override
    public void onNewIntent(Intent intent) throws Exception {
        Class<?> clz = classLoader.loadClass(activity.getClass().getCanonicalName());
        Method method = clz.getMethod("onNewIntent", Intent.class);
        method.invoke(activity, intent);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) throws Exception {
        Class<?> clz = classLoader.loadClass(activity.getClass().getCanonicalName());
        Method method = clz.getMethod("onRestoreInstanceState", Bundle.class);
        method.invoke(activity, savedInstanceState);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) throws Exception {
        Class<?> clz = classLoader.loadClass(activity.getClass().getCanonicalName());
        Method method = clz.getMethod("onTouchEvent", MotionEvent.class);
        // invoke boxes the primitive boolean result as a Boolean, and the cast unboxes it back for
        // the caller.
        return (boolean) method.invoke(activity, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) throws Exception {
        Class<?> clz = classLoader.loadClass(activity.getClass().getCanonicalName());
        Method method = clz.getMethod("onKeyUp", int.class, KeyEvent.class);
        return (boolean) method.invoke(activity, keyCode, event);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams params) throws Exception {
        Class<?> clz = classLoader.loadClass(activity.getClass().getCanonicalName());
        Method method = clz.getMethod("onWindowAttributesChanged", WindowManager.LayoutParams.class);
        method.invoke(activity, params);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) throws Exception {
        Class<?> clz = classLoader.loadClass(activity.getClass().getCanonicalName());
        Method method = clz.getMethod("onWindowFocusChanged", boolean.class);
        // The boolean argument is boxed for invoke and matched against the primitive boolean.class
        // parameter.
        method.invoke(activity, hasFocus);
    }

    @Override
    public void onBackPressed() throws Exception {
        Class<?> clz = classLoader.loadClass(activity.getClass().getCanonicalName());
        Method method = clz.getMethod("onBackPressed");
        method.invoke(activity);
    }

    @Override
    public void finishActivity() throws Exception {
        Class<?> clz = classLoader.loadClass(activity.getClass().getCanonicalName());
        // finishActivity maps to Activity.finish(); it is the only callback here whose forwarded
        // method name differs from the interface method.
        Method method = clz.getMethod("finish");
        method.invoke(activity);
    }
}

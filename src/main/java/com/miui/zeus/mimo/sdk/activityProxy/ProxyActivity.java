/*
 * Hosts an activity whose logic lives in a separately loaded plugin. onCreate gets the plugin
 * class loader on a worker thread, asks the plugin's proxy interface for a remote activity built
 * from the intent's "data" bundle, and wraps it in a RemoteActivityProxy bound to this host. Most
 * lifecycle, input and window callbacks run the framework's handling first, then forward to that
 * wrapper when it exists. Any failure in setup or forwarding is logged and closes the activity
 * through finish, which runs once and also tells the wrapper to finish.
 */
package com.miui.zeus.mimo.sdk.activityProxy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.miui.zeus.log.Logger;
import com.xiaomi.ad.activity.RemoteActivityProxy;
import com.xiaomi.ad.api.IPluginActivityProxy;
import com.xiaomi.ad.common.PluginHelper;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class ProxyActivity extends Activity {
    private static final String TAG = "ProxyActivity";

    private static final String KEY_DATA = "data";

    /**
     * Set only when onCreate completes every setup step. It stays null after any early return or
     * exception, which is why each callback checks it before forwarding.
     */
    private RemoteActivityProxy mRemoteActivityWrapper;

    /**
     * Guards finish so its body runs at most once, even when several callbacks fail or a call
     * re-enters while finishing.
     */
    private boolean mIsFinished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "Proxy activity onCreate in");
        super.onCreate(savedInstanceState);
        try {
            // The class loader comes from a blocking call, so it runs on its own thread while this
            // thread waits at most 1000 ms.
            FutureTask<ClassLoader> futureTask = new FutureTask(new Callable<ClassLoader>() {
                @Override
                public ClassLoader call() throws Exception {
                    return PluginHelper.getInstance().getPluginClassLoaderBlocked();
                }
            });
            new Thread(futureTask).start();
            // If the loader isn't ready within 1000 ms, get throws a TimeoutException, and the
            // catch below logs it and finishes the activity.
            ClassLoader classloader = futureTask.get(1000, TimeUnit.MILLISECONDS);

            if (classloader == null){
                Logger.warn(TAG, "Classloader is null?");
                finish();
                return;
            }

            // Each of the three checks below ends the activity before any wrapper exists, so later
            // callbacks forward nothing.
            IPluginActivityProxy proxy = IPluginActivityProxy.Joiner.join(classloader);
            if (proxy == null){
                Logger.warn(TAG, "proxy is null?");
                finish();
                return;
            }
            Bundle data = getIntent().getBundleExtra(KEY_DATA);
            if (data == null){
                Logger.warn(TAG, "data is null?");
                finish();
                return;
            }
            // The wrapper is given this activity as its proxy before its onCreate runs, so it
            // already holds the host during that first callback.
            mRemoteActivityWrapper = new RemoteActivityProxy(proxy.getRemoteActivity(data), classloader);
            mRemoteActivityWrapper.setProxy(this);
            mRemoteActivityWrapper.onCreate(savedInstanceState);
            Logger.debug(TAG, "Proxy activity onCreate finish");
        } catch (Exception e) {
            Logger.error(TAG, "onCreate exception:", e);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Framework handling runs first in each forwarding callback. An exception from the wrapper
        // is logged and ends the activity instead of propagating.
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (mRemoteActivityWrapper != null){
                mRemoteActivityWrapper.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            Logger.error(TAG, "onActivityResult exception:", e);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            if (mRemoteActivityWrapper != null){
                mRemoteActivityWrapper.onStart();
            }
        } catch (Exception e) {
            Logger.error(TAG, "onStart exception:", e);
            finish();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            if (mRemoteActivityWrapper != null){
                mRemoteActivityWrapper.onRestart();
            }
        } catch (Exception e) {
            Logger.error(TAG, "onRestart exception:", e);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (mRemoteActivityWrapper != null){
                mRemoteActivityWrapper.onResume();
            }
        } catch (Exception e) {
            Logger.error(TAG, "onResume exception:", e);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (mRemoteActivityWrapper != null){
                mRemoteActivityWrapper.onPause();
            }
        } catch (Exception e) {
            Logger.error(TAG, "onPause exception:", e);
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (mRemoteActivityWrapper != null){
                mRemoteActivityWrapper.onStop();
            }
        } catch (Exception e) {
            Logger.error(TAG, "onStop exception:", e);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (mRemoteActivityWrapper != null){
                mRemoteActivityWrapper.onDestroy();
            }
        } catch (Exception e) {
            Logger.error(TAG, "onDestroy exception:", e);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            if (mRemoteActivityWrapper != null){
                mRemoteActivityWrapper.onSaveInstanceState(outState);
            }
        } catch (Exception e) {
            Logger.error(TAG, "onSaveInstanceState exception:", e);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            if (mRemoteActivityWrapper != null){
                mRemoteActivityWrapper.onNewIntent(intent);
            }
        } catch (Exception e) {
            Logger.error(TAG, "onNewIntent exception:", e);
            finish();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            if (mRemoteActivityWrapper != null){
                mRemoteActivityWrapper.onRestoreInstanceState(savedInstanceState);
            }
        } catch (Exception e) {
            Logger.error(TAG, "onRestoreInstanceState exception:", e);
            finish();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The framework's result is ignored. The return value comes from the wrapper alone, or is
        // false when there is no wrapper or it throws.
        super.onTouchEvent(event);
        try {
            if (mRemoteActivityWrapper == null){
                return false;
            }
            return mRemoteActivityWrapper.onTouchEvent(event);
        } catch (Exception e) {
            Logger.error(TAG, "onTouchEvent exception:", e);
            finish();
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // As with touches, only the wrapper's answer is returned; the framework's result is
        // discarded.
        super.onKeyUp(keyCode, event);
        try {
            if (mRemoteActivityWrapper == null){
                return false;
            }
            return mRemoteActivityWrapper.onKeyUp(keyCode, event);
        } catch (Exception e) {
            Logger.error(TAG, "onKeyUp exception:", e);
            finish();
        }
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        try {
            if (mRemoteActivityWrapper != null){
                mRemoteActivityWrapper.onWindowFocusChanged(hasFocus);
            }
        } catch (Exception e) {
            Logger.error(TAG, "onWindowFocusChanged exception:", e);
            finish();
        }
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
        super.onWindowAttributesChanged(params);
        try {
            Logger.error(TAG, "onWindowAttributesChanged");
            if (mRemoteActivityWrapper != null){
                mRemoteActivityWrapper.onWindowAttributesChanged(params);
            }
        } catch (Exception e) {
            Logger.error(TAG, "onWindowAttributesChanged exception:", e);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Unlike the other callbacks, the default back handling runs only when forwarding throws.
        // When the wrapper returns normally, closing or staying is left to it, and with no wrapper
        // the press does nothing.
        try {
            if (mRemoteActivityWrapper != null){
                mRemoteActivityWrapper.onBackPressed();
            }
        } catch (Exception e) {
            Logger.error(TAG, "onBackPressed exception:", e);
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        Logger.debug(TAG, "Proxy activity finish in");
        // A second call returns here, so callbacks that call finish from their catch blocks can't
        // repeat the teardown.
        if (mIsFinished){
            return;
        }
        try {
            // The flag is set before anything else, so a call that re-enters finish while this one
            // runs returns at once. The host is finished before the wrapper is told.
            mIsFinished = true;
            super.finish();
            if (mRemoteActivityWrapper != null){
                mRemoteActivityWrapper.finishActivity();
            }
        } catch (Exception e) {
            // Errors are logged only. The flag stays set, so finish is not retried.
            Logger.error(TAG, "finish exception:", e);
        }
    }
}

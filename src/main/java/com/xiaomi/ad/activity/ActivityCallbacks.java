/*
 * Declares the Activity callbacks a host can forward to another activity: lifecycle steps, state
 * saving and restoring, touch and key input, window changes, back presses and finishing. Every
 * method may throw any exception, so a caller must catch or pass on failures from the receiving
 * side.
 */
package com.xiaomi.ad.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

public interface ActivityCallbacks {
    void onActivityResult(int requestCode, int resultCode, Intent data) throws Exception;
    void onStart() throws Exception;
    void onRestart() throws Exception;
    void onResume() throws Exception;
    void onPause() throws Exception;
    void onStop() throws Exception;
    void onDestroy() throws Exception;
    void onCreate(Bundle savedInstanceState) throws Exception;
    void onSaveInstanceState(Bundle outState) throws Exception;
    void onNewIntent(Intent intent) throws Exception;
    void onRestoreInstanceState(Bundle savedInstanceState) throws Exception;
    boolean onTouchEvent(MotionEvent event) throws Exception;
    boolean onKeyUp(int keyCode, KeyEvent event) throws Exception;
    void onWindowAttributesChanged(WindowManager.LayoutParams params) throws Exception;
    void onWindowFocusChanged(boolean hasFocus) throws Exception;
    void onBackPressed() throws Exception;
    void finishActivity() throws Exception;
    /**
     * Passes an Activity to the receiving side; the proxy below forwards it to that side's public
     * setProxy(Activity) method.
     */
    void setProxy(Activity remoteActivity) throws Exception;
}

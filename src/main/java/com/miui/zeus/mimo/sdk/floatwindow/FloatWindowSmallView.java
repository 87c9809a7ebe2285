/*
 * Wraps a content view in a floating window that the user can drag. onInterceptTouchEvent records
 * where a gesture starts and takes it from the child once the finger moves beyond the touch slop.
 * onTouchEvent then shifts the window's LayoutParams by each move's delta and pushes them through
 * the WindowManager. setParams must supply the params before any drag, since moves write to them
 * directly. Vertical positions are measured with the status bar height removed, and that height is
 * cached for all instances after the first successful reflective lookup.
 */
package com.miui.zeus.mimo.sdk.floatwindow;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.miui.zeus.log.Logger;

import java.lang.reflect.Field;

public class FloatWindowSmallView extends FrameLayout {
    private static final String TAG = "FloatWindowSmallView";

    // 记录size
    private static int statusBarHeight;

    /**
     * Pointer position at the previous move. Each move adds only the distance since then, so
     * repeated moves don't add the same distance twice.
     */
    private float lastRawX;

    private float lastRawY;

    private float currentRawX;

    private float currentRawY;

    private float downRawX;

    private float downRawY;

    private WindowManager windowManager;

    private WindowManager.LayoutParams layoutParams;

    private View contentView;

    public FloatWindowSmallView(Context context, View contentView) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.contentView = contentView;
        addContentView();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // 移动距离超过触摸阈值时拦截事件，交给onTouchEvent拖动悬浮窗
        if (event.getAction() == MotionEvent.ACTION_MOVE){
            int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            // downRawY already has the status bar removed, so it is removed from the current y
            // too. Example: with a slop of 8 px, a 5 px move stays with the child and a 9 px move
            // is intercepted.
            float moveY = event.getRawY() - this.getStatusBarHeight() - downRawY;
            float moveX = event.getRawX() - downRawX;
            if (Math.abs(moveY) > touchSlop || Math.abs(moveX) > touchSlop){
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_DOWN){
            // The down position is recorded here too because, once a child handles the down event,
            // this view's onTouchEvent never sees it.
            downRawX = event.getRawX();
            downRawY = event.getRawY() - getStatusBarHeight();
            currentRawX = event.getRawX();
            currentRawY = event.getRawY() - getStatusBarHeight();

            lastRawX = event.getRawX();
            lastRawY = event.getRawY() - getStatusBarHeight();

        }
        return super.onInterceptTouchEvent(event);
    }

    void addContentView(){
        addView(contentView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int[] locations = new int[]{0, 0};
        this.getLocationInWindow(locations);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY() - getStatusBarHeight();
                currentRawX = event.getRawX();
                currentRawY = event.getRawY() - getStatusBarHeight();

                lastRawX = event.getRawX();
                lastRawY = event.getRawY() - getStatusBarHeight();

                break;
            case MotionEvent.ACTION_MOVE:
                currentRawX = event.getRawX();
                currentRawY = event.getRawY() - getStatusBarHeight();
                // With RIGHT gravity, x is the offset from the right edge, so it shrinks as the
                // finger moves right. A move from 500 to 520 lowers x by 20. BOTTOM is handled the
                // same way for y.
                if ((Gravity.RIGHT & layoutParams.gravity) == Gravity.RIGHT){
                    layoutParams.x += -(int)(currentRawX - lastRawX);
                }else {
                    layoutParams.x += (int)(currentRawX - lastRawX);
                }

                if ((Gravity.BOTTOM & layoutParams.gravity) == Gravity.BOTTOM){
                    layoutParams.y += -(int)(currentRawY - lastRawY);
                }else {
                    layoutParams.y += (int)(currentRawY - lastRawY);
                }
                windowManager.updateViewLayout(this, layoutParams);
                lastRawX = currentRawX;
                lastRawY = currentRawY;
                break;

            case MotionEvent.ACTION_UP:
                // A click is logged only for an up event at exactly the down position, after the
                // status bar offset is removed. Any movement at all doesn't count.
                if (downRawX == event.getRawX() && downRawY == event.getRawY() - getStatusBarHeight()){
                    Logger.error(TAG, "float view has been clicked");
                }
                break;
        }
        return false;
    }

    public void setParams(WindowManager.LayoutParams layoutParams){
        this.layoutParams = layoutParams;
    }

    /**
     * 用于获取状态栏的高度
     *
     * @return 返回状态栏高度的像素值
     */
    private int getStatusBarHeight() {
        // Zero means not yet found, so a failed lookup leaves it at zero and the next call tries
        // again.
        if (statusBarHeight == 0) {
            try {
                Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
                Object dimen = dimenClass.newInstance();
                Field field = dimenClass.getField("status_bar_height");
                int resId = (Integer) field.get(dimen);
                statusBarHeight = getResources().getDimensionPixelSize(resId);
            } catch (Exception e) {
                Logger.error(TAG, "getStatusBarHeight exception:", e);
            }
        }
        return statusBarHeight;
    }
}

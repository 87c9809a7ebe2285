package com.miui.zeus.mimo.sdk.popup;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

/**
 * A PopupWindow that tells an OnWindowListener when it is shown and when it is dismissed, however
 * the dismissal comes about.
 */
public class PopupContainer extends PopupWindow {

    public interface OnWindowListener {
        void onShow(PopupContainer popup);

        void onDismiss(PopupContainer popup);
    }

    private OnWindowListener mOnWindowListener;

    public PopupContainer(Context context) {
        super(context);
        // PopupWindow calls this once per dismissal, and only while it is showing.
        super.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mOnWindowListener != null) {
                    mOnWindowListener.onDismiss(PopupContainer.this);
                }
            }
        });
    }

    public void setOnWindowListener(OnWindowListener listener) {
        mOnWindowListener = listener;
    }

    /**
     * Whether a touch outside the popup, or the back key, closes it.
     */
    public void setOutsideDismiss(boolean outsideDismiss) {
        setOutsideTouchable(outsideDismiss);
        setFocusable(outsideDismiss);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        if (mOnWindowListener != null) {
            mOnWindowListener.onShow(this);
        }
    }

    /**
     * Dismisses the popup; the listener's onDismiss runs if it was showing.
     */
    public void cancel() {
        dismiss();
    }
}

package com.miui.mimo.plugin;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.ad.view.AdView;

/**
 * Stand-in for the ad plugin (the ad service, which is not rebuilt here): an ad view that
 * {@link CoreManager} hands out, a plain view showing its name. The first attach of the view to a
 * window reports "impression" and a click reports "click" to the manager's event listener for the
 * position id, until the ad view is destroyed.
 */
public class PluginAdView implements AdView {

    private final CoreManager mManager;
    private final String mPosId;
    private final String mName;
    private final TextView mView;
    private final Events mEvents = new Events();

    PluginAdView(CoreManager manager, Context context, String posId, String name) {
        mManager = manager;
        mPosId = posId;
        mName = name;
        mView = new TextView(context);
        mView.setText(name);
        mView.setOnClickListener(mEvents);
        mView.addOnAttachStateChangeListener(mEvents);
    }

    public String getPosId() {
        return mPosId;
    }

    public String getName() {
        return mName;
    }

    public View getView() {
        return mView;
    }

    void release() {
        mView.setOnClickListener(null);
        mView.removeOnAttachStateChangeListener(mEvents);
    }

    private class Events implements View.OnClickListener, View.OnAttachStateChangeListener {
        private boolean mImpressed;

        @Override
        public void onClick(View v) {
            mManager.notifyEvent(mPosId, CoreManager.EVENT_CLICK);
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            if (!mImpressed) {
                mImpressed = true;
                mManager.notifyEvent(mPosId, CoreManager.EVENT_IMPRESSION);
            }
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
        }
    }
}

package com.miui.mimo.plugin;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.ad.api.IPluginMimoNativeAdListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the ad plugin (the ad service, which is not rebuilt here): the ads of one load,
 * computed from the request JSON the SDK sends ({"upId":..,"adCount":n}): n ads for that upId
 * under a new uuid, reported to the listener given to the native ad joiner. Served batches are
 * kept by uuid until released, so the remote activity can show the ad the SDK names by uuid.
 *
 * <p>An ad's view is a plain TextView naming the upId and the index. Its triggers: a click reports
 * onAdClicked, and the first click on an ad also reports onnStimulateSuccess (there is no app to
 * download here, so the click completes the ad's task); a long click is the feedback gesture and
 * closes the ad; impression is reported the first time the view is attached to a window (the
 * remote activity reports it itself when it resumes).
 */
public class AdBatch {
    private static final String TAG = "AdBatch";

    private static final String KEY_UP_ID = "upId";
    private static final String KEY_AD_COUNT = "adCount";

    private static final Map<String, AdBatch> BATCHES = new ConcurrentHashMap<String, AdBatch>();

    private final String mUuid;
    private final String mUpId;
    private final int mCount;
    private volatile IPluginMimoNativeAdListener mListener;

    private final Set<Integer> mStimulated = new HashSet<Integer>();
    private final List<AdViewHolder> mHolders = new ArrayList<AdViewHolder>();

    private AdBatch(String upId, int count, IPluginMimoNativeAdListener listener) {
        mUuid = UUID.randomUUID().toString();
        mUpId = upId;
        mCount = count;
        mListener = listener;
    }

    /**
     * Computes the ads for a request and keeps them under their uuid. Returns null for a request
     * that cannot be served: no JSON, no upId, or an ad count below one.
     */
    static AdBatch serve(String request, IPluginMimoNativeAdListener listener) {
        if (TextUtils.isEmpty(request)) {
            return null;
        }
        JSONObject json;
        try {
            json = new JSONObject(request);
        } catch (JSONException e) {
            Log.w(TAG, "Bad request: " + request, e);
            return null;
        }
        String upId = json.optString(KEY_UP_ID);
        int count = json.optInt(KEY_AD_COUNT);
        if (TextUtils.isEmpty(upId) || count <= 0) {
            Log.w(TAG, "No ad for request: " + request);
            return null;
        }
        AdBatch batch = new AdBatch(upId, count, listener);
        BATCHES.put(batch.mUuid, batch);
        return batch;
    }

    /**
     * The batch served under uuid, or null when there is none or it was released.
     */
    public static AdBatch find(String uuid) {
        return uuid == null ? null : BATCHES.get(uuid);
    }

    public String getUuid() {
        return mUuid;
    }

    public String getUpId() {
        return mUpId;
    }

    public int getCount() {
        return mCount;
    }

    /**
     * A new parentless view for the ad at index (0 <= index < count).
     *
     * @param closeAction run on the long click that closes the ad
     * @param impressOnAttach whether the first attach to a window reports the impression
     */
    TextView newView(Context context, int index, Runnable closeAction, boolean impressOnAttach) {
        TextView view = new TextView(context);
        view.setText(mUpId + " #" + index);
        AdViewHolder holder = new AdViewHolder(view, index, closeAction);
        view.setOnClickListener(holder);
        view.setOnLongClickListener(holder);
        if (impressOnAttach) {
            view.addOnAttachStateChangeListener(holder);
        }
        synchronized (mHolders) {
            mHolders.add(holder);
        }
        return view;
    }

    /**
     * Detaches the listeners of the views made for the ad at index; they report nothing more.
     */
    void recycleViews(int index) {
        synchronized (mHolders) {
            for (Iterator<AdViewHolder> it = mHolders.iterator(); it.hasNext(); ) {
                AdViewHolder holder = it.next();
                if (holder.mIndex == index) {
                    holder.release();
                    it.remove();
                }
            }
        }
    }

    /**
     * Forgets the batch: its uuid no longer finds it and nothing more is reported.
     */
    void release() {
        BATCHES.remove(mUuid);
        mListener = null;
        synchronized (mHolders) {
            for (AdViewHolder holder : mHolders) {
                holder.release();
            }
            mHolders.clear();
        }
    }

    void notifyLoaded() {
        IPluginMimoNativeAdListener listener = mListener;
        if (listener == null) {
            return;
        }
        try {
            listener.onAdLoadSucceeded(mCount, mUuid);
        } catch (Exception e) {
            Log.w(TAG, "onAdLoadSucceeded exception", e);
        }
    }

    void notifyImpressed() {
        IPluginMimoNativeAdListener listener = mListener;
        if (listener == null) {
            return;
        }
        try {
            listener.onAdImpressed();
        } catch (Exception e) {
            Log.w(TAG, "onAdImpressed exception", e);
        }
    }

    void notifyClicked(int index) {
        IPluginMimoNativeAdListener listener = mListener;
        if (listener == null) {
            return;
        }
        try {
            listener.onAdClicked();
        } catch (Exception e) {
            Log.w(TAG, "onAdClicked exception", e);
        }
        boolean first;
        synchronized (mStimulated) {
            first = mStimulated.add(index);
        }
        if (!first || mListener == null) {
            return;
        }
        try {
            listener.onnStimulateSuccess();
        } catch (Exception e) {
            Log.w(TAG, "onnStimulateSuccess exception", e);
        }
    }

    void notifyClosed() {
        IPluginMimoNativeAdListener listener = mListener;
        if (listener == null) {
            return;
        }
        try {
            listener.onAdClosed();
        } catch (Exception e) {
            Log.w(TAG, "onAdClosed exception", e);
        }
    }

    void notifyEvent(int event) {
        IPluginMimoNativeAdListener listener = mListener;
        if (listener == null) {
            return;
        }
        try {
            listener.onOtherEvent(event);
        } catch (Exception e) {
            Log.w(TAG, "onOtherEvent exception", e);
        }
    }

    private class AdViewHolder implements View.OnClickListener, View.OnLongClickListener,
            View.OnAttachStateChangeListener {
        private final TextView mView;
        private final int mIndex;
        private final Runnable mCloseAction;
        private boolean mImpressed;

        AdViewHolder(TextView view, int index, Runnable closeAction) {
            mView = view;
            mIndex = index;
            mCloseAction = closeAction;
        }

        @Override
        public void onClick(View v) {
            notifyClicked(mIndex);
        }

        @Override
        public boolean onLongClick(View v) {
            mCloseAction.run();
            return true;
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            if (!mImpressed) {
                mImpressed = true;
                notifyImpressed();
            }
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
        }

        void release() {
            mView.setOnClickListener(null);
            mView.setOnLongClickListener(null);
            mView.removeOnAttachStateChangeListener(this);
        }
    }
}

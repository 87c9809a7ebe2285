package com.miui.mimo.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.ad.api.IAdEventListener;
import com.xiaomi.ad.api.IAdViewListener;
import com.xiaomi.ad.api.ICoreManager;
import com.xiaomi.ad.common.pojo.AdError;
import com.xiaomi.ad.view.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the ad plugin (the ad service, which is not rebuilt here): the joiner for
 * ICoreManager. It makes count ad views for a position id ({@link PluginAdView}, each a plain view
 * named after the position id and a running number), keeps them by position id until destroyed,
 * and reports to the event listener registered for the position id: "impression" when a view is
 * first attached to a window, "click" on a click, "destroy" when a view is destroyed, and the
 * error {@link AdError#ERROR_NO_AD} when asked for no views (empty position id, count below one).
 */
public class CoreManager implements ICoreManager {
    private static final String TAG = "CoreManager";

    public static final String EVENT_IMPRESSION = "impression";
    public static final String EVENT_CLICK = "click";
    public static final String EVENT_DESTROY = "destroy";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, List<PluginAdView>> mAdViews = new HashMap<String, List<PluginAdView>>();
    private final Map<String, IAdEventListener> mEventListeners = new HashMap<String, IAdEventListener>();
    private int mCreatedCount;

    public CoreManager() {
    }

    @Override
    public List<AdView> showAdViewSync(String posId, int count) {
        List<AdView> adViews = new ArrayList<AdView>(createAdViews(posId, count));
        if (adViews.isEmpty()) {
            notifyError(posId, AdError.ERROR_NO_AD);
        }
        return adViews;
    }

    /**
     * Makes the views on the main looper, after this call has returned, and hands each to the
     * listener.
     */
    @Override
    public void showAdViewAsync(final String posId, final int count, final IAdViewListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<PluginAdView> adViews = createAdViews(posId, count);
                if (adViews.isEmpty()) {
                    notifyError(posId, AdError.ERROR_NO_AD);
                    return;
                }
                if (listener == null) {
                    return;
                }
                for (PluginAdView adView : adViews) {
                    try {
                        listener.onGenerateView(posId, adView);
                    } catch (Exception e) {
                        Log.w(TAG, "onGenerateView exception", e);
                    }
                }
            }
        });
    }

    @Override
    public void destroyAdView(String posId) {
        List<PluginAdView> adViews;
        synchronized (this) {
            adViews = mAdViews.remove(posId);
        }
        if (adViews != null) {
            for (PluginAdView adView : adViews) {
                destroy(adView);
            }
        }
    }

    @Override
    public void destroySingleAdView(String posId, String name) {
        PluginAdView destroyed = null;
        synchronized (this) {
            List<PluginAdView> adViews = mAdViews.get(posId);
            if (adViews == null) {
                return;
            }
            for (Iterator<PluginAdView> it = adViews.iterator(); it.hasNext(); ) {
                PluginAdView adView = it.next();
                if (adView.getName().equals(name)) {
                    it.remove();
                    destroyed = adView;
                    break;
                }
            }
            if (adViews.isEmpty()) {
                mAdViews.remove(posId);
            }
        }
        if (destroyed != null) {
            destroy(destroyed);
        }
    }

    @Override
    public void destroyAllAdView() {
        List<String> posIds;
        synchronized (this) {
            posIds = new ArrayList<String>(mAdViews.keySet());
        }
        for (String posId : posIds) {
            destroyAdView(posId);
        }
    }

    /**
     * Registers the listener for posId, replacing an earlier one; null unregisters.
     */
    @Override
    public synchronized void registerEventListener(String posId, IAdEventListener listener) {
        if (listener == null) {
            mEventListeners.remove(posId);
        } else {
            mEventListeners.put(posId, listener);
        }
    }

    private List<PluginAdView> createAdViews(String posId, int count) {
        List<PluginAdView> adViews = new ArrayList<PluginAdView>();
        Context context = PluginLauncher.getContext();
        if (TextUtils.isEmpty(posId) || count <= 0 || context == null) {
            return adViews;
        }
        synchronized (this) {
            List<PluginAdView> kept = mAdViews.get(posId);
            if (kept == null) {
                kept = new ArrayList<PluginAdView>();
                mAdViews.put(posId, kept);
            }
            for (int i = 0; i < count; i++) {
                PluginAdView adView = new PluginAdView(this, context, posId, posId + "#" + mCreatedCount++);
                kept.add(adView);
                adViews.add(adView);
            }
        }
        return adViews;
    }

    private void destroy(PluginAdView adView) {
        adView.release();
        notifyEvent(adView.getPosId(), EVENT_DESTROY);
    }

    private synchronized IAdEventListener listenerFor(String posId) {
        return mEventListeners.get(posId);
    }

    void notifyEvent(String posId, String eventName) {
        IAdEventListener listener = listenerFor(posId);
        if (listener == null) {
            return;
        }
        try {
            listener.onAdEvent(posId, new PluginAdEvent(eventName));
        } catch (Exception e) {
            Log.w(TAG, "onAdEvent exception", e);
        }
    }

    private void notifyError(String posId, AdError error) {
        IAdEventListener listener = listenerFor(posId);
        if (listener == null) {
            return;
        }
        try {
            listener.onAdError(posId, new PluginAdError(error.value(), error.name()));
        } catch (Exception e) {
            Log.w(TAG, "onAdError exception", e);
        }
    }
}

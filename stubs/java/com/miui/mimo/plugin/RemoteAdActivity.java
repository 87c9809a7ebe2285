package com.miui.mimo.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.miui.zeus.utils.track.TrackEvent;
import com.xiaomi.ad.common.MimoConstants;

/**
 * Stand-in for the ad plugin (the ad service, which is not rebuilt here): the remote activity the
 * SDK's ProxyActivity hosts. It is never attached to the framework itself: the proxy activity
 * calls its public setProxy and lifecycle methods, and it shows its content on the proxy.
 *
 * <p>It shows the ad of the bundle's uuid ({@link MimoConstants#KEY_AD_UUID}) as that ad's view
 * and plays it as a video of {@link #VIDEO_DURATION_MILLIS}, reporting to the listener of that ad:
 * impression when first resumed, {@link TrackEvent#VIDEO_START} on each resume while the video is
 * unfinished, {@link TrackEvent#VIDEO_PAUSE} on pause, {@link TrackEvent#VIDEO_FINISH} when the
 * video has played to its end, a click on the view, and close when the activity finishes (back
 * press, long click on the view, or the proxy finishing) or is destroyed. A uuid with no ad
 * finishes the proxy at once.
 */
public class RemoteAdActivity extends Activity {
    private static final String TAG = "RemoteAdActivity";

    /**
     * How long the ad's video plays.
     */
    public static final long VIDEO_DURATION_MILLIS = 5 * 1000L;

    private final Bundle mData;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private Activity mProxy;
    private AdBatch mBatch;

    private boolean mImpressed;
    private boolean mPlaying;
    private boolean mVideoFinished;
    private boolean mClosed;
    private long mPlayedMillis;
    private long mPlayStartedAt;

    private final Runnable mVideoEnd = new Runnable() {
        @Override
        public void run() {
            mPlaying = false;
            mVideoFinished = true;
            mPlayedMillis = VIDEO_DURATION_MILLIS;
            mBatch.notifyEvent(TrackEvent.VIDEO_FINISH.getCode());
        }
    };

    public RemoteAdActivity(Bundle data) {
        mData = data;
    }

    public void setProxy(Activity proxy) {
        mProxy = proxy;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mBatch = AdBatch.find(mData.getString(MimoConstants.KEY_AD_UUID));
        if (mBatch == null) {
            Log.w(TAG, "No ad for " + mData.getString(MimoConstants.KEY_AD_UUID));
            mProxy.finish();
            return;
        }
        TextView view = mBatch.newView(mProxy, 0, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, false);
        mProxy.setContentView(view);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onResume() {
        if (mBatch == null || mClosed) {
            return;
        }
        if (!mImpressed) {
            mImpressed = true;
            mBatch.notifyImpressed();
        }
        if (!mVideoFinished && !mPlaying) {
            mPlaying = true;
            mPlayStartedAt = SystemClock.uptimeMillis();
            mBatch.notifyEvent(TrackEvent.VIDEO_START.getCode());
            mHandler.postDelayed(mVideoEnd, VIDEO_DURATION_MILLIS - mPlayedMillis);
        }
    }

    @Override
    public void onPause() {
        if (!mPlaying) {
            return;
        }
        mHandler.removeCallbacks(mVideoEnd);
        mPlaying = false;
        mPlayedMillis += SystemClock.uptimeMillis() - mPlayStartedAt;
        mBatch.notifyEvent(TrackEvent.VIDEO_PAUSE.getCode());
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        close();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Closes the ad and finishes the proxy activity, unless it is finishing already (its finish
     * is what calls this).
     */
    @Override
    public void finish() {
        close();
        if (mProxy != null && !mProxy.isFinishing()) {
            mProxy.finish();
        }
    }

    private void close() {
        mHandler.removeCallbacks(mVideoEnd);
        mPlaying = false;
        if (mBatch == null || mClosed) {
            return;
        }
        mClosed = true;
        mBatch.notifyClosed();
    }
}

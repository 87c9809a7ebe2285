/*
 * Plays an animated GIF one decoded frame at a time. Constructing it builds a GifState, which
 * makes a GifDecoder for the path and posts a ParseTask to the GlobalHolder work handler. That
 * task prunes old cache folders, reads the file if the decoder is not yet valid, copies the frame
 * count and delays, and loads frame 0. loadFrame then swaps in each frame as currentDrawable, asks
 * for a redraw on the main thread, and schedules the next frame after that frame's delay. The
 * drawing methods only read currentDrawable, while visibility changes pause and resume the chain
 * through pausedLevel.
 */
package com.miui.zeus.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.TextUtils;

import com.miui.zeus.log.Logger;
import com.miui.zeus.utils.GlobalHolder;
import com.miui.zeus.utils.CollectionUtils;
import com.miui.zeus.utils.ThreadUtils;
import com.miui.zeus.utils.TimeUtils;
import com.miui.zeus.utils.task.NamedTask;
import com.miui.zeus.utils.device.BitmapUtils;
import com.miui.zeus.utils.device.DeviceInfo;
import com.miui.zeus.utils.file.FileUtils;
import com.miui.zeus.utils.file.IoUtils;

import java.io.File;
import java.io.FileInputStream;

/**
 * Drawable that plays a GIF by decoding one frame at a time on the GlobalHolder work thread. Each
 * frame is shown as a BitmapDrawable, and nothing is drawn before the first frame is decoded.
 */
public class GifDrawable extends Drawable {

    private static final String TAG = "GifDrawable";

    /**
     * Used by awaitReady when the caller passes zero or less.
     */
    private static final long DEFAULT_WAIT_TIMEOUT = 2 * TimeUtils.MILLIS_PER_SECOND;

    private String path;

    /**
     * Monitor that awaitReady waits on and that loadFrame notifies once the first frame is set.
     */
    private Object lock = new Object();

    /**
     * Read by the next-frame task each time the last frame ends, so setLoop takes effect during
     * playback; false leaves the last frame showing.
     */
    private boolean loop;

    /**
     * The frame to go on with once the drawable is visible again, or -1 while it plays. Read and
     * written on the work thread only.
     */
    private int pausedLevel = -1;

    private GifState state;

    public GifDrawable(String path) {
        this(path, true);
    }

    /**
     * Parsing starts at once, because GifState's constructor posts the ParseTask.
     */
    public GifDrawable(String path, boolean loop) {
        this.path = path;
        this.state = new GifState();
        this.loop = loop;
    }
    
    public void setLoop(boolean loop) {
        this.loop = loop;
    }
    
    @Override
    public void draw(Canvas canvas) {
        // Read once into a local so that a frame swapped on the work thread cannot change the
        // drawable between the null check and the draw.
        Drawable drawable = state.currentDrawable;
        if (drawable == null) {
            return;
        }
        Rect bound = drawable.getBounds();
        Logger.debug(TAG, "the currentDrawable bound is " + bound);
        // Each frame starts with its intrinsic bounds, so the first draw of a new frame scales it
        // to this drawable's bounds; later draws skip setBounds while the bounds match.
        if (state.boundsChanged(bound)) {
            Rect gifBound = getBounds();
            Logger.debug(TAG, "the gifdrawable bound is " + gifBound);
            drawable.setBounds(getBounds());
        }
        drawable.draw(canvas);
    }

    @Override
    public int getIntrinsicWidth() {
        Drawable drawable = state.currentDrawable;
        if (drawable == null) {
            // -1 reports no intrinsic size until the first frame exists.
            return -1;
        }
        return drawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        Drawable drawable = state.currentDrawable;
        if (drawable == null) {
            return -1;
        }
        return drawable.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        // Applies to the frame showing only; each frame loadFrame makes is a new BitmapDrawable.
        Drawable drawable = state.currentDrawable;
        if (drawable == null) {
            return;
        }
        drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        Drawable drawable = state.currentDrawable;
        if (drawable == null) {
            return;
        }
        drawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        Drawable drawable = state.currentDrawable;
        if (drawable == null) {
            // Nothing is drawn before the first frame.
            return PixelFormat.TRANSPARENT;
        }
        return drawable.getOpacity();
    }
    
    /**
     * A view hides its drawable when it is detached or drops it. Playback then stops after the
     * frame showing, and goes on from the next frame once the drawable is visible again.
     */
    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        // Only a change to visible posts a resume; repeated visible calls post nothing.
        if (changed && visible) {
            // On the work thread, where frames are scheduled, so a pause cannot slip past this.
            GlobalHolder.getWorkHandler().post(new NamedTask(TAG, "Resume the gif") {
                @Override
                protected void execute() throws Exception {
                    int level = pausedLevel;
                    // Visibility is checked again because it may have flipped back before this
                    // task runs.
                    if (level >= 0 && isVisible()) {
                        // Cleared before loading so that a second queued resume finds -1 and does
                        // nothing.
                        pausedLevel = -1;
                        state.loadFrame(level);
                    }
                }
            });
        }
        return changed;
    }

    @Override
    public void invalidateSelf() {
        // loadFrame calls this from the work thread, so the framework invalidation is moved to the
        // main thread.
        ThreadUtils.runOnMainThread(new Runnable() {

            @Override
            public void run() {
                GifDrawable.super.invalidateSelf();
            }
        });
    }
    
    /**
     * Blocks a background caller for up to waitTime milliseconds until the first frame is set, and
     * returns at once if it already is. It can return with no frame after a timeout or an early
     * wakeup, so callers must still handle a null frame.
     */
    public void awaitReady(long waitTime) {
        DeviceInfo.checkNotMainThread();
        if(Looper.myLooper() == GlobalHolder.getWorkHandler().getLooper()) { // 在加载线程中等待会阻塞首帧的加载
            return;
        }
        synchronized (lock) {
            try {
                // loadFrame sets currentDrawable before it takes the lock to notify, so a frame
                // set after this check still wakes this wait.
                if (state.currentDrawable == null) {
                    waitTime = (waitTime <= 0 ? DEFAULT_WAIT_TIMEOUT : waitTime);
                    lock.wait(waitTime);
                }
            } catch (Exception e) {
                // An interrupt or other failure ends the wait and is only logged.
                Logger.error(TAG, "Checking the gif is ready failed.", e);
            }
        }
    }

    /**
     * Frame state. It is written by tasks on the GlobalHolder work handler and read by the drawing
     * methods on other threads.
     */
    protected class GifState extends ConstantState {

        private GifDecoder decoder;

        /**
         * Kept one frame back so that its bitmap is recycled only when it is two frames old. For
         * example, with frame 4 previous and frame 5 current, loading frame 6 recycles frame 4's
         * bitmap, so previous becomes 5 and current becomes 6.
         */
        private Drawable previousDrawable;

        private Drawable currentDrawable;

        private int frameCount;

        /**
         * Per-frame delays indexed by level and passed to postDelayed, so they are taken as
         * milliseconds.
         */
        private int[] delays;

        private GifState() {
            this.decoder = GifDecoder.fromPath(path);
            GlobalHolder.getWorkHandler().post(new ParseTask());
        }

        @Override
        public Drawable newDrawable() {
            // Returns this same instance, so any copy shares its playback, bounds and visibility.
            return GifDrawable.this;
        }

        @Override
        public int getChangingConfigurations() {
            return 0;
        }

        private boolean boundsChanged(Rect oldBounds) {
            // A null bound counts as an empty rect.
            if (null == oldBounds) {
                oldBounds = new Rect();
            }
            Rect newBounds = GifDrawable.this.getBounds();
            return !oldBounds.equals(newBounds);
        }

        /**
         * level must lie in 0..frameCount-1, because it indexes delays.
         */
        private void loadFrame(final int level) {
            DeviceInfo.checkNotMainThread();
            Bitmap bitmap = BitmapUtils.decodeFile(decoder.getFrameFile(level).getAbsolutePath());
            // A frame that fails to decode ends playback: no next task is posted, and the last
            // frame stays.
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }
            if (previousDrawable != null && previousDrawable instanceof BitmapDrawable) {
                Bitmap previousBitmap = ((BitmapDrawable) previousDrawable).getBitmap();
                if (previousBitmap != null && !previousBitmap.isRecycled()) {
                    previousBitmap.recycle();
                }
            }
            previousDrawable = currentDrawable;
            currentDrawable = new BitmapDrawable(GlobalHolder.getContext().getResources(), bitmap);
            // Intrinsic bounds make draw's boundsChanged see a difference and rescale the frame to
            // this drawable.
            currentDrawable.setBounds(0, 0, currentDrawable.getIntrinsicWidth(), currentDrawable.getIntrinsicHeight());
            // Signals waiters only for the very first frame, once it is in place.
            if (previousDrawable == null && bitmap != null) {
                synchronized (lock) { // 播放第一帧获取到时，通知现场
                    lock.notifyAll();
                }
            }
            GifDrawable.this.invalidateSelf();
            int delay = state.delays[level];
            GlobalHolder.getWorkHandler().postDelayed(new NamedTask(TAG, "Calculate the next level") {

                @Override
                protected void execute() throws Exception {
                    // For example, with frameCount 3 and level 2, nextLevel becomes 3, which wraps
                    // to 0 when loop is set and otherwise stops.
                    int nextLevel = level + 1;
                    int count = state.frameCount;
                    if (nextLevel >= count && loop) {
                        nextLevel = 0;
                    } else if (nextLevel >= count) {
                        return;
                    }
                    // Checked when the next frame is due, so a hidden drawable still shows its
                    // current frame for that frame's full delay before pausing.
                    if (!isVisible()) {
                        pausedLevel = nextLevel;
                        return;
                    }
                    loadFrame(nextLevel);
                }
            }, delay);
        }

        private boolean isReady() {
            // Ready needs a valid decoder and a non-empty delays array of exactly frameCount
            // entries, so every level loadFrame can reach has a delay.
            if (!decoder.isValid()) {
                return false;
            }
            if (delays == null || delays.length <= 0) {
                return false;
            }
            return frameCount == delays.length;
        }

        private class ParseTask extends NamedTask {

            public ParseTask() {
                super(TAG, "Parse the gif file[" + path + "] failed.");
            }

            @Override
            protected void execute() throws Exception {
                // Runs before every parse, whether or not the file is read.
                cleanCache();
                FileInputStream in = null;
                try {
                    // A decoder that fromPath already made valid skips reading the file.
                    if (!decoder.isValid()) {
                        if (TextUtils.isEmpty(path)) {
                            return;
                        }
                        File gifFile = new File(path);
                        if (!gifFile.exists()) {
                            return;
                        }
                        in = new FileInputStream(gifFile);
                        synchronized (decoder) {
                            decoder.read(in);
                        }
                    }
                    frameCount = decoder.getFrameCount();
                    delays = decoder.getDelays();
                    if (!isReady()) {
                        return;
                    }
                    loadFrame(0);
                } catch (Exception e) {
                    // Any failure is logged, and nothing is ever drawn.
                    Logger.error(TAG, "Parse the gif file[" + path + "] by GifDecoder failed.", e);
                } finally {
                    IoUtils.closeQuietly(in);
                }
            }

            /**
             * Deletes subfolders of GifDecoder.CACHE_DIR that TimeUtils.isTimeout judges older
             * than seven days by last-modified time; plain files are kept.
             */
            private void cleanCache() {
                File storageFile = new File(GifDecoder.CACHE_DIR);
                File[] cacheDirs = storageFile.listFiles();
                if (CollectionUtils.isEmptyArray(cacheDirs)) {
                    return;
                }
                for (int i = 0; i < cacheDirs.length; i++) {
                    File f = cacheDirs[i];
                    long modifyTime = f.lastModified();
                    Logger.debug(TAG, "modifyTime = " + modifyTime);
                    if (f != null && f.isDirectory() && TimeUtils.isTimeout(modifyTime, 7 * TimeUtils.MILLIS_PER_DAY)) {
                        FileUtils.deleteRecursive(f);
                    }
                }
            }
        }
    }
}

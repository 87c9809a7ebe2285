/*
 * Reads frames and metadata from local media files and content URIs through
 * MediaMetadataRetriever. Each lookup creates its own retriever, frees it in finally through
 * release, and turns failures into a neutral result: null for frames and metadata, false for the
 * validity check and 0 for dimensions. Uri lookups resolve the source with the context from
 * GlobalHolder.
 */
package com.miui.zeus.utils.device;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.zeus.utils.GlobalHolder;

import java.io.File;
import java.io.IOException;

public class MediaUtils {
    /**
     * timeUs is in microseconds, and OPTION_CLOSEST picks the frame nearest that time, which need
     * not be a key frame. An empty or missing path returns null before a retriever is created.
     */
    public static Bitmap getFrameAtTime(long timeUs, String path) {
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return null;
        }

        Bitmap bmp = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            bmp = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
        } catch (IllegalArgumentException ex) {
        } catch (RuntimeException ex) {
        } finally {
            release(retriever);
        }
        return bmp;
    }

    public static Bitmap getFrameAtTime(String path) {
        // Asks for the frame nearest 1000 microseconds, one millisecond into the clip.
        return getFrameAtTime(1000, path);
    }

    // A file counts as valid media when it reports an audio track.
    public static boolean isValidMedia(String path) {
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return false;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            // Only the presence of a value is tested, not what it says.
            return !TextUtils.isEmpty(hasAudio);
        }catch (Exception e) {
        } finally {
            release(retriever);
        }
        return false;
    }

    public static int getVideoHeight(Uri uri){
        try {
            String heightStr = extractMetadata(uri, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // isDigitsOnly throws on null and is true for "", where Integer.valueOf then throws;
            // both, like an oversized number, reach the catch and give 0.
            return TextUtils.isDigitsOnly(heightStr) ? Integer.valueOf(heightStr) : 0;
        } catch (Exception e) {
        }
        return 0;
    }

    public static int getVideoWidth(Uri uri){
        try {
            String widthStr = extractMetadata(uri, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            // Parsed like the height, so missing or unparsable width metadata also yields 0.
            return TextUtils.isDigitsOnly(widthStr) ? Integer.valueOf(widthStr) : 0;
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Returns null for a null uri, a source that can't be opened, or a key with no value.
     */
    private static String extractMetadata(Uri uri, int key){
        if (uri == null) {
            return null;
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(GlobalHolder.getContext(), uri);
            return retriever.extractMetadata(key);
        } catch (Exception e){
        } finally {
            release(retriever);
        }
        return null;
    }

    /**
     * A failure to release is ignored, so the caller's result still stands.
     */
    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException ex) {
        }
    }
}

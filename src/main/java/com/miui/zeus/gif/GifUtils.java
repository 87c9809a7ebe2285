/*
 * Tests whether a path, file or stream holds a GIF by checking that its first bytes start with
 * "GIF". The path and file overloads check that the file exists, open a stream and close it
 * afterward, and any failure yields false.
 */
package com.miui.zeus.gif;

import com.miui.zeus.log.Logger;
import com.miui.zeus.utils.file.FileUtils;
import com.miui.zeus.utils.file.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class GifUtils {
    private static final String TAG = "GifUtils";

    private GifUtils() {
    }

    public static boolean isGifFile(String path) {
        if (!FileUtils.isPathExists(path)) {
            return false;
        }
        File file = new File(path);
        return isGifFile(file);
    }

    public static boolean isGifFile(File file) {
        if (!FileUtils.isFileExists(file)) {
            return false;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            return isGifFile(in);
        } catch (Exception e) {
            Logger.error(TAG, "Counld not check if the file[" + file.getAbsolutePath() + "] is a gif.", e);
            return false;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    /**
     * Reads six bytes, twice the signature length, but matches only the first three; for example,
     * "GIF89a" gives true. The stream is left advanced and open for the caller, and an
     * end-of-stream -1 becomes char 0xFFFF, so a stream shorter than three bytes fails.
     */
    public static boolean isGifFile(InputStream in) {
        if (in == null) {
            return false;
        }
        String SIGNATURE = "GIF";
        boolean result = false;
        try {
            StringBuffer data = new StringBuffer();
            for (int i = 0; i < SIGNATURE.length() * 2; i++) {
                int c = in.read();
                data.append((char) c);
            }
            result = data.toString().startsWith(SIGNATURE);
        } catch (Exception e) {
            Logger.error(TAG, "isGifFile", e);
        }
        return result;
    }

}

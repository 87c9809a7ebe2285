/*
 * Reads a whole InputStream into a byte array through a fixed-size buffer, and closes Closeables
 * while logging any error from close instead of throwing it.
 */
package com.xiaomi.analytics.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class IoUtils {
    private static final String TAG = "IOUtil";

    public static byte[] readBytes(InputStream inputStream) throws IOException {
        return readBytes(inputStream, 1024);
    }

    public static byte[] readBytes(InputStream inputStream, int bufSize)
            throws IOException {
        if (null == inputStream) {
            return null;
        }
        // A buffer size below 1 is raised to 1, because a zero-length buffer would make read
        // return 0 and the loop would never end.
        if (bufSize < 1) {
            bufSize = 1;
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[bufSize];
        int hasRead = 0;

        while ((hasRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, hasRead);
        }

        outputStream.close();
        // The caller's stream is closed here as well, so it cannot be read again after this
        // returns.
        inputStream.close();

        return outputStream.toByteArray();
    }

    public static void closeSafely(Closeable closeable) {
        if (closeable != null) {
            if (closeable instanceof Closeable) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    Log.e(AnalyticsLog.buildTag(TAG), "closeSafely e", e);
                }
            }
        }
    }
}

package com.miui.zeus.utils.file;

import com.miui.zeus.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public final class IoUtils {
    private static final String TAG = "IoUtils";
    private static final int BUFFER_SIZE = 8192;

    private IoUtils() {
    }

    /**
     * Closes the given object, ignoring null and any exception thrown by close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            Logger.warn(TAG, "close exception", e);
        }
    }

    /**
     * Reads the stream to its end and always closes it. Returns null for a null stream or when
     * reading fails.
     */
    public static byte[] readBytes(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        try {
            return toByteArray(inputStream);
        } catch (IOException e) {
            Logger.error(TAG, "readBytes exception", e);
            return null;
        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * Reads the stream to its end. The stream is left open for the caller to close.
     */
    public static byte[] toByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        while ((n = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, n);
        }
        return outputStream.toByteArray();
    }

    /**
     * Compares both streams byte by byte up to their ends. Neither stream is closed.
     */
    public static boolean contentEquals(InputStream input1, InputStream input2) throws IOException {
        byte[] buffer1 = new byte[BUFFER_SIZE];
        byte[] buffer2 = new byte[BUFFER_SIZE];
        while (true) {
            int n1 = readFully(input1, buffer1);
            int n2 = readFully(input2, buffer2);
            if (n1 != n2) {
                return false;
            }
            for (int i = 0; i < n1; i++) {
                if (buffer1[i] != buffer2[i]) {
                    return false;
                }
            }
            // A short block means both streams ended at the same offset.
            if (n1 < BUFFER_SIZE) {
                return true;
            }
        }
    }

    /**
     * Fills the buffer unless the stream ends first, and returns the number of bytes read.
     */
    private static int readFully(InputStream inputStream, byte[] buffer) throws IOException {
        int total = 0;
        while (total < buffer.length) {
            int n = inputStream.read(buffer, total, buffer.length - total);
            if (n == -1) {
                break;
            }
            total += n;
        }
        return total;
    }
}

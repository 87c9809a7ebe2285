package com.miui.zeus.utils.file;

import android.text.TextUtils;

import com.miui.zeus.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {
    private static final String TAG = "FileUtils";
    private static final int BUFFER_SIZE = 8192;

    private FileUtils() {
    }

    /**
     * An empty or null path counts as absent.
     */
    public static boolean isPathExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean isFileExists(File file) {
        return file != null && file.exists();
    }

    /**
     * Deletes a file, or a directory with everything below it. A null or missing file is a
     * no-op.
     */
    public static void deleteRecursive(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        if (!file.delete()) {
            Logger.warn(TAG, "Failed to delete " + file);
        }
    }

    public static void deletePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        deleteRecursive(new File(path));
    }

    /**
     * Reads the whole file as UTF-8 text.
     */
    public static String readFileToString(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        try {
            return new String(IoUtils.toByteArray(is), "UTF-8");
        } finally {
            IoUtils.closeQuietly(is);
        }
    }

    /**
     * Makes the file readable and executable (searchable for a directory) by everyone.
     */
    public static void makeReadExecutable(File file) {
        file.setReadable(true, false);
        file.setExecutable(true, false);
    }

    /**
     * Makes the file readable by everyone.
     */
    public static void makeReadable(File file) {
        file.setReadable(true, false);
    }

    public static String addTrailingSlash(String path) {
        if (path.endsWith(File.separator)) {
            return path;
        }
        return path + File.separator;
    }

    /**
     * Writes the stream into the file, replacing any previous content. The stream is left open.
     *
     * @return false when reading or writing fails
     */
    public static boolean copyStream(InputStream inputStream, File file) {
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = inputStream.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
            os.flush();
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "Copy stream to " + file + " exception", e);
            return false;
        } finally {
            IoUtils.closeQuietly(os);
        }
    }

    /**
     * Like {@link #copyStream(InputStream, File)}, but also closes the stream.
     */
    public static boolean copyStream(InputStream inputStream, String path) {
        try {
            return copyStream(inputStream, new File(path));
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Renames a file, replacing the target if one exists.
     */
    public static boolean renameFile(String from, String to) {
        File source = new File(from);
        File target = new File(to);
        if (target.exists() && !target.delete()) {
            Logger.error(TAG, "Failed to delete " + to);
            return false;
        }
        return source.renameTo(target);
    }
}

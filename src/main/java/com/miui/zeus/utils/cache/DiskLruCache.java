package com.miui.zeus.utils.cache;

import java.io.File;
import java.io.IOException;

/**
 * A size-bounded file cache on disk; a thin layer over Glide's disk LRU cache that hands out file
 * paths. Keys must match [a-z0-9_-]{1,120}.
 */
public final class DiskLruCache {
    private final com.bumptech.glide.disklrucache.DiskLruCache cache;

    private DiskLruCache(com.bumptech.glide.disklrucache.DiskLruCache cache) {
        this.cache = cache;
    }

    /**
     * Opens the cache in directory, creating it if needed. A change of appVersion or valueCount
     * clears an existing cache.
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize)
            throws IOException {
        return new DiskLruCache(com.bumptech.glide.disklrucache.DiskLruCache.open(
                directory, appVersion, valueCount, maxSize));
    }

    /**
     * @return an editor for the entry, or null while another edit of it is in progress
     */
    public Editor edit(String key) throws IOException {
        com.bumptech.glide.disklrucache.DiskLruCache.Editor editor = cache.edit(key);
        return editor == null ? null : new Editor(editor);
    }

    /**
     * @return the entry, or null when it doesn't exist or isn't readable yet
     */
    public Snapshot get(String key) throws IOException {
        com.bumptech.glide.disklrucache.DiskLruCache.Value value = cache.get(key);
        return value == null ? null : new Snapshot(value);
    }

    public void flush() throws IOException {
        cache.flush();
    }

    /**
     * Edits the values of one entry. Each value is written to its file before commit.
     */
    public static final class Editor {
        private final com.bumptech.glide.disklrucache.DiskLruCache.Editor editor;

        private Editor(com.bumptech.glide.disklrucache.DiskLruCache.Editor editor) {
            this.editor = editor;
        }

        /**
         * The temporary file to write value index into; it replaces the entry's file on commit.
         */
        public String getFilePath(int index) throws IOException {
            return editor.getFile(index).getPath();
        }

        /**
         * Publishes the written files. A new entry must have a file for every value, else this
         * throws IllegalStateException.
         */
        public void commit() throws IOException {
            editor.commit();
        }

        public void abort() throws IOException {
            editor.abort();
        }
    }

    /**
     * The files of one entry as they were when get was called.
     */
    public static final class Snapshot {
        private final com.bumptech.glide.disklrucache.DiskLruCache.Value value;

        private Snapshot(com.bumptech.glide.disklrucache.DiskLruCache.Value value) {
            this.value = value;
        }

        public String getPath(int index) {
            return value.getFile(index).getPath();
        }

        /**
         * Nothing is held open: the underlying value only names files.
         */
        public void close() {
        }
    }
}

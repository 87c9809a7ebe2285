package com.miui.zeus.utils.cache;

import com.miui.zeus.log.Logger;
import com.miui.zeus.utils.HashUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DiskCache backed by DiskLruCache with one value per entry, keyed by the MD5 hex of the URL. Open
 * editors are tracked per URL.
 */
public class ResourceDiskLruCache implements DiskCache {
    private static final String TAG = "ResourceDiskLruCache";

    private DiskLruCache cache;
    private String directory;
    private ConcurrentHashMap<String, DiskLruCache.Editor> editors = new ConcurrentHashMap<>();

    private ResourceDiskLruCache() {
    }

    /**
     * Returns null if the cache cannot be opened, so callers must check. The arguments are version
     * 1 and one value per entry, which is why index 0 is used throughout.
     */
    public static ResourceDiskLruCache open(String directory, long maxSize) {
        try {
            ResourceDiskLruCache lruCache = new ResourceDiskLruCache();
            lruCache.directory = directory;
            lruCache.cache = DiskLruCache.open(new File(directory), 1, 1, maxSize);
            return lruCache;
        } catch (IOException e) {
            Logger.error(TAG, "Failed to open DiskLruCache", e);
        }
        return null;
    }

    /**
     * Returns a temporary file name for given url to prepare for cache storage.
     *
     * @param url The url of the resource to be stored
     * @return Cache file name
     */
    @Override
    public String startEdit(String url) {
        try {
            if (cache == null) {
                return null;
            }
            // DiskLruCache returns null while the key already has an editor open.
            DiskLruCache.Editor editor = cache.edit(hashKey(url));
            if (editor == null) {
                return null;
            }
            // Only one pending editor is kept per URL. A second startEdit for that URL returns
            // null.
            if (editors.putIfAbsent(url, editor) != null) {
                return null;
            }
            return editor.getFilePath(0);
        } catch (IOException e) {
            Logger.error(TAG, "Failed to get edit filename", e);
            return null;
        }
    }

    /**
     * Commits the editing of a new cache file with given url.
     *
     * @param url     The url of the resource to be stored
     * @param success Indicates if the editing is successful
     * @return If the committing operation is successful
     */
    @Override
    public boolean commitEdit(String url, boolean success) {
        DiskLruCache.Editor editor = editors.get(url);
        // Removed before committing, so the URL can be edited again even if the commit throws.
        editors.remove(url);

        // A URL with no pending editor counts as success.
        if (editor != null) {
            try {
                if (success) {
                    editor.commit();
                } else {
                    editor.abort();
                }
                if (cache != null) {
                    cache.flush();
                } else {
                    return false;
                }
            } catch (IOException e) {
                Logger.error(TAG, "Fail to commit file cache", e);
                return false;
            } catch (IllegalStateException e) {
                Logger.error(TAG, "Fail to commit file cache", e);
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the cache file for given url.
     *
     * @param url The url of cache file
     * @return The path of the cache file, return {@code null} if not cached
     */
    @Override
    public String readCache(String url) {
        String cacheFile = null;
        try {
            if (cache == null) {
                return null;
            }
            DiskLruCache.Snapshot snapshot = cache.get(hashKey(url));
            if (snapshot != null) {
                cacheFile = snapshot.getPath(0);
                // Only the path is returned, and the snapshot is closed right away.
                snapshot.close();
                cache.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cacheFile;
    }

    public String filePath(String url) {
        // The directory must end with a separator, e.g. "/cache/" + 32 hex chars + ".0". The ".0"
        // is value index 0.
        return directory + hashKey(url) + ".0";
    }

    private String hashKey(String data) {
        return HashUtils.md5HexOfString(data);
    }
}

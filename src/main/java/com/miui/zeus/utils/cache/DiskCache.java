package com.miui.zeus.utils.cache;

/**
 * A file cache keyed by URL. A resource is written to the path given by startEdit and becomes
 * readable through readCache once commitEdit succeeds.
 */
public interface DiskCache {
    /**
     * @return the path to write the resource to, or null when it can't be edited now
     */
    String startEdit(String url);

    /**
     * Publishes the written file when success is true, or drops it.
     *
     * @return false when the cache couldn't store the file
     */
    boolean commitEdit(String url, boolean success);

    /**
     * @return the path of the cached resource, or null when it is not cached
     */
    String readCache(String url);
}

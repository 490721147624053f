/*
 * Holds the state of one download-cache entry as plain public fields. empty() hands out a shared
 * placeholder, and copy() gives a separate instance that a caller may change.
 */
package com.mivorio.dev452380.app450189;

/**
 * One entry of the download cache: the cached file's name in the cache folder, whether that file
 * is complete and usable, the entry's status, and the saved play position (kept as "size").
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public String fileName = "";
    public boolean cached;
    public Status status = Status.NONE;
    public int size;

    /**
     * The entry answered for an unknown key; it is shared, so callers must not change it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    /**
     * Copies field by field, so changing the copy touches neither the stored entry nor the shared
     * empty one.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.cached = cached;
        item.status = status;
        item.size = size;
        return item;
    }
}

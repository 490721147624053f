/*
 * Declares the callback that reports each change to a cache entry, by entry key and new status.
 */
package com.mivorio.dev452380.app450189;

/**
 * Marks a party that follows the download cache; StatusListener hears each change of an entry.
 */
public interface CacheListener {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}

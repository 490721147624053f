/*
 * Every setter first goes through edit, which creates a missing entry, and then calls changed only
 * when a field really differs. File names resolve against CachePreferences.cachePath, and
 * generateFilename keeps them unique against both the disk and other entries. write and read store
 * the map as a versioned stream of entries in iteration order. merge copies another map's entries
 * without holding both locks at the same time.
 */
package com.mivorio.dev452380.app450189;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache: source URI to CacheItem, least recently used first. Past maxEntries the
 * eldest entry is dropped and its file deleted. Every real change of an entry is told to
 * statusListener, which is what marks the cache changed. Methods are synchronized because the
 * screens' sync tasks and the updater call in from worker threads.
 */
public class AudioCacheMap {

    /**
     * Called after an evicted entry's file was deleted or could not be deleted; success is the
     * result of File.delete.
     */
    public interface DeleteListener {
        void onDelete(String key, String filePath, boolean success);
    }

    /**
     * With maxEntries 0, every put is followed by removal of the eldest entry, which is the one
     * just added, so this map keeps no entries.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /**
     * This is the first int of the written stream, and read rejects any other value, so a change
     * to the record layout needs a new number here.
     */
    private static final int VERSION = 1;

    public DeleteListener deleteListener;
    public CacheListener.StatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxEntries, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, makes iteration follow access order. Each get or put moves the
        // entry to the end, so the first entry is the least recently used one that
        // removeEldestEntry receives.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put that adds a key. For example, with maxEntries 3 the fourth
                // new key makes the size 4, and the eldest entry is removed.
                if (size() <= maxEntries) {
                    return false;
                }
                String path = getFilePath(eldest.getValue());
                // An entry with no file name, or whose file is already gone, is dropped without a
                // delete and without telling deleteListener.
                if (path.length() > 0 && new File(path).exists()) {
                    boolean success = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDelete(eldest.getKey(), path, success);
                    }
                }
                // The entry is removed even when the delete failed; the listener then gets success
                // false. statusListener is never told of an eviction.
                return true;
            }
        };
    }

    public String getCachePath() {
        return CachePreferences.cachePath;
    }

    public String getCacheFilePath(String fileName) {
        return new File(getCachePath(), fileName).getPath();
    }

    private String getFilePath(CacheItem item) {
        // An item that is null or has an empty file name maps to "", which callers read as no
        // file.
        return item != null && item.fileName.length() > 0 ? getCacheFilePath(item.fileName) : "";
    }

    public synchronized String getFilePath(String key) {
        return getFilePath(items.get(key));
    }

    public synchronized String getCacheKey(String filePath) {
        // A linear scan that compares the built paths; the first match in iteration order wins.
        // Reading through entrySet does not change the access order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (getFilePath(entry.getValue()).equals(filePath)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * Creates and stores a fresh CacheItem for an unknown key, so every setter can add an entry
     * and evict the eldest one. The put on its own is not reported to statusListener.
     */
    private CacheItem edit(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Only the status is passed on, even when the change was to the size, the flag or the file
     * name.
     */
    private void changed(String key, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, item.status);
        }
    }

    public synchronized void setItemStatus(String key, CacheItem.Status status) {
        // Reuses the entry's current size, so the single comparison in setItemSizeAndStatus calls
        // changed only when the status differs.
        setItemSizeAndStatus(key, edit(key).size, status);
    }

    public synchronized void setItemFlag(String key, boolean cached) {
        CacheItem item = edit(key);
        if (item.cached != cached) {
            item.cached = cached;
            changed(key, item);
        }
    }

    public synchronized void setItemSize(String key, int size) {
        setItemSizeAndStatus(key, size, edit(key).status);
    }

    public synchronized void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        CacheItem item = edit(key);
        // One changed call covers both fields, so setting them together reports once rather than
        // twice.
        if (item.size != size || item.status != status) {
            item.size = size;
            item.status = status;
            changed(key, item);
        }
    }

    public synchronized void setFilename(String key, String fileName) {
        CacheItem item = edit(key);
        if (!item.fileName.equals(fileName)) {
            item.fileName = fileName;
            changed(key, item);
        }
    }

    // A copy, so the caller reads one consistent entry; CacheItem.empty() for an unknown key.
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    // Whether the map has an entry for the key.
    public synchronized boolean hasItem(String key) {
        // Unlike get, containsKey leaves the access order as it is, so asking does not make an
        // entry recent.
        return items.containsKey(key);
    }

    // Whether the entry holds a complete file in the cache.
    public synchronized boolean isAvailable(String key) {
        CacheItem item = items.get(key);
        // The cached flag alone is not enough: an entry that has the flag but no file name counts
        // as unavailable.
        return item != null && item.cached && item.fileName.length() > 0;
    }

    public synchronized CacheItem.Status getItemStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * The entry's own file name if it has one, else the URI's file name made unique among the
     * cache folder's files and the names other entries hold.
     */
    public synchronized String generateFilename(String key) {
        CacheItem own = items.get(key);
        if (own != null && own.fileName.length() > 0) {
            return own.fileName;
        }
        // The name is guessed from the URI. For "song.mp3" the base is "song" and the extension
        // ".mp3"; for a name whose only dot is its first character, dot is 0 and the whole name is
        // the base.
        String name = URLUtil.guessFileName(key, null, null);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        // Each try is rebuilt from base, so the numbers never pile up. For example, if "song.mp3"
        // is taken, the next names tried are "song-1.mp3" and then "song-2.mp3".
        for (int i = 1; isTaken(name); i++) {
            name = base + "-" + i + extension;
        }
        return name;
    }

    /**
     * Checks the disk first and then every entry's name. The key's own entry is among them, but it
     * has no name at this point.
     */
    private boolean isTaken(String fileName) {
        if (new File(getCacheFilePath(fileName)).exists()) {
            return true;
        }
        for (CacheItem item : items.values()) {
            if (item.fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    // Copies the other map's entries into this one; they win over entries here.
    public void merge(AudioCacheMap other) {
        // The copies are taken under other's lock and put under this map's lock, so the two
        // monitors are never held together, even when two maps merge into each other. The puts
        // keep other's iteration order, can evict this map's eldest entries, and are not reported
        // to statusListener.
        List<String> keys = new ArrayList<>();
        List<CacheItem> values = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                keys.add(entry.getKey());
                values.add(entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (int i = 0; i < keys.size(); i++) {
                items.put(keys.get(i), values.get(i));
            }
        }
    }

    synchronized void write(DataOutputStream out) throws IOException {
        // The layout is: the version int, the entry count, then for each entry its key, file name,
        // cached flag, status name and size, eldest first. writeUTF throws for a string over 65535
        // encoded bytes, and that fails the whole save.
        out.writeInt(VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.cached);
            // The status is stored by name, so renaming an enum constant makes older files read
            // back as NONE.
            out.writeUTF(item.status.name());
            out.writeInt(item.size);
        }
    }

    /**
     * Reads what write wrote, eldest entry first. A download that was running when the map was
     * saved is QUEUED again, since the process that ran it is gone.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        if (in.readInt() != VERSION) {
            throw new IOException("Unknown cache file version");
        }
        // The new map has no listeners. If the file holds more entries than defaultCacheSize, the
        // eldest are evicted while reading, and their files are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.cached = in.readBoolean();
            try {
                // An unknown status name becomes NONE instead of failing the whole file.
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                item.status = CacheItem.Status.NONE;
            }
            if (item.status == CacheItem.Status.DOWNLOADING) {
                item.status = CacheItem.Status.QUEUED;
            }
            item.size = in.readInt();
            // The entry is put straight into items, bypassing edit and changed, so no listener
            // hears about it.
            map.items.put(key, item);
        }
        return map;
    }
}

/*
 * Runs SET_DOWNLOADED requests one at a time on the IntentService worker thread. It takes the map
 * from memory, else from AudioCacheLoader.load, else a new map of the default size. It then
 * applies three setters and writes the result with AudioCacheSaver.save, each start having first
 * shown the shared foreground notification.
 */
package com.mivorio.dev452380.app450189;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download in a cache file other than the one in use. The map
 * of AUDIO_CACHE_FILENAME (registered, else read from its file) gets KEY as cached and DOWNLOADED
 * with the name of PATH, and is saved. Answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.PATH");
        String result = "ERROR";
        // PATH may be empty but not null; the file name is taken from its last path part.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null) {
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    // A missing file gives null rather than an error, so the first record for a
                    // file starts a fresh map.
                    map = AudioCacheLoader.load(this, filename);
                }
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                // Only the last part of PATH is kept, because the map resolves file names against
                // the cache folder. With a registered map, each setter also reports to that map's
                // statusListener if it has one.
                map.setFilename(key, new File(path).getName());
                map.setItemFlag(key, true);
                map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.save(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Only the request's extras are copied into the answer; the request's own action is
        // replaced by the result action.
        AudioCacheSaver.broadcast(this, "com.mivorio.dev452380.app450189.AudioCacheUpdater.broadcast." + result, intent);
    }
}

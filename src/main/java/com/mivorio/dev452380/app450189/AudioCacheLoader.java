/*
 * Loads a saved cache map on the IntentService worker thread. onHandleIntent takes the file name,
 * load opens the private file and decodes it with AudioCacheMap.read, and a decoded map is handed
 * to AudioCacheService.registerCache. The outcome then goes out through AudioCacheSaver.broadcast.
 * The static load is also called on its own by AudioCacheUpdater.
 */
package com.mivorio.dev452380.app450189;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files folder, registers the map under
 * that name, then answers with LOADED; else FILE_NOT_FOUND or ERROR. Each answer carries FILENAME
 * and MERGE_AND_DELETE as they came. The file is left in place.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The value is passed back unchanged in the answer, so the sender decides what a LOADED result
     * leads to; it is false when the request did not carry it.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev452380.app450189.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    // null when there is no such file.
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // getFileStreamPath resolves the name inside the app's private files folder, the same
        // place AudioCacheSaver.save writes.
        File file = context.getFileStreamPath(filename);
        if (!file.isFile()) {
            return null;
        }
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // A read failure leaves through the finally block, so the stream is closed either way
            // and the caller still gets the IOException.
            return AudioCacheMap.read(in);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        // The result stays ERROR for a null or empty name and for an IOException. An answer is
        // broadcast in every case, with the action ending in LOADED, FILE_NOT_FOUND or ERROR.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheMap map = load(this, filename);
                if (map == null) {
                    result = "FILE_NOT_FOUND";
                } else {
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        AudioCacheSaver.broadcast(this, "com.mivorio.dev452380.app450189.AudioCacheLoader.broadcast." + result,
                new Intent().putExtra(AudioCacheSaver.EXTRA_FILENAME, filename)
                        .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}

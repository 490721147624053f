/*
 * Saves a registered cache map on the IntentService worker thread. onStartCommand puts the service
 * in the foreground before the intent joins the queue. onHandleIntent then looks up the map with
 * AudioCacheService.getCache, writes it with save and broadcasts the result. The static save,
 * broadcast and showForeground are shared with AudioCacheLoader and AudioCacheUpdater, so all
 * their answers take the same local-broadcast form.
 */
package com.mivorio.dev452380.app450189;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's private files folder
 * and answers with a SAVED or ERROR local broadcast carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * This one key names the cache file in both the requests and the answers of the loader and the
     * saver.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev452380.app450189.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so each start shows the foreground notification; its
     * id differs from the download notification's, which stopping this service would remove.
     */
    static void showForeground(Service service) {
        // Below Android O nothing is shown, and the service runs without a notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download).setOnlyAlertOnce(true).build());
        }
    }

    // Written to a temporary file first, so a failed save leaves the previous file whole.
    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        File file = context.getFileStreamPath(filename);
        // The temporary file sits in the same folder, with ".tmp" added to the name, so the rename
        // never leaves that folder.
        File temp = new File(file.getPath() + ".tmp");
        boolean saved = false;
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            try {
                map.write(out);
            } finally {
                out.close();
            }
            // Only a successful rename sets saved. A false result is turned into an IOException,
            // so the caller sees the failure.
            saved = temp.renameTo(file);
            if (!saved) {
                throw new IOException("Unable to write " + file);
            }
        } finally {
            // After any failure, in the write or in the rename, the temporary file is removed.
            // After a success it no longer exists under that name.
            if (!saved) {
                temp.delete();
            }
        }
    }

    static void broadcast(Context context, String action, Intent extras) {
        Intent intent = new Intent(action);
        // An intent matches only filters that list all of its categories, so receivers must add
        // CATEGORY_DEFAULT to their filters.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on every start, before the intent is queued for onHandleIntent, so the
        // foreground call happens promptly for each start.
        showForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // When getCache yields null, the result is ERROR and the file is not touched.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(this, "com.mivorio.dev452380.app450189.AudioCacheSaver.broadcast." + result,
                new Intent().putExtra(EXTRA_FILENAME, filename));
    }
}

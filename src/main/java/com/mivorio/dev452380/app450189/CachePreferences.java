/*
 * Gives static access to the two cache switches and to the cache folder path. init must run first:
 * until then both switches read as on and the path stays empty.
 */
package com.mivorio.dev452380.app450189;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * Download cache settings, read from the app's default preferences (both on unless set off), and
 * the folder that holds the downloaded files. AudioCacheService sets them up in onCreate.
 */
public class CachePreferences {

    private static SharedPreferences preferences;
    static String cachePath = "";

    static void init(Context context) {
        // The application context is kept, so the static field holds on to no activity.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Only the path of audio_cache under the app's private files folder is built here; no
        // folder is created.
        cachePath = new File(context.getFilesDir(), "audio_cache").getPath();
    }

    // Whether downloads are kept in the cache at all.
    public static boolean isCacheEnabled() {
        return preferences == null || preferences.getBoolean("cache_enabled", true);
    }

    // Whether downloads still queued when the app last ran are started again.
    public static boolean isAutoDownloadEnabled() {
        return preferences == null || preferences.getBoolean("auto_download", true);
    }
}

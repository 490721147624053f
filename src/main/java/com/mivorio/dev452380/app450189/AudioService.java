package com.mivorio.dev452380.app450189;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Minimal placeholder so the playlist code compiles; the playback work replaces this file with
 * the full service.
 */
public class AudioService extends Service {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    public static void onPlaylistLoaded(Playlist p) {
    }

    public static void onPlaylistExpanded(Playlist p) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

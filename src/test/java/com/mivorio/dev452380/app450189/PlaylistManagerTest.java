package com.mivorio.dev452380.app450189;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.mivorio.dev452380.app450189.PlaylistManager.extra.";
    private static final String M87 = "com.mivorio.dev452380.app450189.Audio58187.PlaylistManager.";
    private static final String FILE = "Audio58187_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String n : new String[] {"83", "84", "86", "87", "88", "90", "91", "92"}) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction("com.mivorio.dev452380.app450189.Audio581" + n + ".PlaylistManager.broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Runs one intent through the manager it addresses; returns the last broadcast. */
    private Intent run(Intent intent) throws Exception {
        received.clear();
        Class<? extends android.app.IntentService> c = Class.forName(intent.getComponent().getClassName())
                .asSubclass(android.app.IntentService.class);
        Robolectric.buildIntentService(c, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return received.get(received.size() - 1);
    }

    private Intent intent87(String action, String file) {
        return new Intent(M87 + "action." + action, null, app, Audio58187_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", file);
    }

    @Test
    public void saveThenLoadFreshStaleAndMissing() throws Exception {
        Playlist saved = new Playlist.Builder("com.mivorio.dev452380.app450189.Audio58187", "Audio58187/playlist_3")
                .addTracks(new String[] {"audio58187/tone1.wav", "http://127.0.0.1:18089/media/tone2.wav"},
                        new String[] {"One", "Two"}, new String[] {"first", "second"}, new String[] {"asset", "file"})
                .build();
        Audio58187_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(M87 + "broadcast.PLAYLIST_SAVED", run(intent87("SAVE", FILE)).getAction());
        assertEquals(PlaylistStatus.SAVED, Audio58187_PlaylistManager.readStatus(app));

        // Every manager loads the file by its own load intent (max age 0).
        Intent[] loads = {Audio58183_PlaylistManager.createLoadIntent(app, FILE),
            Audio58184_PlaylistManager.createLoadIntent(app, FILE), Audio58186_PlaylistManager.createLoadIntent(app, FILE),
            Audio58188_PlaylistManager.createLoadIntent(app, FILE), Audio58190_PlaylistManager.createLoadIntent(app, FILE),
            Audio58191_PlaylistManager.createLoadIntent(app, FILE), Audio58192_PlaylistManager.createLoadIntent(app, FILE)};
        for (Intent load : loads) {
            Intent result = run(load);
            assertTrue(result.getAction(), result.getAction().endsWith(".broadcast.PLAYLIST_LOADED"));
            assertEquals(saved.id, result.getStringExtra(EXTRA + "PLAYLIST_ID"));
        }

        Audio58187_PlaylistManager.setCurrentPlaylist(null);
        Intent fresh = run(intent87("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(M87 + "broadcast.PLAYLIST_LOADED", fresh.getAction());
        assertEquals(PlaylistStatus.FRESH, Audio58187_PlaylistManager.readStatus(app));
        Playlist loaded = Audio58187_PlaylistManager.getCurrentPlaylist();
        assertNotSame(saved, loaded);
        assertTrue(loaded.isSamePlaylist(saved));
        assertEquals(2, loaded.size());
        assertEquals("audio58187", loaded.folder);
        assertEquals("tone1.wav", loaded.getItem(0).uri);
        assertTrue(loaded.getItem(0).isAsset());
        assertEquals("second", loaded.getItem(1).description);
        assertTrue(loaded.getItem(1).isDownloadable() && loaded.getItem(1).isLink());

        // The stamp is the build time: a list built 25 hours ago is stale for a one-day max age.
        saved.timestamp -= 25 * 3600000L;
        Audio58187_PlaylistManager.setCurrentPlaylist(saved);
        run(intent87("SAVE", FILE));
        Intent stale = run(intent87("LOAD", FILE));
        assertEquals(M87 + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertEquals(M87 + "broadcast.PLAYLIST_LOADED", run(Audio58187_PlaylistManager.createLoadIntent(app, FILE)).getAction());

        Intent missing = run(intent87("LOAD", "none.json"));
        assertEquals(M87 + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio58187_PlaylistManager.readStatus(app));
        assertFalse(Audio58187_PlaylistManager.isLoading(app));
    }
}

/*
 * Drives the playlist manager IntentServices under Robolectric and checks what they broadcast and
 * what state they leave behind. The @Before method registers one LocalBroadcastManager receiver
 * for every broadcast action of the eight managers, and it appends each delivery to the shared
 * received list. run builds the service named by an intent's component, handles the intent on the
 * test thread, idles the main looper so queued broadcasts arrive, and returns the last one. The
 * managers' static current playlist and status carry over from call to call within a test, so the
 * order of set, save and load steps matters.
 */
package com.mivorio.dev452380.app450189;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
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

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * EXTRA prefixes every extra key used by all managers; M87 prefixes manager 87's action and
     * broadcast names, so M87 + "broadcast.PLAYLIST_SAVED" is a full action.
     */
    private static final String EXTRA = "com.mivorio.dev452380.app450189.PlaylistManager.extra.";
    private static final String M87 = "com.mivorio.dev452380.app450189.Audio58187.PlaylistManager.";
    /**
     * One file name for every save and load, so what manager 87 writes is what the other managers
     * read.
     */
    private static final String FILE = "Audio58187_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written by the receiver as the main looper delivers and cleared by run before each intent,
     * so after run it holds only that intent's broadcasts.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if every category it carries is in the filter, so this
        // admits broadcasts that add CATEGORY_DEFAULT; broadcasts with no category match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Eight managers times five suffixes give 40 actions; for example "87" with "ERROR" gives
        // "com.mivorio.dev452380.app450189.Audio58187.PlaylistManager.broadcast.ERROR".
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
        // The class comes from the intent's component, so one helper can run any manager;
        // asSubclass throws ClassCastException when that class is not an IntentService.
        Class<? extends android.app.IntentService> c = Class.forName(intent.getComponent().getClassName())
                .asSubclass(android.app.IntentService.class);
        // handleIntent runs onHandleIntent on this thread, so the work is finished when the call
        // returns.
        Robolectric.buildIntentService(c, intent).create().handleIntent();
        // Broadcasts posted through LocalBroadcastManager reach receivers from the main looper, so
        // without this idle received could still be empty here.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws IndexOutOfBoundsException when the handling sent nothing; tests that need earlier
        // broadcasts read received directly.
        return received.get(received.size() - 1);
    }

    /**
     * Explicit intent to manager 87, so intent87("SAVE", FILE) carries action M87 + "action.SAVE"
     * and the file name extra.
     */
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
        // SAVE writes the manager's static current playlist, so that playlist has to be set before
        // the intent runs.
        Audio58187_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(M87 + "broadcast.PLAYLIST_SAVED", run(intent87("SAVE", FILE)).getAction());
        assertEquals(PlaylistStatus.SAVED, Audio58187_PlaylistManager.readStatus(app));

        // Every manager loads the file by its own load intent (max age 0).
        Intent[] loads = {Audio58183_PlaylistManager.createLoadIntent(app, FILE),
            Audio58184_PlaylistManager.createLoadIntent(app, FILE), Audio58186_PlaylistManager.createLoadIntent(app, FILE),
            Audio58188_PlaylistManager.createLoadIntent(app, FILE), Audio58190_PlaylistManager.createLoadIntent(app, FILE),
            Audio58191_PlaylistManager.createLoadIntent(app, FILE), Audio58192_PlaylistManager.createLoadIntent(app, FILE)};
        // Matching only the suffix accepts each manager's own prefix, and comparing the id shows
        // that all of them read the format manager 87 wrote.
        for (Intent load : loads) {
            Intent result = run(load);
            assertTrue(result.getAction(), result.getAction().endsWith(".broadcast.PLAYLIST_LOADED"));
            assertEquals(saved.id, result.getStringExtra(EXTRA + "PLAYLIST_ID"));
        }

        // With the current playlist cleared, whatever getCurrentPlaylist returns next can only
        // come from this load.
        Audio58187_PlaylistManager.setCurrentPlaylist(null);
        // 86400000 ms is 24 × 3600000, one day, so a file saved moments ago is within the limit
        // and the status becomes FRESH.
        Intent fresh = run(intent87("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(M87 + "broadcast.PLAYLIST_LOADED", fresh.getAction());
        assertEquals(PlaylistStatus.FRESH, Audio58187_PlaylistManager.readStatus(app));
        Playlist loaded = Audio58187_PlaylistManager.getCurrentPlaylist();
        assertNotSame(saved, loaded);
        assertTrue(loaded.isSamePlaylist(saved));
        assertEquals(2, loaded.size());
        // The saved path "audio58187/tone1.wav" is expected to come back split into folder
        // "audio58187" and uri "tone1.wav".
        assertEquals("audio58187", loaded.folder);
        assertEquals("tone1.wav", loaded.getItem(0).uri);
        assertTrue(loaded.getItem(0).isAsset());
        assertEquals("second", loaded.getItem(1).description);
        // The second track, typed "file" with an http URL, is expected to count both as
        // downloadable and as a link.
        assertTrue(loaded.getItem(1).isDownloadable() && loaded.getItem(1).isLink());

        // The stamp is the build time: a list built 25 hours ago is stale for a one-day max age.
        saved.timestamp -= 25 * 3600000L;
        // The older stamp reaches the file only through another SAVE of the same object.
        Audio58187_PlaylistManager.setCurrentPlaylist(saved);
        run(intent87("SAVE", FILE));
        // With no MAX_AGE_MILLISECS extra, the file stamped 25 hours back is expected to be
        // refused as STALE, and the reason goes in the STATUS extra of PLAYLIST_NOT_LOADED.
        Intent stale = run(intent87("LOAD", FILE));
        assertEquals(M87 + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // The same stale file loads through createLoadIntent, whose max age is 0, so 0 is expected
        // to mean no age limit.
        assertEquals(M87 + "broadcast.PLAYLIST_LOADED", run(Audio58187_PlaylistManager.createLoadIntent(app, FILE)).getAction());

        // A name that was never saved is reported as NOT_FOUND both in the broadcast and through
        // readStatus.
        Intent missing = run(intent87("LOAD", "none.json"));
        assertEquals(M87 + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio58187_PlaylistManager.readStatus(app));
        assertFalse(Audio58187_PlaylistManager.isLoading(app));
    }

    @Test
    public void nextFollowsRepeatAndShuffleOrder() {
        // Null titles, descriptions and types are accepted, so this builds three bare tracks.
        Playlist p = new Playlist.Builder("id", "name").addTracks(new String[] {"a", "b", "c"}, null, null, null).build();
        p.setCurrentIndex(2);
        p.next(Playlist.AddMode.AUTOMATIC);
        // From the last of three tracks, an AUTOMATIC step under the default repeat mode is
        // expected to run off the end to -1.
        assertEquals(-1, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.next(Playlist.AddMode.MANUAL);
        // A MANUAL step from index 2 wraps to 0, and previous from 0 wraps back to 2.
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.next(Playlist.AddMode.AUTOMATIC);
        // ONE_TRACK holds the index at 2 on an AUTOMATIC step.
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 3; i++) {
            p.next(Playlist.AddMode.AUTOMATIC);
            seen[p.getCurrentIndex()] = true;
        }
        // Three AUTOMATIC steps starting at index 2 visit every index and end at 2, so the
        // shuffled order has to be one cycle through all three tracks.
        assertTrue(seen[0] && seen[1] && seen[2] && p.getCurrentIndex() == 2);
    }

    /** Screen 87's arrays (its data, with the feed entry); looked up by name as they come with that screen. */
    private int array(String part) {
        // getIdentifier returns 0 when no array has that name, and that 0 would then be sent as
        // the resource id.
        return app.getResources().getIdentifier("Audio58187_track_" + part, "array", app.getPackageName());
    }

    /** The screen's EXPAND: an empty template, the screen's arrays, save after expanding. */
    private Intent expand87(Playlist template) {
        Audio58187_PlaylistManager.setCurrentPlaylist(template);
        // SAVE_AFTER_EXPANDING makes one handling send PLAYLIST_EXPANDED and then PLAYLIST_SAVED,
        // which the expand test reads in that order.
        return intent87("EXPAND", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", array("files")).putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
    }

    private static int feedTracks(Playlist p) {
        int n = 0;
        for (int i = 0; i < p.size(); i++) {
            assertFalse(p.getItem(i).type == AudioItem.TrackType.EXPANDABLE);
            if ("Stand-in Host".equals(p.getItem(i).artist) && p.getItem(i).isDownloadable()) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void expandFromLocalFeedThenSave() throws Exception {
        // The check works on resource ids alone, before any playlist exists.
        assertTrue(Playlist.isExpandable(app, array("types"), array("files")));
        Playlist template = new Playlist.Builder("com.mivorio.dev452380.app450189.Audio58187", "Audio58187/playlist_3").build();
        // Serves stubs/media on port 18089, the host named in the feed URLs asserted below, and
        // stop sits in finally so the port is freed even when run throws.
        StandInServer server = StandInServer.start(18089, new File("stubs/media"));
        try {
            run(expand87(template));
        } finally {
            server.stop();
        }
        // Read from the start of received, because run returns only the last broadcast.
        assertEquals(M87 + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(M87 + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        Playlist expanded = Audio58187_PlaylistManager.getCurrentPlaylist();
        // The template's identity is kept while the feed adds tracks and channel data.
        assertTrue(expanded.isSamePlaylist(template));
        assertEquals(3, feedTracks(expanded));
        assertEquals("Stand-in Host", expanded.creator);
        assertEquals("http://127.0.0.1:18089/media/cover.png", expanded.image);
        assertEquals("http://127.0.0.1:18089/feed.xml", expanded.location);

        // Reloading the saved file checks that the expanded tracks and the annotation survive a
        // write and a read.
        run(Audio58187_PlaylistManager.createLoadIntent(app, FILE));
        Playlist loaded = Audio58187_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.size(), loaded.size());
        assertEquals(3, feedTracks(loaded));
        assertEquals(expanded.annotation, loaded.annotation);
    }

    @Test
    public void expandHandledAfterCancelReportsTheCancelOnce() {
        String m90 = "com.mivorio.dev452380.app450189.Audio58190.PlaylistManager.";
        // Manager 90 takes its playlist through setPlaylist, not setCurrentPlaylist.
        Audio58190_PlaylistManager.setPlaylist(new Playlist.Builder("com.mivorio.dev452380.app450189.Audio58190", "Audio58190/playlist").build());
        Audio58190_PlaylistManager manager = Robolectric.buildIntentService(Audio58190_PlaylistManager.class).create().get();
        // CANCEL goes through onStartCommand with start id 1, so it is recorded before the EXPAND
        // below is handled directly.
        manager.onStartCommand(new Intent(m90 + "action.CANCEL", null, app, Audio58190_PlaylistManager.class), 0, 1);
        // Drops anything sent by create or by the cancel, so the count below covers only the
        // EXPAND.
        received.clear();
        manager.onHandleIntent(new Intent(m90 + "action.EXPAND", null, app, Audio58190_PlaylistManager.class));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast: the cancel is reported once, with no EXPANDED or SAVED after it.
        assertEquals(1, received.size());
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio58190_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelStopsExpandingFeed() throws Exception {
        final Playlist template = new Playlist.Builder("com.mivorio.dev452380.app450189.Audio58187", "Audio58187/playlist_3").build();
        final Audio58187_PlaylistManager manager = Robolectric.buildIntentService(Audio58187_PlaylistManager.class).create().get();
        final Intent expand = expand87(template);
        received.clear();
        // A raw socket on port 18089 takes the feed request, so the test decides when the feed
        // answer arrives.
        try (ServerSocket feedHost = new ServerSocket(18089, 1, InetAddress.getByName("127.0.0.1"))) {
            // accept gives up after 20 s with SocketTimeoutException, which fails the test instead
            // of hanging it if the manager never connects.
            feedHost.setSoTimeout(20000);
            // onHandleIntent blocks while it reads the feed, so it runs on its own thread and this
            // thread can cancel it meanwhile.
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    manager.onHandleIntent(expand);
                }
            });
            worker.start();
            // accept returns once the manager has connected for the feed, which is the point where
            // the EXPANDING state is checked.
            try (Socket feed = feedHost.accept()) {
                // The feed is being fetched: the static helpers see EXPANDING.
                assertEquals(PlaylistStatus.EXPANDING, Audio58187_PlaylistManager.readStatus(app));
                assertTrue(Audio58187_PlaylistManager.isExpanding(app) && Audio58187_PlaylistManager.isSaving(app));
                // Start id 2 delivers the cancel while the worker is still waiting for the feed
                // bytes.
                manager.onStartCommand(new Intent(M87 + "action.CANCEL", null, app, Audio58187_PlaylistManager.class), 0, 2);
                OutputStream out = feed.getOutputStream();
                // The answer is written only after the cancel: an HTTP/1.0 reply with one
                // enclosure, whose body ends when the socket closes.
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/rss+xml\r\n\r\n<rss><channel><item>"
                        + "<enclosure url=\"http://127.0.0.1:18089/media/tone1.wav\"/></item></channel></rss>").getBytes("UTF-8"));
            }
            // join does not fail when it times out, so a worker that hangs shows up only in the
            // assertions below.
            worker.join(20000);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent error = received.get(received.size() - 1);
        assertEquals(M87 + "broadcast.ERROR", error.getAction());
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio58187_PlaylistManager.readStatus(app));
        // The very same template object is still current, so the cancelled expansion installed no
        // new playlist.
        assertSame(template, Audio58187_PlaylistManager.getCurrentPlaylist());
    }
}

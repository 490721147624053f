/*
 * Drives AudioService through intents sent to onStartCommand, as the app's screens do, using
 * Robolectric's fake MediaPlayer with scripted durations and errors. A LocalBroadcastManager
 * receiver turns each broadcast into a short event name, so tests can assert on the exact order of
 * state changes. setUp wires in a real AudioCacheService for the bind and takes the service
 * instance from its own binder. Each test builds a playlist, sends play, pause, next, previous or
 * stop, then idles or advances the main looper so prepare, completion and broadcasts happen before
 * it checks the service and playlist state.
 */
package com.mivorio.dev452380.app450189;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.mivorio.dev452380.app450189.";
    private static final String URL = "http://127.0.0.1:18089/media/tone";
    private static final String BAD = "http://127.0.0.1:18089/media/broken.wav";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        // Every source prepares at once and plays 2 s; the broken one fails as it starts.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            // Duration 2000 ms and no preparation delay, so every source prepares as soon as it is
            // asked and completes after 2 s of looper time.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
            if (ds.equals(DataSource.toDataSource(BAD))) {
                // The error fires 1 ms into playback of the broken source, so a short idleFor
                // after play is enough to reach it.
                info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
            }
            return info;
        });
        // Registered as the screens do, recording what they read.
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // An intent matches a filter only if the filter contains all of the intent's categories,
        // so adding the default category keeps broadcasts that carry it from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Strips the shared prefix, leaving names such as "TRACK_CHANGED". A state change
                // is replaced by the enum name read from its extra, and valueOf throws on an
                // unknown name, which fails the test.
                String a = i.getAction().substring((P + "broadcast.").length());
                if (a.equals("STATE_CHANGED")) {
                    a = AudioService.PlayerState.valueOf(i.getStringExtra(P + "extra.STATE")).name();
                } else if (a.equals("ERROR")) {
                    a += ":" + i.getStringExtra(P + "extra.ERROR_MESSAGE");
                }
                events.add(a);
            }
        }, filter);
        // The cache service AudioService binds to.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // bindService for AudioCacheService now returns the binder of the cache created above, so
        // cache files the test registers through it are what AudioService sees.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioCacheService.class), cache.onBind(new Intent()));
        service = Robolectric.buildService(AudioService.class).create().get();
        Intent start = new Intent(P + "audio.action.START", null, context, AudioService.class);
        // The test keeps the instance reached through the ServiceBinder's serviceRef, the same
        // route the screens use.
        service = (AudioService) ((ServiceBinder) service.onBind(start)).serviceRef.get();
    }

    /**
     * Builds a playlist whose URIs also serve as titles and descriptions, all of type "file",
     * owned by HomeActivity's class name. It installs it on the service and clears resumePosition
     * and auto-play, so playback starts only from the commands each test sends.
     */
    private Playlist playlist(String... uris) {
        String[] types = new String[uris.length];
        Arrays.fill(types, "file");
        Playlist p = new Playlist.Builder(HomeActivity.class.getName(), "Audio58186/playlist_2")
                .addTracks(uris, uris, uris, types).build();
        service.setPlaylist(p);
        service.resumePosition = 0;
        service.setAutoPlay(false);
        return p;
    }

    /**
     * Integer.MIN_VALUE means "no track": the intent then carries no index or player-type extras,
     * as pause, stop, next and previous are sent.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (index != Integer.MIN_VALUE) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
            intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        }
        service.onStartCommand(intent, 0, 1);
        // Local broadcasts and posted player callbacks run on the main looper, so idling here lets
        // their effects land before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playPauseResumeStopAsTheScreensDriveIt() throws Exception {
        Playlist p = playlist(URL + "1.wav", URL + "2.wav");
        send(service.getPlayAction(), 1);
        // Both the contents and the order of these events matter. The track change is announced
        // first, then the preparing state, then the new text, and "Playing" comes last, once the
        // fake player has prepared.
        assertEquals(Arrays.asList("TRACK_CHANGED", "Preparing", "NOW_PLAYING_TEXT_CHANGED", "Playing"), events);
        // An http URI with no cache entry must play as a stream.
        assertTrue(service.isPlaying() && service.hasTrack() && service.isStreaming());
        assertEquals(2000, service.getDuration());
        // Now-playing text is the track title, which here is the URI itself.
        assertEquals(URL + "2.wav", service.getNowPlayingText());
        assertSame(p.getItem(1), service.getCurrentItem());
        assertEquals(AudioService.PlayerState.Playing, p.playerState);
        // The notification opens the owning screen, marked as coming from it.
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The notification's content intent opens the playlist's owner, whose id here is
        // HomeActivity's class name, and marks it with fromNotification.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // Advancing 500 ms of looper time moves the fake player's clock, so the paused position is
        // at least 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        send(service.getPauseAction(), Integer.MIN_VALUE);
        assertTrue(service.isPaused());
        int position = service.getPosition();
        assertTrue(position >= 500);
        events.clear();
        // Play on the paused track resumes it where it was.
        send(service.getPlayAction(), p.getCurrentIndex());
        assertEquals(Arrays.asList("Playing"), events);
        assertEquals(position, service.getPosition());

        // Stop drops the track and leaves the foreground but keeps the playlist, recording Stopped
        // as its player state.
        send(service.getStopAction(), Integer.MIN_VALUE);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertSame(p, service.getPlaylist());
        assertEquals(AudioService.PlayerState.Stopped, p.playerState);
    }

    @Test
    public void cachedAndAssetTracksPlayFromLocalFiles() throws Exception {
        // The mapping stores a file name for the second URI and sets its item flag; the file
        // created below gives that mapping an actual file on disk.
        AudioCacheMap map = new AudioCacheMap(16, null);
        map.setFilename(URL + "2.wav", "tone2.wav");
        map.setItemFlag(URL + "2.wav", true);
        AudioCacheService.registerCache("playback_test.dat", map);
        cache.selectFile("playback_test.dat");
        File file = new File(map.getFilePath(URL + "2.wav"));
        file.getParentFile().mkdirs();
        // An empty file is enough; the assertion only checks that the cached copy is chosen over
        // streaming.
        new FileOutputStream(file).close();
        playlist(URL + "1.wav", URL + "2.wav");
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        AudioCacheService.registerCache("playback_test.dat", null);

        // An asset plays from folder/uri in the app's assets.
        service.setPlaylist(new Playlist.Builder("assets", "assets")
                .addTracks(new String[] {"audio58186/tone1.wav"}, null, null, new String[] {"asset"}).build());
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    @Test
    public void nextAndPreviousFollowTheShuffleOrder() {
        Playlist p = playlist(URL + "1.wav", URL + "2.wav", URL + "3.wav", URL + "4.wav", URL + "5.wav");
        p.setCurrentIndex(0);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        int second;
        // Reshuffles until the track after index 0 in shuffle order is not track 1. Otherwise the
        // next step could not tell shuffle order from plain order. The index is reset to 0 after
        // each probe.
        do {
            p.shuffle();
            p.next(Playlist.AddMode.MANUAL);
            second = p.getCurrentIndex();
            p.setCurrentIndex(0);
        } while (second == 1);
        send(service.getPlayAction(), 0);
        // Next must follow the playlist's current shuffle order, reaching the same track the probe
        // found. The track keeps playing.
        send(service.getNextAction(), Integer.MIN_VALUE);
        assertSame(p.getItem(second), service.getCurrentItem());
        assertTrue(service.isPlaying());
        // Previous walks the shuffle order back to track 0.
        send(service.getPreviousAction(), Integer.MIN_VALUE);
        assertSame(p.getItem(0), service.getCurrentItem());
    }

    @Test
    public void completionAdvancesByRepeatMode() {
        Playlist p = playlist(URL + "1.wav", URL + "2.wav");
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        // 2000 ms equals the scripted duration, so each idle ends exactly one track. ONE_TRACK
        // replays track 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertSame(p.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // A mode change takes effect at the next completion. OFF moves from track 0 to track 1.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertSame(p.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // ALL_TRACKS wraps from the last track back to track 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertSame(p.getItem(0), service.getCurrentItem());

        // Next puts track 1, the last one, in play. With OFF, its completion stops playback and
        // clears the current item, while the playlist stays set.
        send(service.getNextAction(), Integer.MIN_VALUE);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        assertSame(p, service.getPlaylist());
    }

    @Test
    public void unplayableSourceStopsBeforeTheError() {
        playlist(URL + "1.wav", BAD);
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // Only the last two events are checked. The service must broadcast Stopped before the
        // error, and the error text is playback_error formatted with the failing URI.
        List<String> tail = events.subList(events.size() - 2, events.size());
        assertEquals(Arrays.asList("Stopped", "ERROR:" + context.getString(R.string.playback_error, BAD)), tail);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
    }

    @Test
    public void playAfterDownloadWaitsForItsPlaylist() throws Exception {
        Intent load = Audio58186_PlaylistManager.createLoadIntent(context, "Audio58186_playlist.json");
        Intent intent = new Intent(service.getPlayAction(), null, context, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", 1);
        intent.putExtra(P + "extra.PLAYLIST_ID", HomeActivity.class.getName());
        intent.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio58186_PlaylistManager.getActionPrefix());
        intent.putExtra(P + "extra.TITLE", "Tone two");
        intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 7, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(intent, 0, 1);
        // No looper idle has run, so the title extra is already shown by onStartCommand itself,
        // before any track exists.
        assertEquals("Tone two", service.getNowPlayingText());
        boolean loadSent = false;
        // The load request counts as sent if any started service intent has the load intent's
        // action.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            loadSent |= load.getAction().equals(sent.getAction());
        }
        assertTrue(loadSent);

        String[] uris = { URL + "1.wav", URL + "2.wav" };
        Playlist loaded = new Playlist.Builder(HomeActivity.class.getName(), "Audio58186/playlist_2")
                .addTracks(uris, uris, uris, new String[] { "file", "file" }).build();
        // Handing over a playlist with the requested id makes the service adopt it and play the
        // pending index 1 once the looper runs.
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loaded, service.getPlaylist());
        assertSame(loaded.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }
}

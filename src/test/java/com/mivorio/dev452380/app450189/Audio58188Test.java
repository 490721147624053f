/*
 * Drives the Audio58188 activity under Robolectric against the AudioService and AudioCacheService
 * that AppHost provides, plus a local HTTP server on port 18089 that is started once for the whole
 * class. Each test builds a new host and activity in setUp. It then acts through views, options
 * items or context-menu entries, and after each action pumps the host until a condition holds, so
 * that service work and main-looper callbacks land before anything is asserted. Assertions check
 * the screen labels, the service state, shared preferences and started intents together, because
 * one action touches all of them. Tests that stop the server restart it in a finally block, so
 * later tests and stopServer still find a server running.
 */
package com.mivorio.dev452380.app450189;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import stubs.StandInServer;

/** Audio58188 as the app joins it: real AudioService and cache bound, the stand-in server on 18089. */
@RunWith(RobolectricTestRunner.class)
public class Audio58188Test {

    /**
     * Package prefix for the preference file name and the intent extra keys, so "AudioActivity"
     * becomes the full "com.mivorio.dev452380.app450189.AudioActivity".
     */
    private static final String P = "com.mivorio.dev452380.app450189.";
    /**
     * URI of the remote file row; share text, cache lookups, metadata registration and the
     * ringtone intent all key on this exact string.
     */
    private static final String FILE = "http://127.0.0.1:18089/media/tone1.wav";
    /**
     * Static, so it is shared by every test; a test that stops it must replace it here through
     * AppHost.serve.
     */
    private static StandInServer server;
    private AppHost host;
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio58188> controller;
    private Audio58188 screen;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppHost.serve();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // A new AppHost is built for each test, and the application and both services are all
        // taken from that same host.
        host = new AppHost();
        app = host.app;
        cache = host.service(AudioCacheService.class);
        audio = host.service(AudioService.class);
        // setup() takes the activity through create, start, post-create and resume before the test
        // reads any views.
        controller = Robolectric.buildActivity(Audio58188.class).setup();
        screen = controller.get();
        // Pumping with a condition that is already true gives work queued during startup a chance
        // to run before the first assertion.
        pump(() -> true);
    }

    private void pump(BooleanSupplier done) {
        host.pump(done);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Pumps after the click so that the service's reaction reaches the screen's labels before the
     * caller asserts on them.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        pump(() -> true);
    }

    /**
     * The RoboMenuItem carries only the id, so this reaches onOptionsItemSelected without building
     * a real menu.
     */
    private void option(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        pump(() -> true);
    }

    /** The context-menu entry the screen offers for a row, or null. */
    private MenuItem entry(int row, int title) {
        // Builds the menu through the screen's own onCreateItemContextMenu for the row, then
        // matches entries by resolved title text rather than by id. It returns null when no entry
        // has that title, which is how tests show that an entry is absent.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            if (screen.getString(title).contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(int row, int title) {
        // The screen must report the chosen entry as handled.
        assertTrue(screen.onContextItemSelected(entry(row, title)));
    }

    /**
     * Opens the track info dialog for a row, reads it, and closes it again. The result has the
     * form "title|stats|album", where a hidden field gives an empty slot. For example, "Tone
     * three||" means the stats and album views were both hidden.
     */
    private String trackInfo(int row) {
        choose(row, R.string.audio_context_menu_track_info);
        // Waits on the screen's own flag rather than on the dialog, because the lookup that fills
        // the dialog may finish later than the menu choice.
        pump(() -> screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String info = ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|";
        TextView stats = dialog.findViewById(R.id.shoutcast_text);
        TextView album = dialog.findViewById(R.id.album_text);
        // button1 is the positive button. Pressing it and waiting for showingTrackInfo to go false
        // leaves the screen ready for the next lookup.
        dialog.findViewById(android.R.id.button1).performClick();
        pump(() -> !screen.showingTrackInfo);
        // Without this removal, the next call would show the old dialog still holding the previous
        // row's text.
        screen.removeDialog(Audio58188.DIALOG_TRACK_INFO); // Robolectric prepares a managed dialog only once
        return info + (stats.getVisibility() == View.VISIBLE ? stats.getText() : "") + "|"
                + (album.getVisibility() == View.VISIBLE ? album.getText() : "");
    }

    @Test
    public void listShownAndTransportReachesTheService() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The list holds three rows, and "Tone three" comes first: row 0 is Tone three, row 1 is
        // Tone one, and row 2 is the stream.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Tone three", ((TextView) list.getChildAt(0).findViewById(R.id.title_text)).getText().toString());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));

        list.getChildAt(1).performClick();
        // Waits until the service is actually playing, because the click only asks for playback.
        pump(() -> audio.isPlaying());
        assertEquals("Tone one", audio.getCurrentItem().title);
        assertEquals("Tone one", text(R.id.track_title));
        // The total time is shown as minutes:seconds, taken from the remote file.
        assertEquals("1:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        // Next moves from row 1 to row 2 and prev goes back, so the playback order follows the
        // list rows.
        click(R.id.next);
        assertEquals("Stand-in radio", audio.getCurrentItem().title);
        assertEquals("Stand-in radio", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone one", audio.getCurrentItem().title);

        // Stopping through the options menu clears the title and resets the current time to
        // "0:00".
        option(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatSavedAndShown() {
        click(R.id.indicator_shuffle);
        // After the shuffle click, a click on the repeat indicator lands on ONE_TRACK and shows
        // the repeating-current-song toast.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        // Recreating the activity shows that both modes come back from saved state rather than
        // from the old instance.
        controller.recreate();
        screen = controller.get();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Create and prepare are called in the framework's order, so the items exist before their
        // checked state is applied.
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertNull(menu.findItem(R.id.refresh)); // a fixed list has nothing to refresh
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // Turning shuffle off is written at once to PLAYLIST_MODE in the AudioActivity preference
        // file as "SEQUENTIAL".
        option(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", app.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
    }

    @Test
    public void shareTextNamesTheTrackAndItsLink() {
        // Sharing through the context menu appends the file's link after the title. Sharing row 0
        // through the options menu gives no link, and that row's URI is the bare "tone3.wav".
        choose(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Tone one " + FILE, share.getStringExtra(Intent.EXTRA_TEXT));
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        // Waits only until a track is loaded, not until it plays, because sharing needs just the
        // current item.
        pump(() -> audio.hasTrack());
        option(R.id.share);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Tone three", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoForStreamAssetAndRemoteFile() {
        // Each call opens and closes its own dialog. The second call checks that the stats text
        // reports the stream as online.
        assertTrue(trackInfo(2).startsWith("Stand-in radio"));
        assertTrue(trackInfo(2).contains(screen.getString(R.string.metadata_status_online)));
        // Row 0 has no metadata registered, so the stats and album fields both stay hidden.
        assertEquals("Tone three||", trackInfo(0));
        // Registering an album for FILE makes the shadow retriever return it, and the dialog then
        // shows it in the album field.
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        assertEquals("Tone one||Tones", trackInfo(1));
    }

    @Test
    public void stateKeptAcrossRecreation() {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        pump(() -> audio.isPlaying());
        choose(0, R.string.audio_context_menu_track_info);
        pump(() -> screen.showingTrackInfo);
        controller.recreate();
        screen = controller.get();
        pump(() -> true);
        assertTrue(screen.showingTrackInfo);
        assertEquals("Tone three", screen.trackInfoTitle);
        assertEquals("Tone one", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // The new screen's cache pass marks the row the service streams.
        pump(() -> cache.getCacheItem(FILE).status == CacheItem.Status.STREAMING);
    }

    @Test
    public void failedStreamLookupShowsTitleOnlyAndIsNotRepeated() throws Exception {
        // With the server down, the stream lookup fails and only the title is shown.
        server.stop();
        try {
            assertEquals("Stand-in radio||", trackInfo(2));
        } finally {
            server = AppHost.serve();
        }
        // With the server running again, the result is still title only, so the failed lookup is
        // not made again.
        assertEquals("Stand-in radio||", trackInfo(2));
    }

    /**
     * Sets the write-settings app-op for this app's uid and package through the shadow
     * AppOpsManager.
     */
    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void soundsSetThroughThePermissionFlow() {
        // Mounted external storage is a precondition for setting sounds.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // While the app-op is errored, choosing a ringtone raises a dialog, and its positive
        // button launches the manage-write-settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(0, R.string.audio_context_menu_ringtone);
        pump(() -> true);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        pump(() -> true);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", shadowOf(screen).getNextStartedActivity().getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The result is passed straight to onActivityResult. With the app-op now allowed, the
        // screen goes on to request a runtime permission with request code 1.
        screen.onActivityResult(50, 0, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting both in the shadow and in the result callback lets the pending ringtone request
        // continue.
        screen.onRequestPermissionsResult(1, new String[0], new int[] {PackageManager.PERMISSION_GRANTED});
        // With both permissions held, these two choices start their services directly, without any
        // dialog.
        choose(1, R.string.audio_context_menu_notification_sound);
        choose(1, R.string.audio_context_menu_alarm_sound);
        // The three started services are expected in the order they were chosen: row 0's ringtone,
        // then row 1's notification sound and alarm sound.
        int[] types = {1, 2, 4};
        String[] uris = {"tone3.wav", FILE, FILE};
        for (int i = 0; i < 3; i++) {
            Intent set = shadowOf(app).getNextStartedService();
            assertEquals(types[i], set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
            assertEquals(uris[i], ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
            assertEquals("audio58188", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        }
        // Choosing the alarm sound for the stream row starts no service and shows a toast naming
        // the alarm sound.
        choose(2, R.string.audio_context_menu_alarm_sound);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheEntriesDownloadCancelDeleteAndPlay() throws Exception {
        // The stream row offers no download entry.
        assertNull(entry(2, R.string.audio_context_menu_download));
        choose(1, R.string.audio_context_menu_download);
        // Downloading and then deleting must also remove the cached file from disk.
        pump(() -> cache.getCacheItem(FILE).cached);
        choose(1, R.string.audio_context_menu_delete_download);
        pump(() -> !cache.getCacheItem(FILE).cached);
        assertFalse(new File(cache.getFilePath(FILE)).exists());

        String stream = "http://127.0.0.1:18089/stream";
        cache.queueDownload(stream); // the endless stream holds the downloader, so the file waits in its queue
        pump(() -> cache.getCacheItem(stream).status == CacheItem.Status.DOWNLOADING);
        // The download and the cancel are both queued behind the stream, so cancelling acts on a
        // waiting item.
        choose(1, R.string.audio_context_menu_download);
        choose(1, R.string.audio_context_menu_cancel_download);
        pump(() -> true); // both reach the downloader while the stream still holds it
        // Stopping the server ends the endless stream. This frees the downloader, so the queued
        // file can settle as CANCELLED.
        server.stop();
        try {
            pump(() -> cache.getCacheItem(FILE).status == CacheItem.Status.CANCELLED);
        } finally {
            server = AppHost.serve();
        }

        // Download-and-play waits for the file to be cached and then plays it locally, which is
        // why isStreaming is false afterwards.
        choose(1, R.string.audio_context_menu_download_and_play);
        pump(() -> audio.isPlaying());
        assertTrue(cache.getCacheItem(FILE).cached);
        assertEquals("Tone one", audio.getCurrentItem().title);
        assertFalse(audio.isStreaming());
    }
}

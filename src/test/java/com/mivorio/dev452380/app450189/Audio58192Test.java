package com.mivorio.dev452380.app450189;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import stubs.StandInServer;

/** Screen Audio58192 as the app joins it: real AudioService, cache service and playlist list, stand-in server on 18089. */
@RunWith(RobolectricTestRunner.class)
public class Audio58192Test {

    /**
     * Row 1's URI; shadow metadata and cache lookups key on this exact string.
     */
    private static final String FILE = "http://127.0.0.1:18089/media/tone1.wav";
    private static StandInServer server;

    private AppHost host;
    private ActivityController<Audio58192> controller;
    private Audio58192 screen;
    /**
     * Fetched from the host before the screen opens; tests read playback state from it directly.
     */
    private AudioService audio;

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
        AudioCacheService.registerCache("audio_cache.dat", null);
        host = new AppHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audio = host.service(AudioService.class);
        open();
    }

    /**
     * Used at setUp and again to open a fresh instance after a full destroy; screen is reread each
     * time.
     */
    private void open() {
        controller = Robolectric.buildActivity(Audio58192.class).setup();
        screen = controller.get();
        pump();
    }

    private void pump() {
        // The condition already holds; callers rely on this pass to run the work their action
        // queued before they assert.
        host.pump(() -> true);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition is null for a row not bound, which would throw here.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    /** Long-presses a row and picks its context entry of the given group; false when not offered. */
    private boolean contextEntry(int position, int group) {
        // The row's view fills a fresh menu as a long press does; the handler's return is ignored,
        // and the result only says whether the group was present.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                pump();
                return true;
            }
        }
        return false;
    }

    /** Opens a row's track info and waits for the dialog. */
    private void trackInfo(int position) {
        // Robolectric prepares a managed dialog only when it creates it
        screen.removeDialog(2);
        // Group 6 opens track info.
        assertTrue(contextEntry(position, 6));
        // Waits until the screen has cleared pendingItem and the latest dialog is showing with its
        // layout in place.
        host.pump(() -> screen.pendingItem == null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    }

    private String dialogText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // Null for a hidden field; an id absent from the dialog throws instead.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void listShowsFixedTracks() {
        // The list holds exactly three rows; row 2, the stream, carries its description line.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone three", ((TextView) row(0).findViewById(R.id.title_text)).getText().toString());
        assertEquals("A live stream from the stand-in server", ((TextView) row(2).findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void controlsReachServiceAndLabelsFollow() {
        row(0).performClick();
        host.pump(audio::isPlaying);
        assertEquals("Tone three", text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
        // While playing, the pause button is the visible one.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        host.pump(audio::isPlaying);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called by hand with fromUser true, as a drag would call it; progress
        // 5000 reads as 0:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        pump();
        assertEquals("0:05", text(R.id.time_current));

        // Next goes to row 1 ("Tone one"), and prev returns to row 0.
        click(R.id.next);
        host.pump(audio::isPlaying);
        assertEquals("Tone one", text(R.id.track_title));
        click(R.id.prev);
        host.pump(audio::isPlaying);
        assertEquals("Tone three", text(R.id.track_title));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.pump(audio::isStopped);
        // After stop, the title label is empty and the elapsed time is back at 0:00.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatSavedAndShown() {
        // The repeat indicator and the shuffle menu item store their modes in the screen's
        // preferences file, under REPEAT_MODE and PLAYLIST_MODE as enum names.
        click(R.id.indicator_repeat);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        SharedPreferences prefs = host.app.getSharedPreferences("com.mivorio.dev452380.app450189.AudioActivity", 0);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());

        // A full pause, stop and destroy, unlike recreate(), leaves no saved instance state to
        // carry the modes into the reopened screen.
        controller.pause().stop().destroy();
        open();
        android.view.Menu menu = shadowOf(screen).getOptionsMenu();
        // Called by hand so the check marks are set from the current modes before they are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareTextNamesTrackAndLink() {
        row(1).performClick();
        host.pump(audio::isPlaying);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Tone one " + FILE, send.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 shares a row from its context menu; for row 0 the text has no link appended.
        assertTrue(contextEntry(0, 4));
        assertEquals("Listening to Tone three", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoForStreamAssetAndFile() {
        trackInfo(2);
        // The station name and song title are joined by two platform line separators.
        String separator = System.getProperty("line.separator");
        assertEquals("Stand-in radio" + separator + separator + "Stand-in Radio - Tones, 440 Hz", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online"));

        // the host's tags: any asset descriptor reads as "asset"
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Keys the artist on the same data source the transform yields, so row 0, an asset, reads
        // it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        trackInfo(0);
        assertEquals("Tone three", dialogText(R.id.title_text));
        assertEquals("Band", dialogText(R.id.artist_text));
        // The status field stays hidden for a non-stream row.
        assertNull(dialogText(R.id.shoutcast_text));

        // These tags answer for row 1's FILE, and the tagged title replaces the list title.
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        trackInfo(1);
        assertEquals("Tagged", dialogText(R.id.title_text));
        assertEquals("Tones", dialogText(R.id.album_text));
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid and package to the given mode.
     */
    private void writeSettings(int mode) { // the host's answer to Settings.System.canWrite
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void setsRingtoneThroughPermissionFlow() {
        // With the op errored, the ringtone entry, group 1, on row 0 opens a dialog whose positive
        // button starts the write-settings screen for a result.
        writeSettings(AppOpsManager.MODE_ERRORED);
        assertTrue(contextEntry(0, 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Allowing the op before delivering the result lets the flow go on to ask for storage
        // permission.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered by hand with the requested code; the grant above keeps the
        // permission check consistent with it.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The flow ends in a toast naming row 0's track.
        host.pump(() -> "Tone three is now your ringtone".equals(ShadowToast.getTextOfLatestToast()));

        // with the permissions in place, notification and alarm go straight through
        assertTrue(contextEntry(1, 3));
        // Group 3 on row 1, "Tone one", sets the alarm sound and toasts it.
        host.pump(() -> "Tone one is now your alarm sound".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cacheEntriesDownloadPlayCancelAndDelete() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The stream row offers no download entry, so contextEntry reports false.
        assertFalse(contextEntry(2, 12));

        // the endless stream holds the downloader, so the file waits in its queue until the server stops
        cache.queueDownload("http://127.0.0.1:18089/stream");
        // Group 12 queues row 1's FILE behind the stream, and group 13 cancels it while it still
        // waits.
        assertTrue(contextEntry(1, 12));
        assertTrue(contextEntry(1, 13));
        // Stopping the server ends the stream, which frees the downloader to reach the cancelled
        // file.
        server.stop();
        try {
            host.pump(() -> cache.getCacheItem(FILE).status == CacheItem.Status.CANCELLED);
        } finally {
            // Restarted in finally even if the wait fails.
            server = AppHost.serve();
        }

        // The file is downloaded again after the cancel, then deleted with group 19.
        assertTrue(contextEntry(1, 12));
        host.pump(() -> cache.getCacheItem(FILE).cached);
        assertTrue(contextEntry(1, 19));
        host.pump(() -> !cache.getCacheItem(FILE).cached);

        // Group 11 caches and plays in one step; the service's current URI confirms FILE.
        assertTrue(contextEntry(1, 11));
        host.pump(() -> cache.getCacheItem(FILE).cached && audio.isPlaying());
        assertEquals(FILE, audio.getCurrentItem().uri);

        // the screen's cache sync unmarks a cached file gone from disk
        new File(cache.getCacheFilePath(cache.getCacheItem(FILE).fileName)).delete();
        // Stopping and starting the same instance runs its start path again without recreating it.
        controller.stop().start();
        host.pump(() -> !cache.getCacheItem(FILE).cached);
    }

    @Test
    public void stateKeptAcrossRecreation() {
        row(0).performClick();
        host.pump(audio::isPlaying);
        trackInfo(0);

        // recreate() gives a new instance, which must be read from the controller again.
        controller.recreate();
        screen = controller.get();
        pump();
        assertEquals("Tone three", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The managed info dialog shows again with row 0's title.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone three", dialogText(R.id.title_text));
    }

    @Test
    public void failedLookupAndLiveStreamSoundAreRefused() throws Exception {
        // With the server down, the stream row's lookup cannot connect.
        server.stop();
        try {
            trackInfo(2);
            // Only the station name shows, and the status field is hidden.
            assertEquals("Stand-in radio", dialogText(R.id.title_text));
            assertNull(dialogText(R.id.shoutcast_text));
        } finally {
            server = AppHost.serve();
        }

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 2 on the stream row, with storage permission granted beforehand, is answered with
        // a refusing toast.
        assertTrue(contextEntry(2, 2));
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Drives Audio58187, whose list is expanded from a feed and saved by its playlist manager, against
 * the real services, managers and cache through AppHost. All tests of the class share one server.
 * Each test gets a new AppHost from the field initializers and opens the screen with open(), which
 * waits through until() for the list and the service's playlist. Rows are laid out before use so
 * their view holders exist. The checks cover the saved list, controls, modes, sharing, refresh,
 * track info, the ringtone permission flow, cache entries and state across recreation.
 */
package com.mivorio.dev452380.app450189;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.StandInServer;

/** Audio58187 joined to the real services, managers and cache; the stand-in server is the remote host. */
@RunWith(RobolectricTestRunner.class)
public class Audio58187Test {
    private static final String P = "com.mivorio.dev452380.app450189.";
    private static final String TONE3 = "http://127.0.0.1:18089/media/tone3.wav";
    /**
     * Started once in startServer and stopped in stopServer, so every test reaches it on port
     * 18089.
     */
    private static StandInServer server;
    /**
     * JUnit builds a new instance for each test, so each test gets its own host and service
     * instances.
     */
    private final AppHost host = new AppHost();
    private final ShadowApplication app = shadowOf(host.app);
    private final AudioService audio = host.service(AudioService.class);
    private final AudioCacheService cache = host.service(AudioCacheService.class);
    private ActivityController<Audio58187> controller;
    private Audio58187 screen;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppHost.serve();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private void until(BooleanSupplier done) {
        host.pump(done);
    }

    private void open() {
        controller = Robolectric.buildActivity(Audio58187.class).setup();
        screen = controller.get();
        // Waits for more than three rows, covering positions 0 to 3 that the tests use, and for
        // the service's playlist.
        until(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 3 && audio.getPlaylist() != null);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private AudioItem item(int position) {
        return ((AudioListAdapter) list().getAdapter()).getItem(position);
    }

    private View row(int position) {
        // A RecyclerView creates view holders only during layout, so it is measured and laid out
        // at 480 by 800 before a holder is looked up.
        list().measure(480, 800);
        list().layout(0, 0, 480, 800);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
    }

    /** Long-presses a row and picks the entry of the group; false when the menu has none. */
    private boolean choose(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // The screen's own result is returned, so a test can tell a handled entry from an
                // ignored one.
                return screen.onContextItemSelected(menu.getItem(i));
            }
        }
        return false;
    }

    @Test
    public void expandsFeedIntoListSavesItAndLoadsItFresh() {
        open();
        assertEquals("Tone two", item(0).title);
        assertEquals(TONE3, item(1).uri);
        assertEquals(AudioItem.TrackType.STREAM, item(2).type);
        assertEquals(AudioItem.TrackType.FILE, item(3).type);
        // The list is saved to Audio58187_playlist.json in the files dir. Waiting for the file
        // before destroy lets the reopened screen load it.
        until(() -> new File(screen.getFilesDir(), "Audio58187_playlist.json").exists());
        controller.pause().stop().destroy();
        open();
        // Loaded from the saved file, the status reads FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio58187_PlaylistManager.readStatus(screen));
    }

    @Test
    public void controlsReachServiceAndLabelsFollowBroadcasts() {
        open();
        row(1).performClick();
        until(() -> audio.isPlaying());
        assertEquals("Tone three", text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
        // Seeking the service directly must still move the shown position: 5000 ms shows as
        // "0:05".
        audio.seekTo(5000);
        until(() -> text(R.id.time_current).equals("0:05"));
        tap(R.id.pause);
        until(() -> audio.isPaused() && screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        tap(R.id.play);
        until(() -> audio.isPlaying());
        tap(R.id.next);
        until(() -> audio.isPlaying() && text(R.id.track_title).equals("Stand-in radio"));
        tap(R.id.prev);
        until(() -> audio.isPlaying() && text(R.id.track_title).equals("Tone three"));
        shadowOf(screen).clickMenuItem(R.id.stop);
        // After stop, the title is empty.
        until(() -> audio.isStopped() && text(R.id.track_title).isEmpty());
    }

    @Test
    public void shuffleAndRepeatAreSavedAndShown() {
        open();
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The options menu sets ALL_TRACKS. After reopening, the menu's checked items must reflect
        // both saved modes.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        controller.pause().stop().destroy();
        open();
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Called by hand so the check marks are set from the current modes.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        tap(R.id.indicator_repeat);
        // Tapping the repeat indicator from ALL_TRACKS turns repeat off.
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesNowPlayingTextWithLink() {
        open();
        choose(0, 4);
        // Row 0's share text has no link. Row 1, played through group 14, is shared from the
        // options menu with its link.
        assertEquals("Listening to Tone two", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        choose(1, 14);
        until(() -> audio.isPlaying());
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone three " + TONE3,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheFeedAgain() {
        open();
        AudioItem before = item(3);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // A new item object at position 3 and the status SAVED show the list was rebuilt and saved
        // again; TONE3 then sits at position 5 instead of 1.
        until(() -> item(3) != before && Audio58187_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        assertEquals(TONE3, item(3 + 2).uri);
    }

    private String trackInfo() {
        // The dialog appears once its lookup ends. Waiting for title_text makes sure its layout is
        // in place.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        View v = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        // Title, artist and stream status joined with "|", so empty fields show as adjacent bars.
        return ((TextView) v.findViewById(R.id.title_text)).getText() + "|"
                + ((TextView) v.findViewById(R.id.artist_text)).getText() + "|"
                + ((TextView) v.findViewById(R.id.shoutcast_text)).getText();
    }

    private String trackInfo(int position) {
        choose(position, 6);
        String s = trackInfo();
        screen.removeDialog(2); // the host's showDialog prepares a dialog only when it creates it
        // Clearing the dialog list makes the next getLatestDialog return only the next lookup's
        // dialog.
        ShadowDialog.reset();
        return s;
    }

    @Test
    public void trackInfoForStreamAssetAndRemoteFile() {
        open();
        // The stream's lookup reaches the server: no artist, status online.
        assertTrue(trackInfo(2).startsWith("Stand-in radio\n\nStand-in Radio - Tones, 440 Hz||Stream is online"));
        // Set after open, the transform maps the asset's descriptor to "asset", the source its
        // title tag is registered under.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "A440");
        assertEquals("A440||", trackInfo(0));
        ShadowMediaMetadataRetriever.addMetadata(TONE3, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        // TONE3 has only an artist tag, and the item's title "Tone three" is shown.
        assertEquals("Tone three|Band|", trackInfo(1));
    }

    @Test
    public void setsNotificationSoundThroughPermissionFlow() {
        open();
        ShadowEnvironment.setExternalStorageState("mounted");
        ShadowAppOpsManager ops = shadowOf(screen.getSystemService(AppOpsManager.class));
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Group 2 on row 1 meets denied write-settings access, asks in a dialog and opens the
        // settings screen for a result.
        choose(1, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Returning from settings with access allowed requests storage permission with code 2.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        app.grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        screen.onRequestPermissionsResult(2, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
        // With storage granted, SetRingtoneService is started for TONE3 with type 2. The start is
        // read before any pump, which would consume it.
        Intent set = app.getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals(TONE3, ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
        choose(2, 3);
        // Row 2 is a live stream, and group 3 refuses it with a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("A live stream can't be set"));
    }

    @Test
    public void cacheEntriesAndSync() {
        open();
        // The stream row has no group 12 entry, so choose returns false.
        assertFalse(choose(2, 12));
        assertTrue(choose(1, 11));
        // Group 11 on row 1 caches TONE3 and plays it.
        until(() -> cache.isAvailable(TONE3) && audio.isPlaying() && TONE3.equals(audio.getCurrentItem().uri));
        assertTrue(choose(1, 19));
        until(() -> !cache.getCacheItem(TONE3).cached);
        assertTrue(choose(1, 12));
        until(() -> cache.isAvailable(TONE3));
        // The file is deleted directly, so only the new screen's cache sync can notice.
        new File(cache.getFilePath(TONE3)).delete();
        controller.recreate(); // the cache sync of the new screen finds the file gone
        screen = controller.get();
        until(() -> !cache.getCacheItem(TONE3).cached && list().getAdapter() != null);
        assertTrue(choose(1, 12));
        assertTrue(choose(1, 13));
        String downloader = "";
        // Drains the queued starts without running them and keeps only FileDownloader actions. A
        // null action concatenates as "null", so group 12's plain start followed by group 13's
        // CANCEL gives "null;...CANCEL;".
        for (Intent in; (in = app.getNextStartedService()) != null; ) {
            downloader += in.getComponent().getClassName().endsWith("FileDownloader") ? in.getAction() + ";" : "";
        }
        assertEquals("null;" + P + "FileDownloader.action.CANCEL;", downloader);
    }

    @Test
    public void stateKeptAcrossRecreation() {
        open();
        choose(0, 6);
        String shown = trackInfo();
        controller.recreate();
        screen = controller.get();
        until(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 3);
        // The flag survives recreation. The dialog itself is re-shown by hand, since the host does
        // not re-show managed dialogs.
        assertTrue(screen.showingTrackInfo);
        ShadowDialog.reset();
        screen.showDialog(2); // as the framework re-shows a managed dialog; the host does not
        assertEquals(shown, trackInfo());
        // The re-shown dialog belongs to the new screen, not to the destroyed one.
        assertTrue(ShadowDialog.getLatestDialog().getOwnerActivity() == screen);
    }

    @Test
    public void assetInfoPendingAcrossRecreationWhileTheListLoads() {
        open();
        screen.pendingTrackInfoItem = item(0);
        controller.recreate();
        screen = controller.get();
        // Right after recreation the list is not loaded yet, so the pending asset lookup must wait
        // for it.
        assertNull(list().getAdapter());
        screen.showDialog(3); // as the framework re-shows the managed progress dialog
        // Once the list loads, the pending lookup runs and the field is cleared.
        until(() -> list().getAdapter() != null && screen.pendingTrackInfoItem == null);
    }

    @Test
    public void withoutPlaylistPrevToastsAndNoTrackShows() {
        controller = Robolectric.buildActivity(Audio58187.class).setup();
        screen = controller.get();
        // There is no until() here, so no playlist is loaded and prev only toasts.
        tap(R.id.prev);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        assertEquals("No track", text(R.id.track_title));
        assertNull(list().getAdapter());
    }
}

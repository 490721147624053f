package com.mivorio.dev452380.app450189;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import stubs.StandInServer;

/** Screen Audio58191 as the app joins it: real services, an expandable list from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class Audio58191Test {

    private static final String FILE = "http://127.0.0.1:18089/media/tone1.wav";
    /**
     * Static because it spans the whole class; a test that stops it must store the restarted
     * server here, since stop() runs on whatever this field holds at the end.
     */
    private static StandInServer server;
    private AppHost host;
    private ActivityController<Audio58191> controller;
    private Audio58191 screen;

    @BeforeClass
    public static void serve() throws Exception {
        server = AppHost.serve();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Before
    public void launch() {
        // Done before setup() so the registration is already in place when the screen first
        // reaches AudioCacheService.
        AudioCacheService.registerCache("audio_cache.dat", null);
        host = new AppHost();
        // setup() takes the activity through create, start and resume and lays it out, so its
        // views exist when the pump below reads them.
        controller = Robolectric.buildActivity(Audio58191.class).setup();
        screen = controller.get();
        // The list arrives asynchronously; six rows means the expanded playlist is in, which the
        // row numbers used by every test rely on.
        host.pump(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 6);
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    /**
     * Reads the data behind a row from the adapter, whether or not that row has a view on screen.
     */
    private AudioItem item(int row) {
        return ((AudioListAdapter) list().getAdapter()).getItem(row);
    }

    /**
     * findViewByPosition returns null for rows not laid out; the class's h2000dp screen height
     * keeps all six rows laid out, so this works for rows 0 to 5.
     */
    private View row(int row) {
        return list().getLayoutManager().findViewByPosition(row);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Asserts read the player's own state through this instead of the screen's labels.
     */
    private AudioService player() {
        return host.service(AudioService.class);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    // The context-menu entry of a group on a row, built as a long press builds it.
    private MenuItem entry(int row, int group) {
        // Letting the row's view fill a fresh menu runs the same context-menu creation a long
        // press runs, so entries the screen leaves out for a row are simply absent.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // Null when the row offers no entry in that group, as for the download group on the stream
        // row.
        return null;
    }

    private void choose(int row, int group) {
        // The true return shows the screen handled the chosen entry.
        assertTrue(screen.onContextItemSelected(entry(row, group)));
    }

    // A text of the track info dialog once it shows; null while hidden.
    private String info(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog == null ? null : (TextView) dialog.findViewById(id);
        // Null when no dialog has been shown, the id is missing, the dialog is hidden or the view
        // is not VISIBLE, so assertNull on this means the field is hidden.
        return view != null && dialog.isShowing() && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    // As OK does. Android prepares the dialog again on its next show; Robolectric only when it is created anew.
    private void closeInfo() {
        ShadowDialog.getLatestDialog().dismiss();
        // Dropping managed dialog 2 makes the next show create and prepare it afresh for the newly
        // chosen row; without it the previous row's texts would be shown again.
        screen.removeDialog(2);
    }

    @Test
    public void showsExpandedListSavesItAndRefreshes() {
        // Row 0 is "Tone three", row 3 is the FILE entry and row 4 shows "tone2" in its title
        // view.
        assertEquals("Tone three", item(0).title);
        assertEquals(FILE, item(3).uri);
        assertEquals("tone2", ((TextView) row(4).findViewById(R.id.title_text)).getText().toString());
        // The screen saves the list to Audio58191_playlist.json in its files folder; the pump
        // waits for that save before refreshing.
        host.pump(() -> new File(screen.getFilesDir(), "Audio58191_playlist.json").exists());

        AudioItem before = item(4);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Refresh starts a service whose action ends in action.EXPAND; peeking leaves that intent
        // queued for the host to run.
        assertTrue(shadowOf(screen.getApplication()).peekNextStartedService().getAction().endsWith("action.EXPAND"));
        // The != compares object identity: a new AudioItem at row 4 with the same title shows the
        // list was rebuilt rather than kept.
        host.pump(() -> item(4) != before && "tone2".equals(item(4).title));
    }

    @Test
    public void controlsReachServiceAndLabelsFollowIt() {
        click(R.id.play);
        // Playback starts asynchronously, so every control below is followed by a pump on the
        // service state instead of an immediate assert.
        host.pump(() -> player().isPlaying());
        assertEquals("Tone three", text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
        click(R.id.pause);
        // Pausing swaps the pause button for the play button; the pump waits for both the service
        // state and that visibility.
        host.pump(() -> player().isPaused() && screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        click(R.id.next);
        // Next moves from row 0 to row 1 ("Tone one") and prev goes back to row 0, with the title
        // label following the service's current track.
        host.pump(() -> player().isPlaying() && "Tone one".equals(text(R.id.track_title)));
        click(R.id.prev);
        host.pump(() -> player().isPlaying() && "Tone three".equals(text(R.id.track_title)));
        // Clicking a row plays that row directly; row 4 is "tone2".
        row(4).performClick();
        host.pump(() -> player().isPlaying() && "tone2".equals(text(R.id.track_title)));
        // 62000 ms is 62 s, which the elapsed label shows as 1:02.
        player().seekTo(62000);
        host.pump(() -> "1:02".equals(text(R.id.time_current)));

        shadowOf(screen).clickMenuItem(R.id.stop);
        // Stop also resets the elapsed-time label to 0:00.
        host.pump(() -> player().isStopped() && "0:00".equals(text(R.id.time_current)));
    }

    @Test
    public void shuffleAndRepeatAreSavedAndShown() {
        // Each indicator click changes its mode and toasts the new state; the service then reports
        // ONE_TRACK and SHUFFLE.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);

        // recreate() builds a new activity instance, so screen must be read again from the
        // controller; the old reference points at the destroyed one.
        controller.recreate();
        screen = controller.get();
        host.pump(() -> list().getAdapter() != null);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // The repeat icon is checked by the resource id it was created from, showing that the new
        // instance drew the ONE_TRACK state.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_shuffle);
        // A single click now turns shuffle off, so the new screen started with shuffle on.
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheTrackPlaying() {
        // Row 1 is "Tone one", whose URI is FILE.
        row(1).performClick();
        host.pump(() -> player().isPlaying());
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text joins "Listening to", the playing title and its URI.
        assertEquals("Listening to Tone one " + FILE, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showsTrackInfoOfStreamAssetAndFile() {
        // The server reports this song title for its stream, and the stream row's info shows the
        // station name, a blank line and this title.
        server.setSongTitle("Beeps, live");
        // Group 6 opens track info; row 2 is the stream.
        choose(2, 6);
        // The status field fills only once the server lookup answers, so it is the one waited on.
        host.pump(() -> info(R.id.shoutcast_text) != null);
        assertEquals("Stand-in radio\n\nBeeps, live", info(R.id.title_text));
        assertTrue(info(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));

        closeInfo();
        choose(0, 6);
        host.pump(() -> "Tone three".equals(info(R.id.title_text)));
        // No metadata was added for row 0, and its artist field is hidden.
        assertNull(info(R.id.artist_text));

        // Shadow metadata is keyed by the data source string, so these tags answer for FILE, which
        // row 1 plays from.
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The artist");
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The album");
        closeInfo();
        choose(1, 6);
        // Row 1's title comes from the file's tags rather than its list title "Tone one".
        host.pump(() -> "Tagged".equals(info(R.id.title_text)));
        assertEquals("The artist", info(R.id.artist_text));
        assertEquals("The album", info(R.id.album_text));
    }

    @Test
    public void failedStatsLookupShowsTitleAndIsNotRepeated() throws Exception {
        // The stream's server answers nothing usable: each connection is closed at once.
        server.stop();
        // Rebinds the freed port so connections succeed but get no answer; the thread accepts and
        // closes until broken.close() makes accept throw, which ends the thread.
        ServerSocket broken = new ServerSocket(18089);
        new Thread(() -> {
            while (true) {
                try {
                    broken.accept().close();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        try {
            choose(2, 6);
            // Without stats, the dialog shows only the station name and hides the status field.
            host.pump(() -> "Stand-in radio".equals(info(R.id.title_text)));
            assertNull(info(R.id.shoutcast_text));
        } finally {
            broken.close();
            // Restarted in finally even if an assert fails, so later tests and stop() find a
            // running server.
            server = AppHost.serve();
        }
        closeInfo();
        choose(2, 6);
        // The condition never holds, so this pump only lets the given span pass before the title
        // is read again for the reopened row.
        host.pump(() -> false, 1500);
        assertEquals("Stand-in radio", info(R.id.title_text));
    }

    @Test
    public void setsNotificationSoundThroughPermissionFlow() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        String op = AppOpsManager.OPSTR_WRITE_SETTINGS;
        // MODE_ERRORED for the WRITE_SETTINGS op makes the screen treat system settings as not
        // writable, so choosing the entry asks for that first.
        shadowOf(ops).setMode(op, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Group 2 on row 0 sets the notification sound; its dialog's positive button opens the
        // write-settings screen for a result.
        choose(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        shadowOf(ops).setMode(op, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Delivering the result after the op is allowed moves the flow on to the storage
        // permission request.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered by hand with the request's own code; the grant above keeps the
        // permission check consistent with the result array.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        Intent set = shadowOf(screen.getApplication()).getNextStartedService();
        // SetRingtoneService keys its extras with its class name plus a dot, which p rebuilds.
        String p = "com.mivorio.dev452380.app450189.SetRingtoneService.";
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(p + "RINGTONE_TYPE", 0));
        assertEquals("Tone three", ((AudioItem) set.getParcelableExtra(p + "AUDIO_ITEM")).title);
        // The service receives the sound type, row 0's item and the folder name "audio58191".
        assertEquals("audio58191", set.getStringExtra(p + "AUDIO_FOLDER"));
    }

    @Test
    public void cacheEntriesDownloadCancelDeleteAndPlay() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Row 1's menu is rebuilt on every call, so this waits until the cancel entry, group 13,
        // is offered.
        host.pump(() -> entry(1, 13) != null);
        // The stream row offers no download entry.
        assertNull(entry(2, 12));
        choose(1, 12);
        // Group 12 downloads row 1's FILE into the cache; the wait covers the DOWNLOADED status,
        // and the file is then checked on disk.
        host.pump(() -> cache.getCacheItem(FILE).status == CacheItem.Status.DOWNLOADED);
        assertTrue(new File(cache.getFilePath(FILE)).exists());
        choose(1, 19);
        // Group 19 deletes it: the item is unmarked and its file removed.
        host.pump(() -> !cache.getCacheItem(FILE).cached && !new File(cache.getFilePath(FILE)).exists());

        // Rows 4 and 5 are queued, then row 5 is cancelled, so row 5 ends CANCELLED while row 4
        // still downloads.
        choose(4, 12);
        choose(5, 12);
        choose(5, 13);
        host.pump(() -> cache.getCacheItem(item(5).uri).status == CacheItem.Status.CANCELLED
                && cache.getCacheItem(item(4).uri).status == CacheItem.Status.DOWNLOADED);

        // Group 11 on row 3 caches and plays FILE; the title "tone1" shows that row 3's item
        // played, not row 1's, although both share the URI.
        choose(3, 11);
        host.pump(() -> cache.getCacheItem(FILE).cached && player().isPlaying());
        assertEquals(FILE, player().getCurrentItem().uri);
        assertEquals("tone1", text(R.id.track_title));
    }

    @Test
    public void listReloadedInAnotherOrderKeepsThePlayingTrackCurrent() throws Exception {
        row(1).performClick();
        File saved = new File(screen.getFilesDir(), "Audio58191_playlist.json");
        host.pump(() -> player().isPlaying() && saved.exists());
        // The saved JSON keeps the tracks under playlist.tracks, with row 0 "Tone three" first and
        // "Tone one" second.
        JSONObject file = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        JSONArray tracks = file.getJSONObject("playlist").getJSONArray("tracks");
        JSONObject first = tracks.getJSONObject(0);
        // JSONArray.put returns the array, so the chain swaps entries 0 and 1; first holds the old
        // entry 0 before it is overwritten.
        tracks.put(0, tracks.getJSONObject(1)).put(1, first);
        Files.write(saved.toPath(), file.toString().getBytes(StandardCharsets.UTF_8));

        // The load intent makes the playlist manager read the edited file back into the service's
        // playlist.
        screen.startService(Audio58191_PlaylistManager.createLoadIntent(screen, "Audio58191_playlist.json"));
        host.pump(() -> "Tone one".equals(player().getPlaylist().getItem(0).title));
        // Before the reload "Tone one" was at index 1 and playing; afterwards it sits at index 0
        // and is still current, so the current track followed its item rather than its index.
        assertEquals("Tone one", player().getPlaylist().getCurrentItem().title);
    }

    @Test
    public void keepsPlayingTrackAndTrackInfoAcrossRecreation() {
        row(1).performClick();
        host.pump(() -> player().isPlaying());
        // Row 0's info is open while row 1 plays, so the dialog and the playing track are
        // different items.
        choose(0, 6);
        host.pump(() -> "Tone three".equals(info(R.id.title_text)));

        controller.recreate();
        screen = controller.get();
        // The new instance must show the playing track again; the expanded list and row 0's info
        // dialog are checked as restored too.
        host.pump(() -> list().getAdapter() != null && "Tone one".equals(text(R.id.track_title)));
        assertEquals("tone2", item(4).title);
        assertEquals("Tone three", info(R.id.title_text));
        assertTrue(player().isPlaying());
    }
}

/*
 * Drives Audio58186 through its views, context menu, options menu and dialogs while AppHost runs
 * the real AudioService and AudioCacheService behind it. The tests then check what the screen
 * shows, what the services hold, which intents were started and what was saved. setUp creates the
 * services before the activity so the activity's binds find them, then waits for the service's
 * playlist. Most steps pump afterwards so started services and main-looper work settle before the
 * asserts. Tests that need the server start it on the fixed port, and tearDown stops it.
 */
package com.mivorio.dev452380.app450189;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import stubs.StandInServer;

/** Screen Audio58186 as the app joins it: real services reached by its intents and binders (AppHost). */
@RunWith(RobolectricTestRunner.class)
public class Audio58186Test {

    /**
     * Package prefix of the preference file name and of the intent extra keys.
     */
    private static final String P = "com.mivorio.dev452380.app450189.";
    /**
     * Row 1's track, compared with the uri of the service's current item.
     */
    private static final String FILE = "http://127.0.0.1:18089/media/tone2.wav";

    private StandInServer server;
    private AppHost host;
    private Application app;
    private ActivityController<Audio58186> controller;
    private Audio58186 a;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        // The host's media: an asset's descriptor is known to the retriever as "asset".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        host = new AppHost();
        app = host.app;
        cache = host.service(AudioCacheService.class);
        audio = host.service(AudioService.class);
        // setup runs the activity through create, start and resume, so its binds and first service
        // starts happen here.
        controller = Robolectric.buildActivity(Audio58186.class).setup();
        a = controller.get();
        pump(() -> audio.getPlaylist() != null);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // Clears the descriptor transform so later tests start without it.
        DataSource.reset();
    }

    private void pump(BooleanSupplier done) {
        host.pump(done);
    }

    private View row(int position) {
        return ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Object filter(int id) {
        return ((ImageView) a.findViewById(id)).getColorFilter();
    }

    // The row's context-menu entry of a group, as its long-press builds the menu; null when not offered.
    private MenuItem entry(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(position).createContextMenu(menu);
        // The first item of the group is returned; tests identify entries by group, not by item
        // id.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void pick(int position, int group) {
        // Fails unless the screen reports the entry as handled.
        assertTrue(a.onContextItemSelected(entry(position, group)));
    }

    private void click(int id, BooleanSupplier done) {
        a.findViewById(id).performClick();
        pump(done);
    }

    private View trackInfo(int position) {
        pick(position, 6);
        // Group 6 starts the lookup. showingTrackInfo turns true when the dialog shows and false
        // after its positive button.
        pump(() -> a.showingTrackInfo);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pump(() -> !a.showingTrackInfo);
        a.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
        // The closed dialog's views still hold the texts last shown, which callers read.
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void listShowsItsTracks() {
        // Three rows: the asset track, the file at FILE and a live stream.
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone one", text(row(0), R.id.title_text));
        assertEquals("A live stream from the stand-in server", text(row(2), R.id.description_text));
        // Before anything plays, the now-playing title is the no_track string.
        assertEquals(a.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void controlsReachTheServiceAndLabelsFollowIt() {
        row(1).performClick();
        pump(audio::isPlaying);
        assertEquals(FILE, audio.getCurrentItem().uri);
        assertEquals("Tone two", text(R.id.track_title));
        // "1:05" comes from the 65000 ms duration that AppHost gives every source.
        assertEquals("1:05", text(R.id.time_total));
        // Advancing the looper 2100 ms lets the position updates run; 2100 / 1000 = 2 s shows as
        // "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
        click(R.id.pause, audio::isPaused);
        assertTrue(shown(R.id.play));
        click(R.id.play, audio::isPlaying);
        assertTrue(shown(R.id.pause));
        // Next from row 1 reaches the live stream in row 2, and prev returns to FILE.
        click(R.id.next, () -> audio.isPlaying() && audio.getCurrentItem().type.isLiveStream());
        assertEquals("Stand-in radio", text(R.id.track_title));
        click(R.id.prev, () -> audio.isPlaying() && FILE.equals(audio.getCurrentItem().uri));
    }

    @Test
    public void stopFromTheMenu() {
        row(0).performClick();
        pump(audio::isPlaying);
        shadowOf(a).clickMenuItem(R.id.stop);
        pump(audio::isStopped);
        // Stopping resets the shown position to zero and brings the play button back.
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatSavedAndShown() {
        // Before any toggle, the shuffle indicator's filter differs from the play button's; after
        // shuffle is on and the screen is recreated, they match.
        assertNotEquals(filter(R.id.play), filter(R.id.indicator_shuffle));
        // One tap on repeat gives ONE_TRACK. Because done is true at once, pump runs a single
        // round.
        click(R.id.indicator_repeat, () -> true);
        click(R.id.indicator_shuffle, () -> true);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", 0);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        // The new screen must read both modes back and redraw the indicators.
        controller.recreate();
        a = controller.get();
        pump(() -> true);
        ImageView repeat = (ImageView) a.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(filter(R.id.play), filter(R.id.indicator_shuffle));
    }

    @Test
    public void shareTextNamesTheTrackAndItsLink() {
        // Group 4 on row 1 starts an ACTION_SEND naming the track and its link.
        pick(1, 4);
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Tone two " + FILE, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoForStreamAssetAndRemoteFile() throws Exception {
        server = AppHost.serve();
        // Through setUp's transform, the asset's retriever source is "asset", so a title
        // registered there is what the asset lookup reads.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_TITLE, "Tagged tone");
        ShadowMediaMetadataRetriever.addMetadata(FILE, METADATA_KEY_ALBUM, "Tones");
        View info = trackInfo(2);
        // Row 2's lookup asks the server, whose answer ends the title text and marks the stream
        // online.
        assertTrue(text(info, R.id.title_text).endsWith("Stand-in Radio - Tones, 440 Hz"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(a.getString(R.string.metadata_status_online)));
        info = trackInfo(0);
        assertEquals("Tagged tone", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info = trackInfo(1);
        // Only an album tag is registered for FILE, and the title shown is still "Tone two".
        assertEquals("Tone two", text(info, R.id.title_text));
        assertEquals("Tones", text(info, R.id.album_text));
    }

    @Test
    public void failedStreamLookupShowsTitleAndIsNotRepeated() throws Exception {
        // The port is free after this line, so the lookup reaches no server.
        AppHost.serve().stop(); // the port is free again: nothing answers the lookup
        View info = trackInfo(2);
        assertEquals("Stand-in radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        server = AppHost.serve();
        // Once the server is back, a second lookup of the same stream still shows no status line.
        assertEquals(View.GONE, trackInfo(2).findViewById(R.id.shoutcast_text).getVisibility());
    }

    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    // The next SetRingtoneService start: the asset track, its folder and the ringtone type.
    private int ringtoneType() {
        // Reads the queued start without pumping, because pump would consume and run it.
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals("tone1.wav", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
        assertEquals("audio58186", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        return set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0);
    }

    @Test
    public void soundsSetThroughThePermissionFlow() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings access is denied, so the first pick must go through the settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        // Group 1 asks in a dialog first; its positive button opens the write-settings screen.
        pick(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pump(() -> true);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Returning with request code 50 after access is allowed makes the screen ask for storage
        // permission with code 1.
        a.onActivityResult(50, 0, null);
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(1, new String[0], new int[] {0});
        // Groups 1, 2 and 3 start SetRingtoneService with types 1, 2 and 4. Once the permissions
        // are held, later picks start it directly.
        assertEquals(1, ringtoneType());
        pick(0, 2);
        assertEquals(2, ringtoneType());
        pick(0, 3);
        assertEquals(4, ringtoneType());
    }

    @Test
    public void cacheEntriesCancelDownloadDeleteAndPlay() throws Exception {
        // Row 2 (the stream) offers no group 11 entry, and row 0 (the asset) no group 12 entry.
        assertNull(entry(2, 11));
        assertNull(entry(0, 12));
        server = AppHost.serve();
        String stream = "http://127.0.0.1:18089/stream";
        cache.queueDownload(stream); // holds the downloader, so the file waits in its queue
        // Waiting for DOWNLOADING makes sure the stream occupies the downloader before FILE is
        // queued.
        pump(() -> cache.getCacheItem(stream).status == CacheItem.Status.DOWNLOADING);
        // Group 12 queues FILE's download and group 13 cancels it.
        pick(1, 12);
        pick(1, 13);
        pump(() -> true); // both reach the downloader while the stream still holds it
        server.stop();
        // Stopping the server ends the stream download, so the downloader reaches the cancelled
        // FILE.
        pump(() -> cache.getCacheItem(FILE).status == CacheItem.Status.CANCELLED);
        server = AppHost.serve();
        pick(1, 12);
        // With the server back, group 12 downloads FILE into the cache.
        pump(() -> cache.getCacheItem(FILE).cached);
        File file = new File(cache.getCacheFilePath(cache.getCacheItem(FILE).fileName));
        assertTrue(file.exists());
        // Group 19 deletes the cached file and clears cached.
        pick(1, 19);
        pump(() -> !file.exists() && !cache.getCacheItem(FILE).cached);
        // Group 11 then plays FILE without streaming.
        pick(1, 11);
        pump(() -> audio.isPlaying());
        assertEquals(FILE, audio.getCurrentItem().uri);
        assertFalse(audio.isStreaming());
    }

    @Test
    public void stateKeptAcrossRecreation() {
        row(1).performClick();
        pump(audio::isPlaying);
        pick(0, 6);
        pump(() -> a.showingTrackInfo);
        // Recreated while playing and with the dialog open, the new screen must re-show that
        // dialog and the now-playing title.
        controller.recreate();
        a = controller.get();
        // the new screen's cache sync marks the row the service streams
        pump(() -> cache.getCacheItem(FILE).status == CacheItem.Status.STREAMING);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone one", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
        assertEquals("Tone two", text(R.id.track_title));
    }
}

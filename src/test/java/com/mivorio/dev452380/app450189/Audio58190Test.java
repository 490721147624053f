/*
 * Drives the Audio58190 activity under Robolectric with the real services and managers from
 * AppHost, and a local server on port 18089 that is shared by the class. The screen's list comes
 * from a feed that loads into six rows and is saved to Audio58190_playlist.json. For that reason
 * launch() always waits for six laid-out rows, and tearDown takes the activity to destroyed. Rows
 * are measured and laid out by hand so that RecyclerView has child views. Context entries are
 * picked by group id by long-pressing the row view itself. Tests that stop the server restart it
 * through serve() in a finally block.
 */
package com.mivorio.dev452380.app450189;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import stubs.StandInServer;

/** Screen Audio58190 as the app joins it: real services and managers, the stand-in server on 18089. */
@RunWith(RobolectricTestRunner.class)
public class Audio58190Test {

    /**
     * Package prefix for the preference file name and the intent extra keys.
     */
    private static final String P = "com.mivorio.dev452380.app450189.";
    private static StandInServer server;

    /**
     * JUnit creates a new test instance for each test method, so each test gets its own AppHost
     * and application.
     */
    private final AppHost host = new AppHost();
    private final Application app = host.app;
    private ActivityController<Audio58190> controller;
    private Audio58190 screen;

    @BeforeClass
    public static void serve() throws Exception {
        server = AppHost.serve();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Clearing the field leaves nothing that refers to the stopped server.
        server = null;
    }

    @Before
    public void setUp() {
        launch();
    }

    @After
    public void tearDown() {
        // Ends the activity's lifecycle so it does not outlive the test; tests that relaunch
        // destroy the old controller first.
        controller.pause().stop().destroy();
    }

    private void launch() {
        controller = Robolectric.buildActivity(Audio58190.class).setup();
        screen = controller.get();
        // Six rows means the feed has been loaded and expanded into the list.
        pumpUntil(() -> rows().size() == 6);
    }

    private void pumpUntil(BooleanSupplier done) {
        host.pump(done);
    }

    /**
     * Measures at an exact 480 by 2000 and lays out, so RecyclerView creates child views. Only
     * laid-out children are counted, so the height must fit all six rows.
     */
    private List<String> rows() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.title_text));
        }
        return titles;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Searches the whole decor view, so labels outside the content view are found too.
     */
    private String label(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private View row(int position) {
        // Lays out first, so the child index equals the adapter position.
        rows();
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    // Long-presses a row and picks the context-menu entry of the group; false when it is absent.
    private boolean choose(int position, int group) {
        // Builds the menu through the row's own createContextMenu, as a long-press does. The first
        // entry with a matching group is handed to the screen, and the result is false when no
        // entry has that group or the screen does not handle it.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return screen.onContextItemSelected(menu.getItem(i));
            }
        }
        return false;
    }

    private boolean option(int id) {
        // Returns whether the screen handled the id.
        return screen.onOptionsItemSelected(new RoboMenuItem(id));
    }

    private void click(int id) {
        // Does not pump; each test pumps with its own condition.
        screen.findViewById(id).performClick();
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    private View dialog() {
        // Waits on the screen's flag, because the dialog is filled after the lookup completes.
        pumpUntil(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private String info(int position, int textId) {
        // Robolectric prepares a managed dialog only when it creates it
        screen.removeDialog(2);
        screen.showingTrackInfo = false;
        // The row must offer an entry in group 6, and the screen must handle it.
        assertTrue(choose(position, 6));
        return text(dialog(), textId);
    }

    @Test
    public void listShowsExpandedFeedAndLoadsItFreshNextTime() {
        // Rows from the feed come first, followed by the three rows with lower-case titles.
        assertEquals("[Tone one, Tone two, Stand-in radio, tone1, tone2, tone3]", rows().toString());
        // The first load writes the playlist file and reports SAVED. A second launch reports FRESH
        // instead.
        assertTrue(new File(app.getFilesDir(), "Audio58190_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio58190_PlaylistManager.readStatus(screen));
        controller.pause().stop().destroy();
        launch();
        assertEquals(PlaylistStatus.FRESH, Audio58190_PlaylistManager.readStatus(screen));
    }

    @Test
    public void refreshExpandsTheFeedAgain() {
        assertTrue(option(R.id.refresh));
        // Refresh drops the status away from SAVED and then back to it, with six rows again.
        pumpUntil(() -> Audio58190_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        assertEquals(6, rows().size());
    }

    @Test
    public void controlsReachTheServiceAndLabelsFollowIt() {
        row(1).performClick();
        pumpUntil(() -> audio().isPlaying());
        assertEquals("Tone two", label(R.id.track_title));
        assertEquals("1:05", label(R.id.time_total));
        click(R.id.pause);
        pumpUntil(() -> audio().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        pumpUntil(() -> audio().isPlaying());
        click(R.id.next);
        // Also waits on the title, because isPlaying is already true before the switch to the next
        // track completes.
        pumpUntil(() -> audio().isPlaying() && audio().getCurrentItem().title.equals("Stand-in radio"));
        assertEquals("Stand-in radio", label(R.id.track_title));
        click(R.id.prev);
        pumpUntil(() -> audio().isPlaying() && audio().getCurrentItem().title.equals("Tone two"));
        assertTrue(option(R.id.stop));
        pumpUntil(() -> audio().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreSavedAndShown() {
        // Shuffle is turned on through the indicator, and repeat through the options menu.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        option(R.id.repeat_mode_single);
        controller.recreate();
        screen = controller.get();
        pumpUntil(() -> rows().size() == 6);
        // After recreation, the shuffle mode is read from preferences and the repeat mode from the
        // service, and the repeat indicator shows the repeat-one drawable.
        assertEquals("SHUFFLE", app.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareSendsTheTrackAndItsLink() {
        // Shares row 1 through the entry in group 4. The text carries the title followed by the
        // remote file's link.
        assertTrue(choose(1, 4));
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Tone two http://127.0.0.1:18089/media/tone2.wav", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoForStreamAssetAndRemoteFile() {
        // The stream dialog shows the station title, a blank line and then the server's song
        // title, with its comma kept.
        server.setSongTitle("Night, song");
        assertEquals("Stand-in radio\n\nNight, song", info(2, R.id.title_text));
        assertTrue(text(dialog(), R.id.shoutcast_text).startsWith("Stream is online"));
        // Maps every file descriptor to the key "asset", so the metadata registered under that key
        // is what the retriever returns for row 0.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        assertEquals("Tone", info(0, R.id.title_text));
        assertEquals("Band", text(dialog(), R.id.artist_text));
        // The remote row is looked up by its URL, so its album comes from this registration while
        // its title stays from the list.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:18089/media/tone2.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        assertEquals("Tones", info(1, R.id.album_text));
        assertEquals("Tone two", text(dialog(), R.id.title_text));
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app-op by its string name through the shadow AppOpsManager.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:write_settings", Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void notificationSoundThroughThePermissionFlow() {
        ShadowEnvironment.setExternalStorageState("mounted");
        writeSettings(AppOpsManager.MODE_ERRORED);
        // While the app-op is errored, the choice in group 2 on row 0 raises a dialog, and -1 is
        // its positive button.
        assertTrue(choose(0, 2));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        // Idling the main looper lets the click's work run, so the settings launch is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // receiveResult delivers the result through the screen's own request code, with -1 as the
        // result code.
        shadowOf(screen).receiveResult(settings, -1, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The test grants exactly what was requested and replies with 0 for each permission, which
        // is PERMISSION_GRANTED.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        // With the permission granted, the pending choice starts SetRingtoneService for row 0 with
        // type 2.
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Tone one", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("audio58190", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        // The stream row accepts the entry in group 3 but shows a toast instead of starting a
        // service.
        assertTrue(choose(2, 3));
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheEntriesDownloadPlayCancelAndDelete() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = "http://127.0.0.1:18089/media/tone2.wav";
        // The stream row has no entry in group 12, while row 1 has one. The test waits for row 1's
        // file to be cached and then for it to be removed again.
        assertFalse(choose(2, 12));
        assertTrue(choose(1, 12));
        pumpUntil(() -> cache.getCacheItem(uri).cached);
        assertTrue(choose(1, 19));
        pumpUntil(() -> !cache.getCacheItem(uri).cached);
        // Group 11 ends with the track both playing and cached.
        assertTrue(choose(1, 11));
        pumpUntil(() -> audio().isPlaying() && cache.getCacheItem(uri).cached);
        assertEquals("Tone two", audio().getCurrentItem().title);
        assertTrue(choose(1, 17));
        pumpUntil(() -> audio().isStopped());
        // Three entries are chosen back to back, and then group 13 is chosen on row 5. The last
        // file must end CANCELLED and not cached.
        assertTrue(choose(3, 12));
        assertTrue(choose(4, 12));
        assertTrue(choose(5, 12));
        assertTrue(choose(5, 13));
        String last = "http://127.0.0.1:18089/media/tone3.wav";
        pumpUntil(() -> cache.getCacheItem(last).status == CacheItem.Status.CANCELLED);
        assertFalse(cache.getCacheItem(last).cached);
    }

    @Test
    public void trackInfoDialogAndListSurviveRecreation() {
        // Recreation must keep the list. Re-showing dialog 2 must present row 1's title again.
        assertEquals("Tone two", info(1, R.id.title_text));
        controller.recreate();
        screen = controller.get();
        pumpUntil(() -> rows().size() == 6);
        screen.showDialog(2); // as the framework restores a managed dialog
        assertEquals("Tone two", text(dialog(), R.id.title_text));
    }

    @Test
    public void failedStatsLookupShowsTitleAndIsNotRepeated() throws Exception {
        // Frees port 18089 so the socket below can take it.
        stopServer();
        // the port hangs up on every request, so the status page can't be read
        try (ServerSocket dead = new ServerSocket(18089, 50, InetAddress.getByName("127.0.0.1"))) {
            // Accepts and closes every connection until the socket is closed, at which point
            // accept throws and the thread ends. The try-with-resources block closes the socket
            // before the finally block restarts the server on the same port.
            new Thread(() -> {
                try {
                    while (true) {
                        dead.accept().close();
                    }
                } catch (IOException e) {
                    // closed
                }
            }).start();
            // Only the title is shown, and the stats view is GONE, not just empty.
            assertEquals("Stand-in radio", info(2, R.id.title_text));
            assertEquals(View.GONE, dialog().findViewById(R.id.shoutcast_text).getVisibility());
        } finally {
            serve();
        }
        // With the server back, the result is still title only, so the failed lookup is not made
        // again.
        assertEquals("Stand-in radio", info(2, R.id.title_text));
        // A second activity is clicked without any pumping, and it answers next with a "No
        // playlist" toast.
        ActivityController<Audio58190> other = Robolectric.buildActivity(Audio58190.class).setup();
        other.get().findViewById(R.id.next).performClick();
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        other.pause().stop().destroy();
    }
}

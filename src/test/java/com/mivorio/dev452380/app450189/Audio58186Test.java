package com.mivorio.dev452380.app450189;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.*;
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
import java.net.BindException;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import stubs.StandInServer;

/** Screen Audio58186 as the app joins it: real services reached by its intents and binders. */
@RunWith(RobolectricTestRunner.class)
public class Audio58186Test {

    private static final String P = "com.mivorio.dev452380.app450189.";
    private static final String FILE = "http://127.0.0.1:18089/media/tone2.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> notRun = new ArrayList<>();
    private StandInServer server;
    private ActivityController<Audio58186> controller;
    private Audio58186 a;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // The host's media: every source prepares with 30 s; an asset's descriptor is known as "asset".
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        cache = bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        audio = bind(AudioService.class, new Intent(P + "audio.action.START", null, app, AudioService.class));
        controller = Robolectric.buildActivity(Audio58186.class).setup();
        a = controller.get();
        pump(() -> audio.getPlaylist() != null);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        DataSource.reset();
    }

    private void serve() throws Exception {
        for (long end = System.currentTimeMillis() + 300000; server == null; Thread.sleep(200)) {
            try {
                server = StandInServer.start(18089, new File("stubs/media"));
            } catch (BindException e) {
                assertTrue("port 18089 busy", System.currentTimeMillis() < end);
            }
        }
    }

    private <T extends Service> T bind(Class<T> type, Intent intent) {
        T service = Robolectric.buildService(type).create().get();
        services.put(type.getName(), service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        return service;
    }

    // Runs the services started so far (binds and SetRingtoneService kept aside) and the main looper until done.
    private void pump(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        do {
            assertTrue("timed out", System.currentTimeMillis() < end);
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                String name = i.getComponent().getClassName(), action = i.getAction();
                if (action == null ? !name.endsWith("Loader") && !name.endsWith("Downloader") : action.endsWith("audio.action.START")) {
                    notRun.add(i);
                    continue;
                }
                Service s = services.get(name);
                if (s == null) {
                    services.put(name, s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
                }
                s.onStartCommand(i, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (!done.getAsBoolean());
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

    private MenuItem entry(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void pick(int position, int group) throws Exception {
        assertTrue(a.onContextItemSelected(entry(position, group)));
        pump(() -> true);
    }

    private void click(int id, BooleanSupplier done) throws Exception {
        a.findViewById(id).performClick();
        pump(done);
    }

    private View trackInfo(int position) throws Exception {
        pick(position, 6);
        pump(() -> a.showingTrackInfo);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        a.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void listShowsItsTracks() {
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone one", text(row(0), R.id.title_text));
        assertEquals("A live stream from the stand-in server", text(row(2), R.id.description_text));
    }

    @Test
    public void controlsReachTheServiceAndLabelsFollowIt() throws Exception {
        row(1).performClick();
        pump(audio::isPlaying);
        assertEquals(FILE, audio.getCurrentItem().uri);
        assertEquals("Tone two", text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
        click(R.id.pause, audio::isPaused);
        assertTrue(shown(R.id.play));
        click(R.id.play, audio::isPlaying);
        assertTrue(shown(R.id.pause));
        click(R.id.next, () -> audio.isPlaying() && audio.getCurrentItem().type.isLiveStream());
        assertEquals("Stand-in radio", text(R.id.track_title));
        click(R.id.prev, () -> audio.isPlaying() && FILE.equals(audio.getCurrentItem().uri));
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        row(0).performClick();
        pump(audio::isPlaying);
        shadowOf(a).clickMenuItem(R.id.stop);
        pump(audio::isStopped);
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatSavedAndShown() throws Exception {
        assertNotEquals(filter(R.id.play), filter(R.id.indicator_shuffle));
        click(R.id.indicator_repeat, () -> true);
        click(R.id.indicator_shuffle, () -> true);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", 0);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        controller.recreate();
        a = controller.get();
        pump(() -> true);
        ImageView repeat = (ImageView) a.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(filter(R.id.play), filter(R.id.indicator_shuffle));
    }

    @Test
    public void shareTextNamesTheTrackAndItsLink() throws Exception {
        pick(1, 4);
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Tone two " + FILE, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoForStreamAssetAndRemoteFile() throws Exception {
        serve();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_TITLE, "Tagged tone");
        ShadowMediaMetadataRetriever.addMetadata(FILE, METADATA_KEY_ALBUM, "Tones");
        View info = trackInfo(2);
        assertTrue(text(info, R.id.title_text).endsWith("Stand-in Radio - Tones, 440 Hz"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(a.getString(R.string.metadata_status_online)));
        info = trackInfo(0);
        assertEquals("Tagged tone", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info = trackInfo(1);
        assertEquals("Tone two", text(info, R.id.title_text));
        assertEquals("Tones", text(info, R.id.album_text));
    }

    @Test
    public void failedStreamLookupShowsTitleAndIsNotRepeated() throws Exception {
        serve();
        server.stop();
        server = null;
        View info = trackInfo(2);
        assertEquals("Stand-in radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        serve();
        assertEquals(View.GONE, trackInfo(2).findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void soundsSetThroughThePermissionFlow() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pick(0, 1);
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        a.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
        pick(0, 2);
        pick(0, 3);
        List<Integer> types = new ArrayList<>();
        for (Intent i : notRun) {
            if (i.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                assertEquals("tone1.wav", ((AudioItem) i.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
                assertEquals("audio58186", i.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
                types.add(i.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
            }
        }
        assertEquals(Arrays.asList(1, 2, 4), types);
    }

    @Test
    public void cacheEntriesCancelDownloadDeleteAndPlay() throws Exception {
        assertNull(entry(2, 11));
        assertNull(entry(0, 12));
        serve();
        String stream = "http://127.0.0.1:18089/stream";
        cache.queueDownload(stream); // holds the downloader until the server stops
        pick(1, 12);
        pick(1, 13);
        pump(() -> cache.getCacheItem(stream).status == CacheItem.Status.DOWNLOADING);
        server.stop();
        server = null;
        pump(() -> cache.getCacheItem(FILE).status == CacheItem.Status.CANCELLED);
        serve();
        pick(1, 12);
        pump(() -> cache.getCacheItem(FILE).cached);
        File file = new File(cache.getCacheFilePath(cache.getCacheItem(FILE).fileName));
        assertTrue(file.exists());
        pick(1, 19);
        pump(() -> !file.exists() && !cache.getCacheItem(FILE).cached);
        pick(1, 11);
        pump(() -> audio.isPlaying());
        assertEquals(FILE, audio.getCurrentItem().uri);
        assertFalse(audio.isStreaming());
    }

    @Test
    public void stateKeptAcrossRecreation() throws Exception {
        row(1).performClick();
        pump(audio::isPlaying);
        pick(0, 6);
        pump(() -> a.showingTrackInfo);
        controller.recreate();
        a = controller.get();
        // the new screen's cache sync marks the row the service streams
        pump(() -> cache.getCacheItem(FILE).status == CacheItem.Status.STREAMING);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone one", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
        assertEquals("Tone two", text(R.id.track_title));
    }
}

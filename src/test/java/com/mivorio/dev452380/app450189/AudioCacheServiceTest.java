package com.mivorio.dev452380.app450189;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.StandInServer;

/**
 * The download cache as the screens use it: AudioCache intents and the bound service, with the
 * services it starts run as Robolectric started them, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Package prefix shared by every action, broadcast and extra name the services use.
     */
    private static final String P = "com.mivorio.dev452380.app450189.";
    private static final String CACHE_FILE = "audio_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name, so pumpUntil reuses one controller, and so one instance, per
     * service.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Records every broadcast in arrival order; tests clear it to look only at what follows an
     * action.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private StandInServer server;
    private AudioCacheService cacheService;

    @Before
    public void setUp() throws Exception {
        // Started per test to serve the files under stubs/media; URLs are built from its
        // getBaseUrl rather than a fixed port.
        server = StandInServer.start(0, new File("stubs/media"));
        IntentFilter filter = new IntentFilter();
        // Every AudioCache answer the tests wait for, plus the downloader's progress and cancel
        // broadcasts.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        // A filter must list every category an intent carries, so adding CATEGORY_DEFAULT lets
        // broadcasts carrying that category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        AudioCacheService.registerCache(CACHE_FILE, null);
        bindAndSelect();
    }

    @After
    public void tearDown() {
        server.stop();
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }

    // As a screen does: bind, take the service from the binder, select the shared cache file.
    private void bindAndSelect() throws Exception {
        bind();
        cacheService.selectFile(CACHE_FILE);
        // Either answer ends the wait; the record is then cleared so tests start from nothing.
        awaitBroadcast("LOADED", "ERROR");
        broadcasts.clear();
    }

    private void bind() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), controller);
        // onBind is called directly with an empty intent, and the binder's serviceRef yields the
        // instance the tests call.
        cacheService = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
    }

    private void send(String action, String uri) {
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
    }

    // Runs the services started so far and delivers local broadcasts until done holds.
    private void pumpUntil(BooleanSupplier done) throws Exception {
        // Ten seconds from the first call; once passed, the assert fails the test with "timed
        // out".
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Drains every queued start, including ones a service started while handling an
            // earlier intent in this loop.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> controller = services.get(name);
                if (controller == null) {
                    // A service not seen before is built and created once, then kept for later
                    // starts and for tearDown.
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                    services.put(name, controller);
                }
                // Flags 0 and start id 1 for every intent; the return value is ignored.
                controller.get().onStartCommand(intent, 0, 1);
            }
            // LocalBroadcastManager delivers on the main looper, so idling it moves broadcasts
            // into the recorder.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives the download threads time between polls.
            Thread.sleep(10);
        }
    }

    // The first AudioCache broadcast heard of the given actions.
    private Intent awaitBroadcast(String... actions) throws Exception {
        // A one-element array lets the lambda hand the match back out.
        final Intent[] found = new Intent[1];
        pumpUntil(() -> {
            // Scans in arrival order, so the earliest matching broadcast wins when several actions
            // are allowed.
            for (Intent intent : broadcasts) {
                for (String action : actions) {
                    if ((P + "AudioCache.broadcast." + action).equals(intent.getAction())) {
                        found[0] = intent;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    private boolean downloadNotificationShown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification) != null;
    }

    private String download(String uri) throws Exception {
        send("DOWNLOAD", uri);
        return awaitBroadcast("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
    }

    @Test
    public void downloadsIntoCacheWithProgressThenAnswersAlreadyInCache() throws Exception {
        String uri = server.getBaseUrl() + "/media/tone1.wav";
        String path = download(uri);

        // 8044 bytes matches both progress totals below, so the whole file arrived.
        assertEquals(8044, new File(path).length());
        // No .part file remains beside the finished one.
        assertFalse(new File(path + ".part").exists());
        // The setup clear leaves the downloader's PROGRESS as the first broadcast, and at the end
        // its done bytes equal its total bytes.
        Intent progress = broadcasts.get(0);
        assertEquals(P + "FileDownloader.broadcast.PROGRESS", progress.getAction());
        assertEquals(8044, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(8044, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        CacheItem item = cacheService.getCacheItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        // The returned path equals the service's path for the item's file name.
        assertEquals(path, cacheService.getCacheFilePath(item.fileName));
        assertFalse(downloadNotificationShown());

        broadcasts.clear();
        send("DOWNLOAD", uri);
        // Both actions end the wait; the next line requires ALREADY_IN_CACHE to have come first,
        // with the same path.
        assertEquals(path, awaitBroadcast("ALREADY_IN_CACHE", "DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(P + "AudioCache.broadcast.ALREADY_IN_CACHE", broadcasts.get(0).getAction());
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void rejectsHtmlAnswerAndLeavesNoFile() throws Exception {
        // This page is answered as text/html, which the cache reports as an ERROR naming that
        // content type.
        String uri = server.getBaseUrl() + "/7.html";
        send("DOWNLOAD", uri);

        Intent error = awaitBroadcast("ERROR");
        assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, cacheService.getCacheItem(uri).status);
        // The cache folder is left with no files.
        assertEquals(0, new File(cacheService.getCachePath()).list().length);
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void cancelsQueuedDownload() throws Exception {
        // The endless live stream holds the downloader, so the file waits in its queue.
        String stream = server.getBaseUrl() + "/stream";
        String uri = server.getBaseUrl() + "/media/tone2.wav";
        // Both queue calls return true for entries not yet queued.
        assertTrue(cacheService.queueDownload(stream));
        assertTrue(cacheService.queueDownload(uri));
        // The cancel is sent while the file is still queued behind the stream.
        cacheService.cancelDownload(uri);
        pumpUntil(() -> cacheService.getCacheItem(stream).status == CacheItem.Status.DOWNLOADING);
        server.stop();

        // Stopping the server ended the stream, which lets the downloader reach the cancelled
        // file; the download notification must also be gone.
        pumpUntil(() -> cacheService.getCacheItem(uri).status == CacheItem.Status.CANCELLED && !downloadNotificationShown());
        int cancelled = 0;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("CANCELLED") && uri.equals(intent.getStringExtra(P + "extra.FROM_URI"))) {
                cancelled++;
            }
        }
        // Exactly one CANCELLED broadcast carries the file's URI.
        assertEquals(1, cancelled);
        assertFalse(new File(cacheService.getFilePath(uri)).exists());
    }

    @Test
    public void cancelWithoutExtrasStopsRunningDownload() throws Exception {
        String stream = server.getBaseUrl() + "/stream";
        assertTrue(cacheService.queueDownload(stream));
        pumpUntil(() -> cacheService.getCacheItem(stream).status == CacheItem.Status.DOWNLOADING);
        // With no FROM_URI extra, the cancel is aimed at the download now running.
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
        // Waits until pumpUntil has handed the cancel intent to the downloader.
        pumpUntil(() -> shadowOf(app).peekNextStartedService() == null);
        server.stop(); // the endless stream ends; the downloader looks at the cancel when it stops
        pumpUntil(() -> cacheService.getCacheItem(stream).status == CacheItem.Status.CANCELLED && !downloadNotificationShown());
    }

    @Test
    public void downloaderNamesFileInTargetFolderAfterTheUrl() throws Exception {
        File folder = new File(cacheService.getCachePath());
        folder.mkdirs();
        // TO_PATH is a folder here, so the downloader names the file from the URL's last segment.
        app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", server.getBaseUrl() + "/media/tone2.wav")
                .putExtra(P + "extra.TO_PATH", folder.getPath()));
        // The wait ends once tone2.wav in that folder holds all 8044 bytes.
        pumpUntil(() -> new File(folder, "tone2.wav").length() == 8044);
    }

    @Test
    public void firstSelectionKeepsEntriesGatheredBeforeIt() throws Exception {
        // Discards the bound service so the next bind makes a fresh one that has not yet selected
        // a file.
        services.remove(AudioCacheService.class.getName()).destroy();
        AudioCacheService.registerCache(CACHE_FILE, null);
        bind();
        String uri = server.getBaseUrl() + "/media/tone2.wav";
        // The size is set before selectFile and must survive the load that follows.
        cacheService.setItemSize(uri, 1234);
        cacheService.selectFile(CACHE_FILE);
        awaitBroadcast("LOADED", "ERROR");
        assertEquals(1234, cacheService.getCacheItem(uri).size);
    }

    @Test
    public void deletesCachedFile() throws Exception {
        String uri = server.getBaseUrl() + "/media/tone3.wav";
        String path = download(uri);
        broadcasts.clear();

        send("DELETE", uri);

        // DELETED carries the removed file's path.
        assertEquals(path, awaitBroadcast("DELETED", "ERROR").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cacheService.getCacheItem(uri).cached);
        // The entry stays in the map; only its cached flag is cleared.
        assertTrue(cacheService.hasCacheItem(uri));
    }

    @Test
    public void savesMapAndLoadsItBack() throws Exception {
        String uri = server.getBaseUrl() + "/media/tone1.wav";
        cacheService.setItemSize(uri, 1234);
        cacheService.setStatus(uri, CacheItem.Status.QUEUED);
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true));
        awaitBroadcast("SAVED");

        // A new process: nothing registered, a fresh service loads the file.
        services.remove(AudioCacheService.class.getName()).destroy();
        AudioCacheService.registerCache(CACHE_FILE, null);
        bindAndSelect();

        CacheItem item = cacheService.getCacheItem(uri);
        // Size and status come back from the saved file through the fresh service.
        assertEquals(1234, item.size);
        assertEquals(CacheItem.Status.QUEUED, item.status);
    }
}

/*
 * Tests three background tasks against local servers and Robolectric's MediaMetadataRetriever
 * shadow. RemoteInfoTask fetches a page, parses comma-separated listener stats and calls onResult,
 * onError then onResult(null), or onCancelled alone; AssetInfoTask and StreamInfoTask read tags
 * from metadata registered with the shadow. A JDK HttpServer on a free port answers /7.html with
 * the current page; every callback appends a line to events, and delivered idles the main looper
 * until at least one line is there.
 */
package com.mivorio.dev452380.app450189;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * Shared between callbacks and delivered, and cleared by delivered after every read.
     */
    private final List<String> events = new ArrayList<String>();
    private HttpServer server;
    /**
     * volatile because the test thread sets it and the server's handler thread reads it.
     */
    private volatile String page;

    @Before
    public void startServer() throws Exception {
        // Port 0 makes the system pick a free port, which streamUrl reads back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUrl() {
        // The server answers only /7.html, so the task is expected to reach that page from this
        // stream URL.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream;stream.mp3";
    }

    private RemoteInfoTask statsTask() {
        return new RemoteInfoTask(new RemoteInfoTask.LoaderCallback() {
            @Override
            public void onResult(ListenerStats s) {
                // One comma-separated line per result in field order, or "result null" when the
                // result is null.
                events.add(s == null ? "result null" : s.currentListeners + "," + s.status + ","
                        + s.peakListeners + "," + s.maxListeners + "," + s.uniqueListeners + ","
                        + s.bitrate + "," + s.getSongTitle());
            }

            @Override
            public void onError(String html, int code) {
                events.add("error " + code + " " + html);
            }

            @Override
            public void onCancelled() {
                events.add("cancelled");
            }
        });
    }

    private TrackInfoTask.Listener tagListener() {
        return new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfo(String title, String artist, String album, String year) {
                events.add(title + "|" + artist + "|" + album + "|" + year);
            }
        };
    }

    /** Runs the main looper until the task has delivered, then returns what it delivered. */
    private List<String> delivered() throws InterruptedException {
        // Polls for up to 500 × 20 ms, about 10 s, and stops at the first idle that leaves any
        // event.
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> result = new ArrayList<String>(events);
        events.clear();
        return result;
    }

    @Test
    public void statsReadFromStandInServer() throws Exception {
        StandInServer radio = StandInServer.start(0, new File("stubs/media"));
        HttpURLConnection listener = (HttpURLConnection) new URL(radio.getBaseUrl() + "/stream").openConnection();
        try {
            // Reading one byte keeps a listener connected while the stats are fetched, matching
            // the first field "1".
            listener.getInputStream().read();
            statsTask().execute(radio.getBaseUrl() + "/stream");
            assertEquals(Arrays.asList("1,1,1,32,1,64,Stand-in Radio - Tones, 440 Hz"), delivered());
        } finally {
            listener.disconnect();
            radio.stop();
        }
    }

    @Test
    public void unusablePageGivesErrorThenNullResult() throws Exception {
        // The non-numeric third field "x" is expected to give error code -3 with the page, then a
        // null result.
        page = "<html><body>3,1,x,32,2,128,Song</body></html>";
        statsTask().execute(streamUrl());
        assertEquals(Arrays.asList("error -3 " + page, "result null"), delivered());

        // A page with only three fields gives code -1.
        page = "<html><body>3,1,5</body></html>";
        statsTask().execute(streamUrl());
        assertEquals(Arrays.asList("error -1 " + page, "result null"), delivered());

        // With the server stopped the fetch fails: code -2, no page, then a null result.
        server.stop(0);
        statsTask().execute(streamUrl());
        assertEquals(Arrays.asList("error -2 null", "result null"), delivered());
    }

    @Test
    public void cancelDeliversOnlyCancelled() throws Exception {
        page = "<html><body>3,1,5,32,2,128,Song</body></html>";
        RemoteInfoTask task = statsTask();
        task.execute(streamUrl());
        // Cancelling right after execute is expected to produce only onCancelled, with no result
        // or error.
        task.cancel(true);
        assertEquals(Arrays.asList("cancelled"), delivered());
    }

    @Test
    public void tagsReadForAssetAndUrl() throws Exception {
        File file = File.createTempFile("tone", ".wav");
        file.deleteOnExit();
        // The bytes are never parsed; the shadow looks up metadata by the data source made from
        // this descriptor, offset and length.
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        new AssetInfoTask(tagListener()).execute(afd);
        // Tags with no registered value reach the listener as null, shown here as "null".
        assertEquals(Arrays.asList("Tone|Band|null|2001"), delivered());

        String url = "http://127.0.0.1:18089/media/tone2.wav";
        // The metadata is keyed on the URL string itself, so nothing is fetched from port 18089.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        new StreamInfoTask(tagListener()).execute(url);
        assertEquals(Arrays.asList("null|null|Tones|null"), delivered());

        // setDataSource throws for this path, and the task is still expected to report all four
        // tags as null instead of skipping the callback.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/missing.mp3"),
                new IllegalArgumentException());
        new StreamInfoTask(tagListener()).execute("/missing.mp3");
        assertEquals(Arrays.asList("null|null|null|null"), delivered());
    }
}

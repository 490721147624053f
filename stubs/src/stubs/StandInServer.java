/*
 * Stand-in for the outside servers the app talks to, which can't be had here: the podcast host (an RSS feed
 * and its audio files) and a SHOUTcast v1 radio server (a live stream and its /7.html status page).
 * It does their work for real over HTTP on this machine, from the audio files of one folder:
 *   /media/<file>  the folder's files, with their Content-Type and Content-Length
 *   /feed.xml      an RSS 2.0 podcast feed with one item per audio file (enclosure url, length, type)
 *   /stream        an endless live stream, looping the folder's first audio file
 *   /7.html        the status line: current listeners, status, peak, max, unique listeners, bitrate, song title
 * Run: java stubs/src/stubs/StandInServer.java [port, default 18089] [folder, default stubs/media]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    /**
     * Used only as the maximum on the status page: this stub never turns a listener away once 32
     * are connected, whereas a SHOUTcast server refuses listeners past its maximum.
     */
    private static final int MAX_LISTENERS = 32;

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File folder;
    private final Set<String> listenerAddresses = new HashSet<>();
    private volatile boolean running = true;
    private volatile String songTitle = "Stand-in Radio - Tones, 440 Hz";
    private int currentListeners;
    private int peakListeners;

    private StandInServer(int port, File folder) throws IOException {
        this.folder = folder;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/media/", this::serveFile);
        http.createContext("/feed.xml", this::serveFeed);
        http.createContext("/stream", this::serveStream);
        http.createContext("/7.html", this::serveStatus);
        http.setExecutor(executor);
    }

    /** Starts a server on the port (0 for any free one) for the audio files of the folder. */
    public static StandInServer start(int port, File folder) throws IOException {
        StandInServer server = new StandInServer(port, folder);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The song title that the status page reports for the live stream. */
    public void setSongTitle(String title) {
        songTitle = title;
    }

    public void stop() {
        running = false;
        http.stop(0);
        executor.shutdownNow();
    }

    private File[] audioFiles() {
        File[] files = folder.listFiles((dir, name) -> mimeType(name).startsWith("audio/"));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static String mimeType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".wav")) {
            return "audio/x-wav";
        } else if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (lower.endsWith(".png")) {
            return "image/png";
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/media/".length());
        File file = new File(folder, name);
        if (name.isEmpty() || name.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, mimeType(name), Files.readAllBytes(file.toPath()));
    }

    private void serveFeed(HttpExchange exchange) throws IOException {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        StringBuilder xml = new StringBuilder()
                .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n")
                .append("<title>Stand-in Podcast</title>\n")
                .append("<link>").append(base).append("/feed.xml</link>\n")
                .append("<description>Tones served by the stand-in podcast host</description>\n")
                .append("<itunes:author>Stand-in Host</itunes:author>\n")
                .append("<itunes:image href=\"").append(base).append("/media/cover.png\"/>\n");
        for (File file : audioFiles()) {
            String name = file.getName();
            xml.append("<item>\n<title>").append(name.substring(0, name.lastIndexOf('.'))).append("</title>\n")
                    .append("<description>Episode ").append(name).append("</description>\n")
                    .append("<enclosure url=\"").append(base).append("/media/").append(name)
                    .append("\" length=\"").append(file.length())
                    .append("\" type=\"").append(mimeType(name)).append("\"/>\n</item>\n");
        }
        xml.append("</channel>\n</rss>\n");
        send(exchange, 200, "application/rss+xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        File[] files = audioFiles();
        if (files.length == 0) {
            send(exchange, 404, "text/plain", "no stream".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] audio = Files.readAllBytes(files[0].toPath());
        exchange.getResponseHeaders().set("Content-Type", mimeType(files[0].getName()));
        exchange.getResponseHeaders().set("icy-name", "Stand-in Radio");
        exchange.sendResponseHeaders(200, 0);
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            // The whole file is written once a second, whatever its length, so the data rate
            // follows the file size, whereas a SHOUTcast server paces the stream at its bitrate.
            while (running) {
                out.write(audio);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stops
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            exchange.close();
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        File[] files = audioFiles();
        int bitrate = 0;
        if (files.length > 0) {
            // the byte rate of a WAV file stands in its header
            byte[] header = Arrays.copyOf(Files.readAllBytes(files[0].toPath()), 32);
            int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
            bitrate = byteRate * 8 / 1000;
        }
        String line;
        synchronized (this) {
            // The status field is 1 whenever the folder holds an audio file, whereas on a
            // SHOUTcast server it tells whether a source is feeding the stream.
            line = currentListeners + "," + (files.length > 0 ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                    + listenerAddresses.size() + "," + bitrate + "," + songTitle;
        }
        send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        File folder = new File(args.length > 1 ? args[1] : "stubs/media");
        StandInServer server = start(port, folder);
        System.out.println("Stand-in server on " + server.getBaseUrl() + " serving " + folder);
    }
}

/*
 * Models an ordered list of AudioItem tracks with a current position, an optional shuffled play
 * order and repeat rules. Two helpers go with it: Builder assembles a list from parallel resource
 * arrays and RSS feeds on a worker thread, and PlaylistStore saves a list to a JSON file and
 * restores it. next and previous turn play positions into list indexes through playIndexAt.
 * Builder and PlaylistStore share the LoadState enum, and in both a CANCELLED state set from
 * another thread stops the work.
 */
package com.mivorio.dev452380.app450189;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks a screen shows and AudioService plays. getItem, getCurrentIndex and the other
 * indexes follow the list (display) order; next and previous follow the play order, which is the
 * shuffled order under ShuffleMode.SHUFFLE and the list order otherwise.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** AUTOMATIC: the tracks come from the app's resource arrays and the feeds they name. */
    public enum SourceType { AUTOMATIC }

    /** AUTOMATIC: the advance at the end of a track; MANUAL: the user asked for the next track. */
    public enum AddMode { AUTOMATIC, MANUAL }

    /** The owning screen's class name. */
    public String id;
    /** A fixed name per screen; with id it identifies the list across instances. */
    public String name;
    public String creator;
    public String image;
    public String annotation;
    public String location;
    /** Assets folder of the asset tracks; null when they name their full asset path. */
    public String folder;
    public SourceType sourceType;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** When the tracks were built (epoch ms); kept unchanged through save and load. */
    long timestamp;

    private final List<AudioItem> items;
    /**
     * -1 means no current track; every method that sets it leaves either -1 or a valid index.
     */
    private int currentIndex = -1;
    /** Play order under SHUFFLE: list indexes; null until shuffled. */
    private int[] order;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any index out of range, -1 included, clears the selection instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // Index -1 is never reported as current, even when there is no current track.
        return index != -1 && index == currentIndex;
    }

    /** The URI of the track at index, the key of its cache entry; null when out of range. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** The list index of this very item instance; -1 when absent. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Items are compared by reference, so an equal item from another list is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // The first track with that URI wins; a null URI finds nothing.
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The list index at position pos of the play order. */
    private int playIndexAt(int pos) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The order is drawn on first use and drawn again whenever its length no longer
            // matches the list, so switching to SHUFFLE needs no explicit shuffle() call.
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            // pos must lie in 0..size-1; the callers here pass only such positions.
            return order[pos];
        }
        // In list order, a play position is the list index itself.
        return pos;
    }

    /** Position of the current track in the play order; -1 when there is none. */
    private int playPosition() {
        if (currentIndex == -1) {
            return -1;
        }
        // The scan walks the play positions: in list order it finds currentIndex itself, and under
        // SHUFFLE it finds the current track's place in the drawn order.
        for (int pos = 0; pos < items.size(); pos++) {
            if (playIndexAt(pos) == currentIndex) {
                return pos;
            }
        }
        return -1;
    }

    /**
     * Moves to the previous track in play order, from the first to the last. With no current
     * track it selects the last.
     */
    public void previous() {
        int count = items.size();
        if (count == 0) {
            return;
        }
        int pos = playPosition();
        // Example with three tracks in list order: current 0 is position 0, so index 2, the last
        // track, is chosen. No current track gives position -1, which also picks the last.
        currentIndex = playIndexAt(pos > 0 ? pos - 1 : count - 1);
    }

    /**
     * Moves to the next track in play order. MANUAL always moves, from the last track to the
     * first. AUTOMATIC follows the repeat mode: ONE_TRACK stays on the track, ALL_TRACKS wraps to
     * the first, OFF leaves no current track (index -1) after the last.
     */
    public void next(AddMode mode) {
        int count = items.size();
        if (count == 0) {
            return;
        }
        // Repeating one track holds only when there is a current track; with none, the call falls
        // through and picks the first.
        if (mode == AddMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        int pos = playPosition();
        // With no current track pos is -1, so pos + 1 is 0 and the first track in play order is
        // chosen. Example with three tracks in list order, current 2, AUTOMATIC and OFF: position
        // 2 has no successor, so the selection is cleared; MANUAL would go to index 0.
        if (pos + 1 < count) {
            currentIndex = playIndexAt(pos + 1);
        } else if (mode == AddMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playIndexAt(0);
        } else {
            currentIndex = -1;
        }
    }

    /** Draws a new play order; the current track comes first, so all others follow it. */
    public void shuffle() {
        int count = items.size();
        int[] shuffled = new int[count];
        for (int i = 0; i < count; i++) {
            shuffled[i] = i;
        }
        Random random = new Random();
        // Fisher-Yates: each step swaps slot i with a random slot from 0 to i, which gives every
        // order the same chance.
        for (int i = count - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int tmp = shuffled[i];
            shuffled[i] = shuffled[j];
            shuffled[j] = tmp;
        }
        // The current index is then swapped into slot 0. Example: a drawn [2, 0, 1] with current 1
        // becomes [1, 0, 2]. With no current track (-1) nothing matches, and the drawn order stays
        // as it is.
        for (int i = 0; i < count; i++) {
            if (shuffled[i] == currentIndex) {
                shuffled[i] = shuffled[0];
                shuffled[0] = currentIndex;
                break;
            }
        }
        // An empty list gets an empty order. Each call draws from a new Random.
        order = shuffled;
    }

    /** The same list: same id and name, whatever the instance. False for null. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && same(id, other.id) && same(name, other.name);
    }

    /** This very instance. */
    public boolean isIdentical(Object other) {
        return this == other;
    }

    /** The other list plays in the same shuffled order (always true for this very instance). */
    public boolean hasSameOrder(Playlist other) {
        // This list must have an order: two lists that were never shuffled compare false unless
        // they are the same instance. Arrays.equals also gives false when only the other order is
        // null.
        return this == other || (other != null && order != null && Arrays.equals(order, other.order));
    }

    public static void checkState() {
    }

    /** Whether the arrays name an expandable entry (a feed), so the list needs EXPAND. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // The check stops at the shorter array; entries past its end are not looked at.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromWord(types[i], files[i]) == AudioItem.TrackType.EXPANDABLE) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(String a, String b) {
        // Null-safe equality: two nulls count as equal.
        return a == null ? b == null : a.equals(b);
    }

    private static String at(String[] array, int i) {
        // A missing or shorter array yields null, so the titles and descriptions arrays may have
        // fewer entries than files.
        return array != null && i < array.length ? array[i] : null;
    }

    /**
     * Builds a Playlist from the parallel resource arrays. addTracks fetches the feeds of
     * expandable entries on the calling (worker) thread; cancel() may be called from another
     * thread and stops the work between tracks.
     */
    public static class Builder {
        public String id;
        public String name;
        public String creator;
        public String image;
        public String annotation;
        public String location;
        public SourceType sourceType;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;

        private String folder;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Declared volatile because cancel() comes from another thread, while the worker reads the
         * state between entries and at each feed event.
         */
        private volatile PlaylistStore.LoadState state = PlaylistStore.LoadState.PENDING;
        /**
         * Set only by addTracks, on the worker thread, when a feed cannot be fetched or parsed.
         * Once set, build() returns null.
         */
        private boolean failed;

        /** A builder for the given screen; its class name is the default id. */
        public Builder(Context context) {
            // name stays null with this constructor.
            this.id = context.getClass().getName();
        }

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the arrays without network access; expandable entries are left out. */
        public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // files drives the loop, and the other arrays are read through at(), so they may be
            // shorter. The builder's load state is not touched here.
            for (int i = 0; i < files.length; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromWord(at(types, i), files[i]);
                if (type != AudioItem.TrackType.EXPANDABLE) {
                    add(files[i], at(titles, i), at(descriptions, i), type);
                }
            }
            return this;
        }

        /**
         * Adds the tracks of the arrays; each expandable entry is a podcast feed URL whose
         * enclosures become file tracks, and its channel fills creator, image, annotation and
         * location. A feed that cannot be read makes build() return null.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING moves to RUNNING, so a cancel made before this call is kept and the
            // loop below adds nothing.
            if (state == PlaylistStore.LoadState.PENDING) {
                state = PlaylistStore.LoadState.RUNNING;
            }
            // The cancel check runs before each entry. A feed that fails is logged and marks the
            // build failed, but the remaining entries are still added.
            for (int i = 0; files != null && i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromWord(at(types, i), files[i]);
                if (type == AudioItem.TrackType.EXPANDABLE) {
                    try {
                        addFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    add(files[i], at(titles, i), at(descriptions, i), type);
                }
            }
            return this;
        }

        /**
         * An asset entry "dir/file.wav" sets the list's folder to "dir" and keeps "file.wav" as
         * its URI; an asset in another folder keeps its full path.
         */
        private void add(String file, String title, String description, AudioItem.TrackType type) {
            String uri = file;
            if (type == AudioItem.TrackType.ASSET) {
                int slash = file.lastIndexOf('/');
                // The first asset with a folder fixes the list's folder; a name whose only slash
                // comes first keeps its full path. Example: "sounds/a.wav", "sounds/b.wav" and
                // "other/c.wav" give folder "sounds" and the URIs "a.wav", "b.wav" and
                // "other/c.wav".
                if (slash > 0) {
                    String dir = file.substring(0, slash);
                    if (folder == null) {
                        folder = dir;
                    }
                    if (dir.equals(folder)) {
                        uri = file.substring(slash + 1);
                    }
                }
            }
            items.add(new AudioItem(uri, title, description, type));
        }

        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            try {
                // Any status other than 200 fails the feed, and the status goes into the message.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Feed " + feedUrl + ": HTTP " + conn.getResponseCode());
                }
                InputStream in = conn.getInputStream();
                try {
                    parseFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                conn.disconnect();
            }
        }

        /** Reads an RSS 2.0 channel: its metadata and one file track per item enclosure. */
        private void parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // Tags are matched with their prefix, as in "itunes:author".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding leaves the parser to find the encoding from the document itself.
            parser.setInput(in, null);
            String channelTitle = null, channelAuthor = null;
            String title = null, description = null, author = null, date = null, url = null;
            boolean inItem = false, inImage = false;
            // The cancel check runs at every parser event, so a cancel stops mid-feed and keeps
            // the items already added.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("item".equals(tag)) {
                        inItem = true;
                        // Each item starts with cleared fields, so no value from the previous item
                        // carries over.
                        title = description = author = date = url = null;
                    } else if ("image".equals(tag)) {
                        inImage = true;
                    } else if ("itunes:image".equals(tag) && !inItem) {
                        // An itunes:image outside items always replaces the list image, while
                        // image/url below only fills it when it is empty, so which one wins
                        // depends on their order in the channel.
                        image = parser.getAttributeValue(null, "href");
                    } else if ("enclosure".equals(tag) && inItem) {
                        url = parser.getAttributeValue(null, "url");
                    } else if (inItem) {
                        if ("title".equals(tag)) {
                            // nextText reads the element's text and throws when the element holds
                            // child tags; that exception fails the whole feed.
                            title = parser.nextText();
                        } else if ("description".equals(tag) || ("itunes:summary".equals(tag) && description == null)) {
                            description = parser.nextText();
                        } else if ("itunes:author".equals(tag)) {
                            author = parser.nextText();
                        } else if ("pubDate".equals(tag)) {
                            date = parser.nextText();
                        }
                    } else if (inImage) {
                        if ("url".equals(tag) && image == null) {
                            image = parser.nextText();
                        }
                    } else if ("title".equals(tag)) {
                        channelTitle = parser.nextText();
                    } else if ("link".equals(tag)) {
                        location = parser.nextText();
                    } else if ("description".equals(tag)) {
                        annotation = parser.nextText();
                    } else if ("itunes:author".equals(tag)) {
                        channelAuthor = parser.nextText();
                        creator = channelAuthor;
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("image".equals(parser.getName())) {
                        inImage = false;
                    } else if ("item".equals(parser.getName())) {
                        inItem = false;
                        // An item with no enclosure url adds no track.
                        if (url != null) {
                            AudioItem item = new AudioItem(url, title, description, AudioItem.TrackType.FILE);
                            // The channel author is used only if its tag came before this item,
                            // because the feed is read in one pass.
                            item.artist = author != null ? author : channelAuthor;
                            item.album = channelTitle;
                            Matcher matcher = date == null ? null : YEAR.matcher(date);
                            // The year is the first run of exactly four digits standing alone in
                            // the date text. Shorter numbers such as a day or an hour don't match,
                            // and no match leaves year null.
                            item.year = matcher != null && matcher.find() ? matcher.group() : null;
                            items.add(item);
                        }
                    }
                }
            }
        }

        private static final Pattern YEAR = Pattern.compile("\\b\\d{4}\\b");

        /** The list as built so far; null when a feed could not be read. A cancel stays set. */
        public Playlist build() {
            // Unless a cancel is set, failed chooses between FAILED and FINISHED. The state is
            // updated even though a failed build returns null.
            if (state != PlaylistStore.LoadState.CANCELLED) {
                state = failed ? PlaylistStore.LoadState.FAILED : PlaylistStore.LoadState.FINISHED;
            }
            if (failed) {
                return null;
            }
            // The items are copied, so later adds to the builder don't reach this list. A
            // cancelled builder still returns the tracks gathered so far.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.name = name;
            playlist.creator = creator;
            playlist.image = image;
            playlist.annotation = annotation;
            playlist.location = location;
            playlist.folder = folder;
            playlist.sourceType = sourceType;
            // Null modes keep the Playlist defaults, OFF and SEQUENTIAL.
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            // This build time is the timestamp that PlaylistStore writes and reads back.
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }

        public void cancel() {
            // Writes the volatile state; the worker sees it at its next check.
            state = PlaylistStore.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistStore.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistStore.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStore.LoadState.RUNNING;
        }
    }

    /**
     * Reads and writes a Playlist as JSON in a file of the app's private storage. Loading has
     * two phases: open reads the file and its timestamp, so the caller can reject a stale list,
     * and getPlaylist then builds the list.
     *
     * The timestamp is the time the list's tracks were built (Builder.build), not the time of the
     * save: the screens save after every load and on every stop, so a save-time stamp would keep
     * an expandable list from ever turning stale while the screen is used. With the build time,
     * the list is expanded from its feeds again once it is older than the max age.
     */
    public static class PlaylistStore {
        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread may set CANCELLED here; begin() and the read loop
         * in open() check for it.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** Build time of the stored list, readable after open. */
        public long timestamp;

        /**
         * Set by the PlaylistStore(Playlist) constructor for save, or by open.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp; FileNotFoundException when there is none, another
         * IOException when it holds no playlist.
         */
        public void open(Context context, String filename) throws IOException {
            // A store that is already cancelled reads nothing, and getPlaylist then returns null.
            if (!begin()) {
                return;
            }
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The whole file is gathered in memory first and then decoded as UTF-8, the same
                // encoding save writes.
                for (int read; (read = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, read);
                }
                // Returning here leaves the state CANCELLED and the list unset.
                if (isCancelled()) {
                    return;
                }
                JSONObject file = new JSONObject(bytes.toString("UTF-8"));
                timestamp = file.getLong("timestamp");
                playlist = fromJson(file.getJSONObject("playlist"));
                // The file's timestamp is copied into the list, so saving it again keeps the
                // original build time.
                playlist.timestamp = timestamp;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            } finally {
                in.close();
            }
        }

        /** The list read by open; null when open did not succeed or the load was cancelled. */
        public Playlist getPlaylist(Context context) {
            // Only a successful open leaves the state RUNNING. This call moves it to FINISHED, so
            // a second call returns null.
            if (state != LoadState.RUNNING) {
                return null;
            }
            state = LoadState.FINISHED;
            return playlist;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(opt(track, "uri"), opt(track, "title"), opt(track, "description"),
                        AudioItem.TrackType.fromWord(opt(track, "type"), opt(track, "uri")));
                item.artist = opt(track, "artist");
                item.album = opt(track, "album");
                item.year = opt(track, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = opt(json, "id");
            playlist.name = opt(json, "name");
            playlist.creator = opt(json, "creator");
            playlist.image = opt(json, "image");
            playlist.annotation = opt(json, "annotation");
            playlist.location = opt(json, "location");
            playlist.folder = opt(json, "folder");
            // repeatMode, shuffleMode and the shuffled order are not in the file, so a loaded list
            // starts with OFF, SEQUENTIAL, no order and currentIndex -1.
            String sourceType = opt(json, "sourceType");
            playlist.sourceType = sourceType == null ? null : SourceType.valueOf(sourceType);
            return playlist;
        }

        /** Writes the list given to the constructor, with its build time. */
        public void save(Context context, String filename) throws IOException {
            // save needs the list given to the PlaylistStore(Playlist) constructor.
            begin();
            try {
                JSONObject json = new JSONObject();
                // put with a null value leaves the key out, and opt reads a missing key back as
                // null.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("creator", playlist.creator);
                json.put("image", playlist.image);
                json.put("annotation", playlist.annotation);
                json.put("location", playlist.location);
                json.put("folder", playlist.folder);
                json.put("sourceType", playlist.sourceType == null ? null : playlist.sourceType.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("type", item.type == null ? null : item.type.name().toLowerCase(java.util.Locale.US));
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                JSONObject file = new JSONObject();
                file.put("timestamp", playlist.timestamp);
                file.put("playlist", json);
                // MODE_PRIVATE replaces any earlier file of that name instead of appending to it.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(file.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoadState.FINISHED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Cannot write playlist " + filename, e);
            }
        }

        private boolean begin() {
            // A cancel is never overwritten; any other state moves to RUNNING.
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = LoadState.RUNNING;
            return true;
        }

        private static String opt(JSONObject json, String key) {
            // isNull is checked first, so a missing key or a JSON null gives null rather than
            // text.
            return json.isNull(key) ? null : json.optString(key, null);
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }
}

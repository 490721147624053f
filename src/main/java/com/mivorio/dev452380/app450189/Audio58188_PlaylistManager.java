/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with the getActionPrefix
 * string. LOAD reads a stored playlist through Playlist.PlaylistStore and keeps it in the static
 * loadedPlaylist. EXPAND builds a new playlist from that one plus four string-array resources and
 * replaces it. SAVE writes loadedPlaylist to a file, so EXPAND and SAVE need an earlier successful
 * LOAD or a setLoadedPlaylist call. Every status change is also written to private
 * SharedPreferences, where readStatus and the is* helpers poll it; a CANCEL intent is acted on in
 * onStartCommand rather than in the worker queue.
 */
package com.mivorio.dev452380.app450189;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio58188_PlaylistManager extends IntentService {
    /**
     * Static so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty; EXPAND and SAVE read it, and a successful LOAD or EXPAND replaces it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Set only by the CANCEL branch of onStartCommand, on the main thread, and read on the worker
     * thread, which is why it is volatile.
     */
    private volatile boolean cancelled;

    /**
     * Holds the store and builder in use so that onStartCommand and onDestroy, on another thread,
     * can mark them cancelled mid-operation.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.Builder expander;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio58188_PlaylistManager() {
        super("Audio58188_PlaylistManager");
    }

    /**
     * Creates an intent that loads the given playlist file. The maximum age
     * is set to zero, so a saved playlist of any age is accepted.
     *
     * @param context  The current context.
     * @param filename The name of the playlist.
     * @return An Intent that can be started with a call to
     *         Context.startService(Intent intent).
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        final Intent intent = new Intent(
                context, Audio58188_PlaylistManager.class);
        intent.setAction(Audio58188_PlaylistManager.getActionPrefix() + "action.LOAD");
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME", filename);
        // Passing 0L replaces the one-day default (24 * 60 * 60 * 1000 = 86,400,000 ms) that
        // onHandleIntent uses when this extra is absent.
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }


    /**
     * Returns a playlist only when the stored copy opens and is fresh enough, and then sets FRESH.
     * Otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field rather than a local so a concurrent CANCEL can set its state while
        // open runs.
        store = new Playlist.PlaylistStore();

        if (store != null) {
            try {
                final long millisNow = System.currentTimeMillis();

                store.open(this, filename);
                // A cancelled open leaves the status as it was, usually LOADING, and returns null;
                // a failed one sets ERROR_LOADING.
                if (!store.isCancelled() && !store.hasFailed()) {
                    // A saved playlist older than maxAgeMillis is stale;
                    // a maxAgeMillis of zero or less accepts any age.
                    long age = millisNow - store.timestamp;
                    // With maxAgeMillis 86,400,000, a save 3,600,000 ms old passes. A timestamp
                    // later than millisNow gives a negative age and counts as stale unless
                    // maxAgeMillis is zero or less.
                    if ((maxAgeMillis <= 0)
                            || ((age >= 0)
                            && (age <= maxAgeMillis))) {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written. valueOf throws IllegalArgumentException
     * for a string that names no constant, and this class writes only constant names, through
     * putStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev452380.app450189.Audio58188.PlaylistManager", MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains("STATUS"))) {
            playlistStatus = PlaylistStatus.valueOf(
                    prefs.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev452380.app450189.Audio58188.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE works on, without a LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Only a non-null playlist, a non-empty filename and a save that completes reach SAVED and
     * return early. Every other path falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if ((filename != null)
                    && !("".equals(filename))) {
                setStatus(PlaylistStatus.SAVING);
                store = new Playlist.PlaylistStore(playlist);
                if (store == null) {
                    return;
                }
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }

    /**
     * Updates the field before persisting it, so a broadcast built right after reads the same
     * status that other components see through readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Build the intent
        Intent intent = new Intent();

        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev452380.app450189.Audio58188.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the stored status is in place before the
                // broadcast that usually follows; this runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Sends whatever status is current, so callers must call setStatus before this. Null filename
     * or playlistId extras are simply left out.
     */
    private void broadcastError(String filename, String playlistId) {
        // Build the intent
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.STATUS",
                status.name());

        if (filename != null) {
            intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME",
                    filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they answer even when no
     * service instance exists. EXPANDING counts as loading in isLoading and as saving in isSaving.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store being saved is left to finish. Only a store that is pending or running for a
        // load is marked cancelled, along with any active builder.
        if (status != PlaylistStatus.SAVING) {
            if ((store != null)
                    && (store.isPending() || (store.isRunning()))) {
                store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
        }
        if ((expander != null)
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles load, expand and save requests.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is missing; createLoadIntent always supplies
                // 0, which accepts any age.
                final long maxAgeMillis =
                        intent.getLongExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                24 * 60 * 60 * 1000L);
                // A null or empty name fails at once with ERROR_LOADING, before any store is
                // created.
                if ((filename == null)
                        || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist =
                        loadPlaylist(filename, maxAgeMillis);
                // Combines the service-wide cancel flag with the cancelled state of the current
                // store and of any builder this instance has created. Any of them turns the result
                // into CANCELLED_LOADING, even if a playlist was returned.
                final boolean loadsAborted = ((cancelled)
                        || ((store != null)
                        && (store.isCancelled()))
                        || ((expander != null)
                        && (expander.isCancelled())));
                if (loadsAborted) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        // Build the intent
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(
                                getActionPrefix()
                                        + "broadcast.PLAYLIST_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast, so receivers that call getLoadedPlaylist on
                        // PLAYLIST_LOADED see the new playlist.
                        Audio58188_PlaylistManager.loadedPlaylist = playlist;

                        resultIntent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME",
                                filename);
                        resultIntent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                    return;
                } else {
                    // The playlist could not be loaded
                    final Intent result = new Intent();

                    result.setAction(getActionPrefix()
                            + "broadcast.PLAYLIST_NOT_LOADED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                    // when the open was cancelled.
                    result.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.STATUS",
                            status.name());

                    result.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME",
                            filename);

                    broadcastManager.sendBroadcast(result);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // EXPAND works on whatever loadedPlaylist holds when the request is reached, and
                // fails with ERROR_EXPANDING when it is null.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = loadedPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // Each resource id defaults to 0 when its extra is missing. The four arrays are
                // read together and passed to addTracks as parallel inputs.
                final int filesResId = intent.getIntExtra(
                        "com.mivorio.dev452380.app450189.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra(
                        "com.mivorio.dev452380.app450189.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra(
                        "com.mivorio.dev452380.app450189.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra(
                        "com.mivorio.dev452380.app450189.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String saveFilename = intent.getStringExtra(
                        "com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test, so a save request with no name
                // still reaches savePlaylist, which then sets ERROR_SAVING.
                final boolean saveRequired = ((!"".equals(saveFilename))
                        && (intent.getBooleanExtra(
                        "com.mivorio.dev452380.app450189.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder starts from the loaded playlist's id and name and copies
                        // creator, image, annotation and location. Only the tracks come from the
                        // resource arrays.
                        expander = new Playlist.Builder(
                                playlist.id,
                                playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.creator = playlist.creator;
                            expander.image = playlist.image;
                            expander.annotation = playlist.annotation;
                            expander.location = playlist.location;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A CANCEL on the main thread can cancel the builder while build runs, so this
                // check comes after building and before any success is reported.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        // Build the intent
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(
                                getActionPrefix()
                                        + "broadcast.PLAYLIST_EXPANDED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaces the loaded playlist before broadcasting, so a later SAVE writes
                        // the expanded version.
                        loadedPlaylist = expandedPlaylist;

                        resultIntent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);

                        broadcastManager.sendBroadcast(resultIntent);
                    }
                    // Saving happens after the EXPANDED broadcast, so the final stored status
                    // becomes SAVED or ERROR_SAVING rather than EXPANDED.
                    if (saveRequired) {
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes whatever loadedPlaylist holds; a null playlist or filename ends in
                // ERROR_SAVING through savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled by onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        // onStartCommand runs on the main thread even while onHandleIntent is busy, so CANCEL
        // takes effect here instead of waiting behind the work it cancels. The intent is still
        // queued by super and ignored by onHandleIntent.
        if ((intent != null)
                && ((getActionPrefix() + "action.CANCEL").
                equals(intent.getAction()))) {
            // Cancel any current loading, expanding or saving process.
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service also leads to onDestroy, which repeats the cancellation of any
            // store or builder still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}

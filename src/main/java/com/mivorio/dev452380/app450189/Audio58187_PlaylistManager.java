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
 * Service that runs the loading and saving of playlists via an Intent queue within a background thread.
 * This class also keeps status information for those operations accessible to other Activities.
 * This Service just manages the PlaylistStore.
 * An additional operation, ACTION_EXPAND, gives Services the ability to augment the current Playlist.
 *
 * Broadcast Intents are generated for various status of operations including:
 *
 * BROADCAST_PLAYLIST_LOADED - the Playlist from the requested file was loaded
 * BROADCAST_PLAYLIST_NOT_LOADED - the Playlist from the requested file was not loaded
 * BROADCAST_PLAYLIST_EXPANDED - the current Playlist was expanded
 * BROADCAST_PLAYLIST_SAVED - the Playlist was saved to the requested file
 * BROADCAST_ERROR - an error occurred
 */
public class Audio58187_PlaylistManager extends IntentService {
    // Actions this IntentService can perform
    public static final String ACTION_LOAD = "com.mivorio.dev452380.app450189.Audio58187.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev452380.app450189.Audio58187.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev452380.app450189.Audio58187.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev452380.app450189.Audio58187.PlaylistManager.action.CANCEL";

    // Prefix shared by the broadcasts and the preferences of this service
    private static final String MY_PACKAGE = "com.mivorio.dev452380.app450189";
    private static final String MY_NAME = "Audio58187.PlaylistManager";
    private static final String ME = MY_PACKAGE + "." + MY_NAME;

    // All IntentService extras share this prefix
    public static final String EXTRA_PREFIX = MY_PACKAGE + ".PlaylistManager.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // All broadcast actions share this prefix
    public static final String BROADCAST_PREFIX = ME + ".broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // For communicating and preserving status across Activity lifetimes
    private static final String PREFS_NAME = ME;
    private static final String KEY_STATUS = "STATUS";

    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.Builder playlistExpander;
    // Current playlist still available for UI
    private static Playlist currentPlaylist;
    // Also hold current status here as a convenience
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix(){
        return ME + ".";
    }

    /**
     * Useful static method to create an Intent that can be used to load a playlist file.
     * This keeps the knowledge of this service internal if the form of the Intent changes in the future.
     *
     * @param context the Context used to address this service
     * @param filename the name of the playlist file to load
     * @return the Intent for ACTION_LOAD
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Targets this class explicitly, so the Intent reaches only this service; the null data
        // URI leaves the action as the only thing to match.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio58187_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the age check in loadPlaylist off, so any stored playlist is
        // accepted. Leaving the extra out would instead apply the one-day default in
        // onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio58187_PlaylistManager() {
        super("Audio58187_PlaylistManager");
    }

    /**
     * Handle the ACTION_LOAD for this Service.
     *
     * @param filename the name of the playlist file to load
     * @param maxAgeMillisecs maximum allowable age in milliseconds for loading the playlist
     * @return the loaded playlist
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // A new store replaces the field for each load, so onDestroy and ACTION_CANCEL act only on
        // the most recent operation.
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // The time is taken before the file is opened, so a slow open does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistStore.open(this, filename);
                // A cancelled open leaves the status as the caller set it and returns null; a
                // failed one sets ERROR_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: a timestamp of 1000 with now at 61000 gives an age of 60000 ms.
                    long age = now - playlistStore.timestamp;
                    // A max age of zero or less accepts any age. Otherwise a negative age, meaning
                    // a timestamp later than now, counts as stale.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before currentPlaylist is set and
                        // before the loaded broadcast goes out in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // A stale playlist is not read, so null is returned and the caller
                        // broadcasts NOT_LOADED with STALE as the status.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and must be caught first; a
                // missing file gets its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Useful static method to quickly retrieve the current PlaylistStatus from the preferences where it is stored.
     * I.e. just access the preferences; don't start the Service or anything else.
     *
     * @param context Context needed for access to SharedPreferences
     * @return the current persisted value for PlaylistStatus; PlaylistStatus.UNKNOWN if no persisted value found
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This reads only the preferences, so it reports the last status written by any instance,
        // even after the service has stopped.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                String nameOfStatus = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name matches no
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(nameOfStatus);
            }
        }
        return status;
    }

    /**
     * currentPlaylist is static and outlives service instances; ACTION_SAVE and ACTION_EXPAND act
     * on it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio58187_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Handles the ACTION_SAVE
     *
     * @param playlist the playlist to save
     * @param filename the name of the file to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input fails at once with ERROR_SAVING and an error broadcast, and the
        // store is not touched.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistStore(playlist);
        if (playlistStore != null) {
            try {
                // Success returns early; an IOException falls through to the shared error path
                // below.
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds the broadcasts of this instance, and the preference feeds readStatus for
        // callers that hold no instance.
        this.status = status;
        saveStatusPref(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error together with the current status.
     * The filename and the playlistId are only added when they are known.
     *
     * @param filename the file concerned, or null
     * @param playlistId the playlist concerned, or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must set the status first, since its name is what receivers get.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as both loading and saving, because an expansion may end in a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses broadcastManager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /*
        Safe to stop the load/save unless we're in the middle of performing a save to storage.
        That operation should be allowed to complete.
         */
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
            }
        }

        // The expander is cancelled whether or not a save is running.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // By setting the state here we ensure that there is a state before the actual loading from persistence is performed
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // The status is LOADING only briefly before ERROR_LOADING replaces it; with a null
                // filename the broadcast carries no filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // cancelled is written by onStartCommand on the main thread while this runs on the
                // worker thread, so volatile makes the write visible here. A cancel is reported
                // even when playlist was loaded, and currentPlaylist then stays unchanged.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // Broadcast that the playlist was successfully loaded
                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only after a load that succeeded and was not
                    // cancelled.
                    currentPlaylist = playlist;
                    result.putExtra(EXTRA_FILENAME, filename);
                    result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(result);
                } else {
                    // Some other problem loading the playlist
                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is NOT_FOUND, STALE or ERROR_LOADING.
                    result.putExtra(EXTRA_STATUS, status.name());
                    result.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(result);
                }
                return;
            }

            // An expanded playlist will contain more tracks with titles, descriptions and track types loaded from the IDs
            // The current playlist should be the subject of this operation
            if (ACTION_EXPAND.equals(action)) {
                // By setting the state here we ensure that there is a state before the actual expanding
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so the whole expansion works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String oldPlaylistId = oldPlaylist.id;
                // A missing resource ID extra defaults to 0, and getStringArray(0) throws
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist expandedPlaylist = null;
                boolean saveAfterExpanding = false;
                // Only an empty filename turns the save off. With a null filename the flag is
                // still read, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else {
                    // Now perform the actual expansion
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expanded playlist keeps the old id and title, plus the creator,
                        // image, annotation and location copied below.
                        playlistExpander = new Playlist.Builder(oldPlaylist.id, oldPlaylist.name);
                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.creator = oldPlaylist.creator;
                            playlistExpander.image = oldPlaylist.image;
                            playlistExpander.annotation = oldPlaylist.annotation;
                            playlistExpander.location = oldPlaylist.location;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during the build is reported even if build() returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Let the service responsible for playing music know about the expanded playlist
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        // Broadcast that the playlist was successfully expanded
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers calling
                        // getCurrentPlaylist see the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(result);
                    }
                    if (saveAfterExpanding) {
                        // This runs after EXPANDED is broadcast, and the save then sets its own
                        // SAVING, SAVED or ERROR_SAVING status.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
                return;
            }

            // The current playlist should be the subject of this operation
            if (ACTION_SAVE.equals(action)) {
                // By setting the status here we ensure that there is a state before the actual save to persistence is performed
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist; if none is set the result is ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while onHandleIntent is still busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Nothing on this instance ever resets the flag.
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf() without a start id stops the service even with intents still queued.
            // onDestroy then cancels the running store or expander, and the queued intents are not
            // handled.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}

package com.mivorio.dev452380.app450189;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlist data in a background thread.
 */
public class Audio58191_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives the service instance. A later EXPAND or SAVE works on whatever the
     * last successful LOAD or EXPAND stored here.
     */
    private static Playlist loadedPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand and onDestroy write or read them on the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.Builder builder;

    private volatile boolean cancelled;
    private volatile Playlist.PlaylistStore loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio58191_PlaylistManager() {
        super("Audio58191_PlaylistManager");
    }

    /**
     * Builds an intent for action LOAD of the given file. The intent sets no maximum age,
     * so a playlist file of any age is accepted.
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio58191_PlaylistManager.class);
        intent.putExtra(Extras.FILENAME, filename);
        // Zero overrides the one-day default that applies when this extra is absent.
        intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Handles action LOAD in the provided background thread with the provided parameters.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in a field so onStartCommand and onDestroy can cancel the read.
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // On a cancelled read with no exception, playlist stays null and the status stays
                // LOADING; the caller then reports the cancel. A failed one is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loadedFileMillis = loader.timestamp;
                    long ageMillis = now - loadedFileMillis;
                    // A maxAgeMillis of zero or less accepts any age. Example: a limit of 86400000
                    // with a file 7200000 ms old gives FRESH. A file timestamp later than now
                    // gives a negative age, which counts as STALE.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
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

    /** Name of the shared preferences holding the persisted status. */
    private static final String MANAGER_PREFS = "com.mivorio.dev452380.app450189.Audio58191.PlaylistManager";

    /** Preference key of the persisted status. */
    private static final String KEY_STATUS = "STATUS";

    /** Maximum playlist age used when a LOAD intent does not provide one. */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /** Broadcast intent action indicating a playlist was loaded. Extras hold the file name and playlist ID. */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev452380.app450189.Audio58191.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Broadcast intent action indicating a playlist was not loaded. Extras hold the status and file name. */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev452380.app450189.Audio58191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast intent action indicating a playlist was expanded. Extra holds the playlist ID. */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev452380.app450189.Audio58191.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Broadcast intent action indicating a playlist error occured. Extras hold the status and filename and/or playlist ID. */
    private static final String BROADCAST_ERROR = "com.mivorio.dev452380.app450189.Audio58191.PlaylistManager.broadcast.ERROR";

    /** Broadcast intent action indicating a playlist was saved. Extra holds the file name. */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev452380.app450189.Audio58191.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * An action for the {@link #Audio58191_PlaylistManager()} intent service to load a playlist.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev452380.app450189.Audio58191.PlaylistManager.action.LOAD";

    /**
     * An action for the {@link #Audio58191_PlaylistManager()} intent service to expand a playlist.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev452380.app450189.Audio58191.PlaylistManager.action.EXPAND";

    /**
     * An action for the {@link #Audio58191_PlaylistManager()} intent service to save a playlist.
     */
    private static final String ACTION_SAVE = "com.mivorio.dev452380.app450189.Audio58191.PlaylistManager.action.SAVE";

    /**
     * An action for the {@link #Audio58191_PlaylistManager()} intent service to cancel action LOAD or EXPAND.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev452380.app450189.Audio58191.PlaylistManager.action.CANCEL";

    /** Gets the prefix of this service's actions and broadcasts. */
    public static String getActionPrefix() { return "com.mivorio.dev452380.app450189.Audio58191.PlaylistManager."; }

    /**
     * Names of the extras (extra parameters) that may be provided to actions of the {@link #Audio58191_PlaylistManager()} intent service.
     */
    static class Extras {
	    /** The service puts the playlist ID into this Extra. */
	    public static final String PLAYLIST_ID = "com.mivorio.dev452380.app450189.PlaylistManager.extra.PLAYLIST_ID";

	    /** The service sets the status value into this Extra. */
	    public static final String STATUS = "com.mivorio.dev452380.app450189.PlaylistManager.extra.STATUS";

	    /** The service gets the filename of a playlist to load and/or save from this Extra. */
	    public static final String FILENAME = "com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME";

	    /** The service gets the maximum age in milliseconds of a playlist file to load from this Extra. */
	    public static final String MAX_AGE_MILLISECS = "com.mivorio.dev452380.app450189.PlaylistManager.extra.MAX_AGE_MILLISECS";

	    /** The service can get the ID of the resource containing all of the filenames from this Extra. */
	    public static final String FILES_RES_ID = "com.mivorio.dev452380.app450189.PlaylistManager.extra.FILES_RES_ID";

	    /** The service can get the ID of the resource containing all of the titles from this Extra. */
	    public static final String TITLES_RES_ID = "com.mivorio.dev452380.app450189.PlaylistManager.extra.TITLES_RES_ID";

	    /** The service can get the ID of the resource containing all of the descriptions from this Extra. */
	    public static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev452380.app450189.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	    /** The service can get the ID of the resource containing all of the track types from this Extra. */
	    public static final String TRACK_TYPES_RES_ID = "com.mivorio.dev452380.app450189.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	    /** The service gets an indicator of whether the expanded playlist should also be saved to a file. */
	    public static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev452380.app450189.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    }

    /**
     * Save the status value in shared preferences.
     * @param key The key of the value to save under.
     * @param value The status value.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(MANAGER_PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so loadStatus sees the new value once setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Load the status value from shared preferences.
     * @param context The wrapped Context. Typically, this is the current Service or Activity.
     * @return The specified status value or UNKNOWN if the value is not in the preferences.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings;
        settings = context.getSharedPreferences(MANAGER_PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(KEY_STATUS)) {
                String statusName = settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                // Status is stored by enum constant name. Renaming a constant makes valueOf throw
                // on a previously stored value.
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    /**
     * Set the status value, both volatile and persistent.
     * @param value The new status value.
     */
    private void setStatus(PlaylistStatus value) {
        // This is set before persisting because broadcastError reads this field for its STATUS
        // extra.
        status = value;
        saveStatus(KEY_STATUS, value);
    }

    /**
     * Set the loaded playlist.
     * @param playlist The loaded playlist.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Get the loaded playlist.
     * @return The loaded playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Does the playlist loader think it is expanding?
     * @param context The wrapped Context. Typically, this is the current Service or Activity.
     * @return true if the playlist loader is expanding.
     */
    static boolean isExpanding(ContextWrapper context) { return loadStatus(context) == PlaylistStatus.EXPANDING; }

    /**
     * Does the playlist loader think it is loading?
     * @return true if the playlist loader is loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        // EXPANDING counts as both loading and saving, because an expand may end with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Does the playlist loader think it is saving?
     * @return true if the playlist loader is saving.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // terminate loading and/or expanding
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        String playlistId;
        Intent broadcastIntent;
        Playlist playlist = null;
        boolean saveAfterExpanding;
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        long maxAgeMillis = DEFAULT_MAX_AGE_MILLISECS;
        String[] files, titles, descriptions, trackTypes;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is persisted before reading so isLoading reports true during the
                // read.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(Extras.FILENAME);
                maxAgeMillis = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null filename gives an error broadcast with no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // check for cancellation
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {  // finished loading
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before broadcasting so receivers calling
                            // getLoadedPlaylist already see it.
                            setLoadedPlaylist(playlist);
                            broadcastIntent.putExtra(Extras.FILENAME, filename);
                            broadcastIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(Extras.STATUS, status.name());
                        broadcastIntent.putExtra(Extras.FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlistId = null;
                playlist = getLoadedPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = playlist.id;
                    // All four resource IDs must be supplied. A missing extra leaves 0, which is
                    // not a valid resource ID.
                    filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(Extras.FILENAME);
                    // A null filename passes this test. savePlaylist then reports ERROR_SAVING
                    // instead of writing.
                    saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false));
                    // check for cancellation
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else {
                        // create an empty playlist and start filling it.
                        if (playlist == null)
                            playlist = null;
                        else {
                            Resources resources = getResources();
                            if (resources == null)
                                playlist = null;
                            else {
                                // The builder keeps the original ID and name. It is stored in a
                                // field so a CANCEL arriving during addTracks can reach it.
                                builder = new Playlist.Builder(playlist.id, playlist.name);
                                files = null;
                                titles = null;
                                descriptions = null;
                                trackTypes = null;
                                if (builder != null) {
                                    files = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(trackTypesResId);
                                    builder.creator = playlist.creator;
                                    builder.annotation = playlist.annotation;
                                    builder.image = playlist.image;
                                    builder.location = playlist.location;
                                    playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                } else
                                    playlist = null;
                            }
                        }
                    }
                    // check for cancellation
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // finished expanding
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(playlist);
                            broadcastIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever the last LOAD or EXPAND left. If there is none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(Extras.FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here on the main thread rather than in onHandleIntent.
            // IntentService handles queued intents one at a time, so a queued CANCEL would only
            // arrive after the running load or expand had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // terminate any loading
                    loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (builder != null) {
                    // terminate any expanding
                    builder.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancellation checks.
                stopSelf();
            }
        }
        // super still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handle action Save in the provided background thread.
     */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null) {
            	try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
	                broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
	 * Broadcast the fact a playlist was saved. The extra will contain the filename.
	 *
	 * @param filename The file name to store in the extra
	 */
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Extras.FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcast that a playlist error occured. The extras will contain the status and filename and/or playlist ID.
	 *
	 * @param filename The filename to store in the extra
	 * @param playlistId The playlist ID to store in the extra
     */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must set the status before calling, since this extra carries the current status.
		broadcastIntent.putExtra(Extras.STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(Extras.FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(Extras.PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

}

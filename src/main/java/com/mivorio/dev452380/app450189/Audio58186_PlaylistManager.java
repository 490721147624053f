/*
 * Runs playlist loading, expansion and saving on the worker thread of an IntentService, and
 * reports each outcome as a local broadcast. It also persists a status value in private shared
 * preferences so other components can poll it through readStatus. onHandleIntent dispatches on the
 * intent action: load and save go through a Playlist.PlaylistStore, while expand rebuilds a
 * playlist from four string-array resources with a Playlist.Builder. One static playlist is shared
 * across requests: load and expand replace it just before broadcasting, save writes it out, and
 * expand needs it set beforehand by a load or setPendingPlaylist. Cancel requests are handled in
 * onStartCommand on the main thread, which flags the current store and builder so the worker sees
 * it.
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

public class Audio58186_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev452380.app450189.Audio58186.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev452380.app450189.Audio58186.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";
    private static final String PLAYLIST_LOADED_INTENT = "com.mivorio.dev452380.app450189.Audio58186.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_INTENT = "com.mivorio.dev452380.app450189.Audio58186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_INTENT = "com.mivorio.dev452380.app450189.Audio58186.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_INTENT = "com.mivorio.dev452380.app450189.Audio58186.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_INTENT = "com.mivorio.dev452380.app450189.Audio58186.PlaylistManager.broadcast.ERROR";
    private static final String LOAD_ACTION = "com.mivorio.dev452380.app450189.Audio58186.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION = "com.mivorio.dev452380.app450189.Audio58186.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "com.mivorio.dev452380.app450189.Audio58186.PlaylistManager.action.SAVE";

    private static final String CANCEL_ACTION = "com.mivorio.dev452380.app450189.Audio58186.PlaylistManager.action.CANCEL";
    static final String FILENAME_EXTRA = "com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME";
    static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev452380.app450189.PlaylistManager.extra.PLAYLIST_ID";
    static final String STATUS_EXTRA = "com.mivorio.dev452380.app450189.PlaylistManager.extra.STATUS";

    static final String FILES_RES_ID_EXTRA = "com.mivorio.dev452380.app450189.PlaylistManager.extra.FILES_RES_ID";
    static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev452380.app450189.PlaylistManager.extra.TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev452380.app450189.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev452380.app450189.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev452380.app450189.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev452380.app450189.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Process-wide playlist returned by getLoadedPlaylist; broadcastLoaded and broadcastExpanded
     * replace it right before sending, and the expand and save actions read it.
     */
    private static Playlist sharedPlaylist = null;
    /**
     * In-memory copy of the persisted status; broadcasts report this field. The volatile fields
     * are written on the worker thread and read from onStartCommand and onDestroy on the main
     * thread, or the reverse.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.Builder builder;
    private volatile Playlist.PlaylistStore store;
    /**
     * Set by a cancel intent and checked after a load finishes and before an expand starts.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager broadcastManager;

    public Audio58186_PlaylistManager() {
        super("Audio58186_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return sharedPlaylist;
    }

    static void setPendingPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Polls the persisted status, so it works from any component without a service instance.
     */
    static boolean isWorking(Context context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving because an expand ends in a save when SAVE_AFTER_EXPANDING is set
     * and a filename is given.
     */
    static boolean isSaving(Context context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(Context context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio58186_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        // A max age of 0 makes loadPlaylist accept a file of any age. Without this extra,
        // onHandleIntent falls back to 86400000 ms, one day.
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(Context context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(STATUS_PREF_KEY)) {
                status = PlaylistStatus.valueOf(
                        pref.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, blocking the worker thread until the preference is
                // on disk.
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the stored preference in step; callers rely on the field when building
     * broadcast extras right after.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_PREF_KEY, newStatus);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is saving is left alone so a write in progress is not flagged cancelled. A
        // pending or running load is cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isPending() || store.isRunning()) {
                    store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
            }
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs before the intent is queued, so a cancel reaches the task
            // already running. The cancel intent is still passed to super and queued, but
            // onHandleIntent matches no branch for it.
            if (CANCEL_ACTION.equals(action)) {
                cancelRequested = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (LOAD_ACTION.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
            // Null and empty names both end as ERROR_LOADING; the error broadcast then omits the
            // filename extra when it is null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation wins over any result. For example, a store cancelled during open makes
            // loadPlaylist return null with status still LOADING, and this branch turns it into
            // CANCELLED_LOADING.
            if (cancelRequested
                    || (store != null && store.isCancelled())
                    || (builder != null && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (newPlaylist != null) {
                broadcastLoaded(filename, newPlaylist);
            } else {
                // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastNotLoaded(filename);
            }
        } else if (EXPAND_ACTION.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Taken into a local so the whole expand uses one instance even if sharedPlaylist is
            // replaced meanwhile.
            Playlist playlist = sharedPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String sharedPlaylistId = playlist.id;

            // The resource IDs default to 0, and getStringArray throws Resources.NotFoundException
            // for an ID that does not exist, so callers must supply all four.
            final int filesResID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
            final int titlesResID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
            final int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
            final int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            // A null filename does not block the flag; savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = "".equals(filename)
                    ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
            Playlist newPlaylist = null;
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // The builder is stored in the field so a cancel or onDestroy can stop it.
                    // Only id and name go to the constructor; the other metadata is copied below,
                    // and tracks come from the four parallel arrays.
                    builder = new Playlist.Builder(playlist.id, playlist.name);
                    if (builder != null) {
                        String[] files = resources.getStringArray(filesResID);
                        String[] titles = resources.getStringArray(titlesResID);
                        String[] descriptions = resources.getStringArray(descriptionsResID);
                        String[] trackTypes = resources.getStringArray(trackTypesResID);
                        builder.creator = playlist.creator;
                        builder.image = playlist.image;
                        builder.annotation = playlist.annotation;
                        builder.location = playlist.location;
                        newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
            // Checked after build so a cancel that arrived during addTracks or build yields
            // CANCELLED_EXPANDING rather than EXPANDED.
            if (builder != null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sharedPlaylistId);
                return;
            }
            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before broadcastExpanded replaces sharedPlaylist and
                // notifies receivers.
                AudioService.onPlaylistExpanded(newPlaylist);
                broadcastExpanded(newPlaylist);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sharedPlaylistId);
                return;
            }

            // Saving follows the EXPANDED broadcast, so the status goes EXPANDED, then SAVING,
            // then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
                savePlaylist(newPlaylist, filename);
            }
        } else if (SAVE_ACTION.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            // Saves whatever the shared playlist holds now; if it is null, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(sharedPlaylist, filename);
        }
    }

    /**
     * Returns null when the file is cancelled, failed, stale, missing or unreadable. The cancelled
     * path leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Assigned to the field before opening so onStartCommand and onDestroy can cancel this
        // load.
        store = new Playlist.PlaylistStore();
        Playlist newPlaylist = null;
        if (store != null) {
            try {
                // Captured before open, so time spent reading the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                store.open(this, filename);

                if (store.isCancelled()
                        || store.hasFailed()) {
                    if (store.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Example with maxAgeMillis 86400000: a timestamp two hours old gives 7200000 and
                // is accepted. A timestamp in the future gives a negative age and is STALE unless
                // maxAgeMillis is 0 or less.
                long playlistAgeMillis = now - store.timestamp;
                // a max age of zero or less accepts a playlist of any age
                if (maxAgeMillis <= 0 || (playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis)) {
                    newPlaylist = store.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService sees the playlist before onHandleIntent broadcasts it and
                    // stores it as shared.
                    AudioService.onPlaylistLoaded(newPlaylist);
                    return newPlaylist;
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch has to come first to
                // report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Only reached after a caught exception, so the value is still null.
        return newPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects all three cases before any store is created, reporting ERROR_SAVING with
        // whatever filename was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the field so onDestroy sees the saving store, and skips it while the status is
        // SAVING.
        store = new Playlist.PlaylistStore(playlist);
        if (store == null) {
            return;
        }

        try
        {
            store.save(this, filename);
            // Set before broadcasting so receivers that call readStatus or isSaving already see
            // SAVED.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        // Nothing is sent and sharedPlaylist is kept when the playlist is null.
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(PLAYLIST_LOADED_INTENT);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so receivers calling getLoadedPlaylist see the new playlist.
            sharedPlaylist = playlist;
            broadcast.putExtra(FILENAME_EXTRA, filename);
            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_NOT_LOADED_INTENT);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        broadcast.putExtra(STATUS_EXTRA, status.name());
        broadcast.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED_INTENT);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(PLAYLIST_EXPANDED_INTENT);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before sending, as in broadcastLoaded, so receivers calling
            // getLoadedPlaylist get the expanded playlist.
            sharedPlaylist = expandedPlaylist;
            broadcast.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_INTENT);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers which operation failed and whether it was cancelled. Filename
        // and playlist id extras are only present when non-null, so receivers must check for them.
        broadcast.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            broadcast.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

}

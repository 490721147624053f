/*
 * Runs playlist jobs (load from a stored file, expand with tracks from string-array resources,
 * save) one at a time on an IntentService worker thread, and reports each outcome to local
 * broadcast receivers. The playlist being worked on lives in the static currentPlaylist: a load
 * fills it, an expansion reads it and replaces it, and a save writes it out. Each step also
 * records a PlaylistStatus, both in a field used by the broadcasts and in SharedPreferences read
 * by the static status helpers. A cancel intent is caught in onStartCommand on the main thread and
 * sets flags and cancels the store or builder; the worker checks these after a load or an
 * expansion returns.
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

public class Audio58190_PlaylistManager extends IntentService {

    /**
     * Returned by getActionPrefix; every action and broadcast name below begins with it, but the
     * extra keys use a shorter prefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev452380.app450189.Audio58190.PlaylistManager.";

    private static final String ACTION_LOAD = "com.mivorio.dev452380.app450189.Audio58190.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev452380.app450189.Audio58190.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev452380.app450189.Audio58190.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev452380.app450189.Audio58190.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev452380.app450189.Audio58190.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev452380.app450189.Audio58190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev452380.app450189.Audio58190.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev452380.app450189.Audio58190.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev452380.app450189.Audio58190.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev452380.app450189.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev452380.app450189.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev452380.app450189.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev452380.app450189.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev452380.app450189.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev452380.app450189.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev452380.app450189.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev452380.app450189.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.mivorio.dev452380.app450189.Audio58190.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance and is shared with getPlaylist and setPlaylist
     * callers.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the latest status so broadcastError and the not-loaded broadcast can send its name;
     * setStatus keeps it equal to the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.Builder playlistBuilder;
    /**
     * Set only by a cancel intent; nothing in this class clears it, so later intents handled by
     * the same instance also see it.
     */
    private volatile boolean cancelled;

    public Audio58190_PlaylistManager() {
        super("Audio58190_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is pending or running is marked cancelled on destroy, except while the
        // status is SAVING, so a save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is 86400000 ms, which is 24 hours; createLoadIntent
                // passes 0, which loadPlaylist treats as no limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename fails at once with ERROR_LOADING; a null name is left
                // out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist list = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel signals overrides the load result, so even a
                    // successfully loaded list is dropped as CANCELLED_LOADING.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (list != null) {
                            if (list != null) {
                                final Intent result = new Intent();
                                result.setAction(BROADCAST_PLAYLIST_LOADED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is set before the broadcast, so a receiver
                                // calling getPlaylist gets this list.
                                currentPlaylist = list;
                                result.putExtra(EXTRA_FILENAME, filename);
                                result.putExtra(EXTRA_PLAYLIST_ID, list.id);
                                broadcastManager.sendBroadcast(result);
                            }
                            return;
                        } else {
                            // The status extra tells receivers why nothing came back, for example
                            // STALE, NOT_FOUND or ERROR_LOADING, as set in loadPlaylist.
                            final Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra(EXTRA_STATUS, status.name());
                            result.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(result);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // Expansion needs a playlist left by an earlier load or by setPlaylist;
                // without one it ends in ERROR_EXPANDING with no playlist id.
                Playlist list = currentPlaylist;
                if (list != null) {
                    playlistId = list.id;
                    Playlist expandedList = null;
                    // Missing ids default to 0, which is not a valid resource id, so
                    // getStringArray throws for it; all four ids must be supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final boolean save;
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename still reads the extra,
                    // and a save then ends in ERROR_SAVING.
                    if ("".equals(filename)) {
                        save = false;
                    } else {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that came in before expansion started stops here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, list.id);
                        return;
                    } else if (list != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder goes into the field before tracks are added, so a cancel
                            // or onDestroy can stop it mid-build.
                            playlistBuilder = new Playlist.Builder(list.id, list.name);
                            if (playlistBuilder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Creator, image, annotation and location are copied from the
                                // loaded list, so the expanded list differs from it only in its
                                // tracks.
                                playlistBuilder.creator = list.creator;
                                playlistBuilder.image = list.image;
                                playlistBuilder.annotation = list.annotation;
                                playlistBuilder.location = list.location;
                                expandedList = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled during addTracks or build takes precedence over any list
                    // it produced.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, list.id);
                    } else if (expandedList != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded list before receivers get the
                        // broadcast.
                        AudioService.onPlaylistExpanded(expandedList);
                        if (expandedList != null) {
                            final Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before broadcasting, so receivers that
                            // call getPlaylist see the expanded list.
                            currentPlaylist = expandedList;
                            result.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
                            broadcastManager.sendBroadcast(result);
                        }
                        // The save runs after the expanded broadcast and changes the status again,
                        // to SAVING and then to SAVED or ERROR_SAVING, with its own broadcast.
                        if (save) {
                            savePlaylist(expandedList, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, list.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Whatever currentPlaylist holds is saved; if no load or setPlaylist has filled
                // it, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so a cancel reaches a
        // store or builder while an earlier intent is still in onHandleIntent. The cancel intent
        // is still passed to super and queued, and it reaches the empty branch above.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Package-level access to the playlist shared across service instances; it may be null before
     * any load or set.
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Max age 0 disables the staleness check, so a stored playlist of any age loads as FRESH.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio58190_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the stored status, so it works from any context, even when no service instance exists;
     * a stored string that is not a constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING does not count as running here, so a service that is only saving reports false.
     */
    static boolean isRunning(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as saving too, because an expansion may go on to save its result.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it fails with ERROR_SAVING.
     * Both failure paths send an error broadcast that has a filename only when one is given and
     * never has a playlist id.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so a cancel intent can mark it cancelled; onDestroy leaves it
            // alone while the status is SAVING.
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name comes from the field, so every caller sets the status before it
        // broadcasts an error.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates both copies: the field for this instance's broadcasts, and the preference for
     * readStatus and the other static helpers.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // settled before the broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * This returns null when the playlist is stale, missing, cancelled or failed, and the status
     * says which. If the store reports a cancel, the status stays LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // The time is taken before open, so time spent reading the file does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                playlistStore.open(Audio58190_PlaylistManager.this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: with a limit of 86400000 and a timestamp 25 hours old, the age is
                    // 90000000, which is over the limit, so the result is STALE. A timestamp in
                    // the future gives a negative age and is also STALE whenever a limit applies.
                    final long age = now - playlistStore.timestamp;
                    // a non-positive maximum age accepts any cached playlist
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(Audio58190_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // This catch comes before the IOException catch because FileNotFoundException is a
                // subclass of it; a missing file gives NOT_FOUND and not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
}

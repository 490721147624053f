/*
 * Runs playlist load, expand and save jobs in the background and reports each outcome through
 * local broadcasts. Callers send intents with the LOAD, EXPAND, SAVE or CANCEL action.
 * onHandleIntent runs them one at a time on the worker thread, while onStartCommand also sees
 * CANCEL on the main thread so that running work can be flagged. The static currentPlaylist
 * carries data between jobs: LOAD fills it, EXPAND reads and replaces it, and SAVE writes it out,
 * so EXPAND and SAVE depend on an earlier successful load. Every status change is also written to
 * shared preferences, where the static helpers read it from any context.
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

public class Audio58183_PlaylistManager extends IntentService {

    /**
     * Shared by the action and broadcast names, and exposed through getActionPrefix.
     */
    private static final String INTENT_PREFIX = "com.mivorio.dev452380.app450189.Audio58183.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev452380.app450189.Audio58183.PlaylistManager";

    /**
     * 24*60*60*1000 milliseconds. It is the default maximum age when a LOAD intent has no max-age
     * extra.
     */
    private static final long ONE_DAY = 86400000L;

    private static final String PLAYLIST_LOADED_ACTION = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_ACTION = INTENT_PREFIX + "broadcast.ERROR";

    private static final String LOAD_ACTION = INTENT_PREFIX + "action.LOAD";
    private static final String SAVE_ACTION = INTENT_PREFIX + "action.SAVE";
    private static final String EXPAND_ACTION = INTENT_PREFIX + "action.EXPAND";
    private static final String CANCEL_ACTION = INTENT_PREFIX + "action.CANCEL";

    private static final String FILENAME_EXTRA = "com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev452380.app450189.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev452380.app450189.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_EXTRA = "com.mivorio.dev452380.app450189.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_EXTRA = "com.mivorio.dev452380.app450189.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_EXTRA = "com.mivorio.dev452380.app450189.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_EXTRA = "com.mivorio.dev452380.app450189.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev452380.app450189.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_EXTRA = "com.mivorio.dev452380.app450189.PlaylistManager.extra.STATUS";

    /**
     * Set in onCreate, before any intent is handled, and used for every broadcast.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the store for the current load or save. Each job replaces it, and the main thread
     * reads it in onStartCommand and onDestroy, which is why it is volatile.
     */
    private volatile Playlist.PlaylistStore fileTask;
    /**
     * Holds the builder for the current expand, which the main thread may cancel while the worker
     * builds.
     */
    private volatile Playlist.Builder expandTask;
    /**
     * The last status set, also mirrored to preferences by setStatus. Broadcasts copy its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only on the main thread by CANCEL. Nothing in this class clears it, so it stays set for
     * the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance within the process. It holds the last
     * playlist that was loaded fresh or expanded.
     */
    private static Playlist currentPlaylist;

    public Audio58183_PlaylistManager() {
        super("Audio58183_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist treat any stored playlist as fresh, whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio58183_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted on destroy. A pending or running load is marked
        // cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
            fileTask.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is caught here because onHandleIntent runs queued intents one after another, so a
        // CANCEL queued behind a load would reach it only after that load ended.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (fileTask != null)
                fileTask.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            if (expandTask != null)
                expandTask.cancel();
            stopSelf();
        }
        // The intent is still queued even when it is a CANCEL, and the CANCEL branch of
        // onHandleIntent then does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // The one-day default applies only when the extra is missing. createLoadIntent
                // always puts 0.
                long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, ONE_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist sets the final status, which the not-loaded broadcast below
                // reports.
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Any of three cancel sources turns the result into CANCELLED_LOADING, even when a
                // playlist was read. expandTask may still be the builder from an earlier EXPAND.
                if (cancelled || (fileTask != null && fileTask.isCancelled()) ||
                        (expandTask != null && expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is assigned before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(FILENAME_EXTRA, filename);
                        loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist set (STALE, NOT_FOUND or ERROR_LOADING),
                        // so receivers can tell why.
                        notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
                        notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // The static is read once, so a setCurrentPlaylist call during the expand does not
                // change which playlist this run uses.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Missing resource ids default to 0.
                int filesResId = intent.getIntExtra(FILES_RES_EXTRA, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_EXTRA, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_EXTRA, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_EXTRA, 0);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // An empty filename turns off saving. A null filename passes this test, but
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder copies the metadata of the loaded playlist and takes its
                        // tracks from four parallel string-array resources.
                        expandTask = new Playlist.Builder(playlist.id, playlist.name);
                        if (expandTask != null) {
                            String[] tracks = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expandTask.annotation = playlist.annotation;
                            expandTask.image = playlist.image;
                            expandTask.creator = playlist.creator;
                            expandTask.location = playlist.location;
                            expandedPlaylist = expandTask.addTracks(tracks, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // cancel() from the main thread makes isCancelled true, which takes priority over
                // any playlist that was built.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first. Then currentPlaylist is replaced and the
                        // expanded broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                        // The save runs on the same worker thread after the broadcast, moving the
                        // status through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist was loaded, or the filename is null or empty, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when it is fresh. Status ends as STALE, FRESH, NOT_FOUND or
     * ERROR_LOADING, or stays LOADING on cancel.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        boolean stale = true;
        // Each load replaces fileTask, so a cancel reaches the store that is currently in use.
        fileTask = new Playlist.PlaylistStore();
        if (fileTask != null) {
            try {
                long timeNow = System.currentTimeMillis();
                // A FileNotFoundException from open leads to NOT_FOUND, and any other IOException
                // leads to ERROR_LOADING.
                fileTask.open(this, filename);
                if (fileTask.isCancelled() || fileTask.hasFailed()) {
                    /* Loading was cancelled or failed: no playlist is returned. */
                    if (fileTask.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: stored one hour ago with a one-day limit gives an age of 3,600,000
                    // ms, which is at most 86,400,000, so the playlist is fresh. A timestamp in
                    // the future gives a negative age, which counts as stale unless the maximum is
                    // non-positive.
                    long playlistAge = timeNow - fileTask.timestamp;
                    // A non-positive maximum age means the stored playlist never goes stale.
                    if (maxAgeMilliSecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMilliSecs)) {
                        stale = false;
                    }
                    if (stale) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent decides on
                        // cancellation and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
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

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist covers a SAVE sent before any successful load or expand.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new store replaces fileTask. While the status is SAVING, onDestroy leaves it
            // running.
            fileTask = new Playlist.PlaylistStore(playlist);
            if (fileTask != null) {
                try {
                    fileTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name is always attached. The filename and playlist id are attached only when
     * non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null)
            intent.putExtra(FILENAME_EXTRA, filename);
        if (playlistId != null)
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The field feeds broadcasts from this instance, and the preference copy feeds the static
     * helpers used by other components.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    // Helpers

    public static String getActionPrefix() {
        return INTENT_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. Stored values come from name() in
     * saveStatusPref, so valueOf maps them back to constants.
     */
    static PlaylistStatus getStoredStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here as well.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStoredStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * LOADING does not count as busy. Only SAVING and EXPANDING do.
     */
    static boolean isBusy(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStoredStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    private void saveStatusPref(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a getStoredStatus call
                // after setStatus returns sees the new value.
                prefsEditor.commit();
            }
        }
    }
}

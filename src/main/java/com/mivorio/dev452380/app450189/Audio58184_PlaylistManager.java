/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist with tracks read from string-array resources, and saving it. Each request
 * arrives as an Intent whose action picks the branch in onHandleIntent, and the result goes out as
 * a local broadcast whose action shares the prefix from getActionPrefix. Progress is kept in a
 * volatile status field and mirrored to SharedPreferences, so the static helpers can read it from
 * any Context. The static currentPlaylist links the steps: a load or expand sets it, and later
 * expand and save requests read it. A CANCEL intent is handled on the main thread in
 * onStartCommand, and the worker checks the flags it sets.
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

public class Audio58184_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns expander and loader while onStartCommand and
     * onDestroy read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.Builder expander;
    private volatile Playlist.PlaylistStore loader;
    /**
     * Only ever set to true, in onStartCommand; after that, every later LOAD or EXPAND on this
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio58184_PlaylistManager() {
        super("Audio58184_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev452380.app450189.Audio58184.PlaylistManager.action.LOAD", null, context, Audio58184_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist accept a file of any age; without this extra,
        // onHandleIntent falls back to 86400000 ms.
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the store opens without cancel or failure and the data is
     * young enough; every other outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistStore();
        if (this.loader != null) {
            try {
                // Read before open(), so the time spent opening does not count towards the age.
                long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a timestamp one hour old, age is
                    // 3600000 and the playlist is accepted; a timestamp in the future gives a
                    // negative age, which is STALE unless maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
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

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The SAVING check stops a save that is in progress from being marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches
        // work the worker thread is already doing instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev452380.app450189.Audio58184.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL is queued too, but onHandleIntent matches no branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev452380.app450189.Audio58184.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME");
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, intent.getLongExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
                    // Cancellation is tested first, so a playlist that loaded is still reported as
                    // an error, although loadPlaylist has already passed it to AudioService.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // The status sent with this broadcast (STALE, NOT_FOUND or ERROR_LOADING)
                        // tells receivers why nothing loaded.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev452380.app450189.Audio58184.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Kept aside so the error broadcasts below can still name the playlist that
                    // was being expanded.
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test; if saving is requested,
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.Builder(playlist.id, playlist.name);
                            if (this.expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The builder starts from the current playlist's metadata; the tracks are
                                // built afresh from the resources.
                                this.expander.creator = playlist.creator;
                                this.expander.image = playlist.image;
                                this.expander.annotation = playlist.annotation;
                                this.expander.location = playlist.location;
                                // The four arrays are passed side by side to addTracks, one entry
                                // per track in each.
                                expandedPlaylist = this.expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Tested after the build because onStartCommand or onDestroy can cancel the
                    // expander from the main thread while it runs.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            // broadcastPlaylistExpanded has already made expandedPlaylist current before
                            // this save.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev452380.app450189.Audio58184.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or missing filename ends as
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    /**
     * Both a rejected argument and an IOException fall through to ERROR_SAVING; only a successful
     * save returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader with a store built from the playlist means onDestroy sees it, but
            // leaves it alone while status is SAVING.
            this.loader = new Playlist.PlaylistStore(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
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

    /**
     * Every status change goes to the field for this instance and to SharedPreferences for
     * getStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        putStatus("STATUS", newStatus);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev452380.app450189.Audio58184.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Carries the status name so receivers can tell which step failed or was cancelled; the
        // filename and playlist id are added only when known.
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev452380.app450189.Audio58184.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev452380.app450189.Audio58184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.STATUS", this.status.name());
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev452380.app450189.Audio58184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory("android.intent.category.DEFAULT");
            // Made current before the broadcast is sent, so receivers that call getCurrentPlaylist
            // see the expanded playlist.
            currentPlaylist = expandedPlaylist;
            intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist loadedPlaylist) {
        if (loadedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev452380.app450189.Audio58184.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory("android.intent.category.DEFAULT");
            // Set before sending, for the same reason as in broadcastPlaylistExpanded.
            currentPlaylist = loadedPlaylist;
            intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void putStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev452380.app450189.Audio58184.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString(key, newStatus.name());
                // commit() writes at once on the worker thread, so a reader of getStatus sees the
                // new value as soon as this returns.
                prefsEd.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise turns the stored enum name back
     * into a PlaylistStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev452380.app450189.Audio58184.PlaylistManager", MODE_PRIVATE);
        return (prefs == null || !prefs.contains("STATUS")) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        // EXPANDING counts as loading here, as well as LOADING.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * Matches the action strings of the requests and broadcasts, but not the extra keys, which use
     * a prefix without Audio58184.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev452380.app450189.Audio58184.PlaylistManager.";
    }
}

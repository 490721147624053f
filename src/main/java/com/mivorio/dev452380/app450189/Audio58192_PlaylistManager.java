/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A successful load or expand stores its playlist
 * in the static currentPlaylist, and later expand and save requests read that field. Every handled
 * request records a PlaylistStatus in the volatile status field and in private shared preferences,
 * so other components can poll it synchronously through readStatus and its wrappers. A CANCEL
 * intent acts at once on the main thread in onStartCommand: it sets cancelled and cancels the
 * current store or expander, and the worker checks these after its blocking call returns.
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

// Background service that loads, expands and saves playlists and reports
// the results through local broadcasts.
//
// Supports the following actions:
// ACTION_CANCEL, ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE
public class Audio58192_PlaylistManager extends IntentService {
    /**
     * Also names the worker thread, because the constructor passes it to IntentService.
     */
    private static final String TAG = Audio58192_PlaylistManager.class.getSimpleName();
    /**
     * Exposed through getPrefix; the action and extra constants below spell out their own full
     * strings.
     */
    private static final String PREFIX = "com.mivorio.dev452380.app450189.Audio58192.PlaylistManager.";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them;
     * every broadcast built here also carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_ERROR = "com.mivorio.dev452380.app450189.Audio58192.PlaylistManager." +
            "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev452380.app450189.Audio58192.PlaylistManager." +
            "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev452380.app450189.Audio58192.PlaylistManager." +
            "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev452380.app450189.Audio58192.PlaylistManager." +
            "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev452380.app450189.Audio58192.PlaylistManager." +
            "broadcast.PLAYLIST_SAVED";

    private static final String ACTION_LOAD = "com.mivorio.dev452380.app450189.Audio58192.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev452380.app450189.Audio58192.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev452380.app450189.Audio58192.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev452380.app450189.Audio58192.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a different prefix from the actions, so senders and receivers must use these
     * constants rather than building keys from getPrefix.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RESID = "com.mivorio.dev452380.app450189.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = "com.mivorio.dev452380.app450189.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = "com.mivorio.dev452380.app450189.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACKTYPES_RESID = "com.mivorio.dev452380.app450189.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev452380.app450189.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev452380.app450189.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MS = "com.mivorio.dev452380.app450189.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev452380.app450189.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Name of the private preferences file; the only key this class writes to it is PREF_STATUS.
     */
    private static final String PLAYLIST_PREFERENCES = "com.mivorio.dev452380.app450189.Audio58192.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * These fields are written on the worker thread and read on the main thread by onStartCommand
     * and onDestroy; volatile makes each write visible to the other thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.Builder expander;
    private volatile Playlist.PlaylistStore store;

    private LocalBroadcastManager broadcastManager;

    // Most recently built or loaded playlist.
    private static Playlist currentPlaylist;

    ///////////////////////////////////////////////////////////////////////////
    /// Static Helper Functions
    ///////////////////////////////////////////////////////////////////////////

    public static String getPrefix() {
        return Audio58192_PlaylistManager.PREFIX;
    }

    ///////////////////////////////////////////////////////////////////////////
    /// Static IntentFactory methods
    ///
    /// These are intents used to issue operations to this service.
    ///////////////////////////////////////////////////////////////////////////

    static Intent createLoadIntent(Context packageContext, String filename) {
        // An explicit component intent for this service; the max age of 0 makes loadPlaylist skip
        // the age check, so the one-day default in onHandleIntent only applies to intents that
        // omit the extra.
        Intent intent = new Intent(ACTION_LOAD, null, packageContext,
                Audio58192_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return intent;
    }

    ///////////////////////////////////////////////////////////////////////////
    /// Loading.
    ///////////////////////////////////////////////////////////////////////////

    // Loads a playlist file; a positive maxAgeMillis rejects files older than that.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Assigned to the field before open, so a CANCEL arriving during the blocking open can
        // mark this store cancelled.
        store = new Playlist.PlaylistStore();
        if (store == null) {
            return playlist;
        }
        try {
            // Taken before open, so the time spent reading the file does not count toward its age.
            long now = System.currentTimeMillis();
            store.open(this, filename);
            // If the store was cancelled, no playlist is read, no status is set here, and null is
            // returned; a failed store sets ERROR_LOADING.
            if (!store.isCancelled() && !store.hasFailed()) {
                // For example, with maxAgeMillis 86400000 and a timestamp 3600000 ms before now,
                // ageMillis is 3600000 and the playlist is read as FRESH; a timestamp two days old
                // or in the future gives STALE and a null result.
                long ageMillis = now - store.timestamp;
                if (maxAgeMillis <= 0
                        || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                    playlist = store.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the loaded broadcast, which
                    // happens only after this method returns.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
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
        return playlist;
    }

    ///////////////////////////////////////////////////////////////////////////
    /// Static Helper Methods.
    ///////////////////////////////////////////////////////////////////////////

    static Playlist getLoadedPlaylist() { return currentPlaylist; }
    /**
     * Lets callers supply the playlist that later EXPAND and SAVE requests operate on without
     * loading a file.
     */
    static void setPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    // Returns whether Playlist was EXPANDING status when last updated.
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio58192_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    // Read status synchronously.
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PLAYLIST_PREFERENCES,
                Context.MODE_PRIVATE);
        // The stored string is a constant name written by saveStatusPref, and valueOf maps it
        // back; with no stored value, UNKNOWN is returned.
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Returns whether Playlist was LOADING or EXPANDING status when last updated.
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = Audio58192_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    // Returns whether Playlist was SAVING or EXPANDING status when last updated.
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Audio58192_PlaylistManager.readStatus(context);
        // EXPANDING counts as saving because an expand request may end with a save of its result.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    ///////////////////////////////////////////////////////////////////////////
    /// Service public methods.
    ///////////////////////////////////////////////////////////////////////////

    public Audio58192_PlaylistManager() {
        // The string passed here becomes the name of the worker thread that runs onHandleIntent.
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the store belongs to a save in progress and is left to
        // finish rather than being marked cancelled.
        if (status != PlaylistStatus.SAVING
                && store != null && (store.isRunning() || store.isPending())) {
            store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        // A builder that is still pending or running is cancelled so an expand does not keep
        // working after the service is gone.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // Handles load, expand and save requests on the worker thread.
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // IntentService delivers intents to this method one at a time, so a queued request waits
        // until the current one returns.
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is written before the filename is checked, so isBusy reports true for the
            // whole request, including the error path.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000L);

            Playlist playlist = null;
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                // loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING, and the
                // branches below may override that with CANCELLED_LOADING.
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked first, so a load cancelled after the file was read still
                // reports CANCELLED_LOADING and does not publish the playlist.
                if (cancelled
                        || (store != null && store.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcast = new Intent();
                    // The receiver tells a stale file from a missing or unreadable one by the
                    // status extra.
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND and SAVE work on currentPlaylist, which only the loaded and expanded
            // broadcasts or setPlaylist assign. A load must come first.
            final Playlist playlist = currentPlaylist;
            // Defaults stay in place when currentPlaylist is null, where the error broadcast
            // carries neither filename nor id.
            int filesResourceId = 0;
            int titlesResourceId = 0;
            int descriptionsResourceId = 0;
            int typesResourceId = 0;
            String fileName = "";
            boolean saveAfterExpanding = false;

            Playlist result = null;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                final String playlistId = playlist.id;
                // Missing extras read as 0; getStringArray further down needs each of the four ids
                // to name a string-array resource.
                filesResourceId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                typesResourceId = intent.getIntExtra(EXTRA_TRACKTYPES_RESID, 0);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The save flag is honoured only when the filename differs from the empty string;
                // savePlaylist still rejects a null filename.
                if (!"".equals(fileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }

                // A CANCEL handled before this point stops the expand before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Expand the playlist.
                        expander = new Playlist.Builder(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] types = resources.getStringArray(typesResourceId);
                            expander.creator = playlist.creator;
                            expander.image = playlist.image;
                            expander.annotation = playlist.annotation;
                            expander.location = playlist.location;
                            result = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }
                // Cancellation is checked before the result, so a cancelled expand reports
                // CANCELLED_EXPANDING even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Order matters: AudioService is notified, the broadcast then sets
                    // currentPlaylist, and the optional save follows, so the status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    AudioService.onPlaylistExpanded(result);
                    broadcastPlaylistExpanded(result);
                    if (saveAfterExpanding) {
                        savePlaylist(result, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // No check is made here; a null currentPlaylist or filename makes savePlaylist report
            // ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Immediately cancel if a CANCEL action is received.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread as soon as the CANCEL arrives, even while the worker is
            // still busy with an earlier intent.
            this.cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop; onDestroy then cancels any store or expander still pending
            // or running.
            this.stopSelf();
        }
        // The super call still queues the CANCEL intent, so it also reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    ///////////////////////////////////////////////////////////////////////////
    /// Helper methods used when handling intents.
    ///////////////////////////////////////////////////////////////////////////

    // Keeps the status in memory and in the shared preferences.
    private void setStatus(PlaylistStatus status) {
        // The field is set first, so broadcasts built right after this call report the new status
        // even before the preference write returns.
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // Set here as well because the expand path arrives with the status EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        // Replacing the store field lets a CANCEL target this save, while onDestroy leaves it
        // alone as long as the status is SAVING.
        store = new Playlist.PlaylistStore(playlist);
        if (store == null) { return; }
        try {
            store.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void saveStatusPref(String name, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, playlistStatus.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    /// Broadcast helper methods used by onHandleIntent.
    ///////////////////////////////////////////////////////////////////////////

    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status field, so every caller sets its error or cancel status before calling
        // this method.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            // Filename and id are added only when present, so receivers must allow for either
            // extra being missing.
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist == null) { return; }
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Setting it here makes the playlist available through getLoadedPlaylist before listeners
        // receive the broadcast.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist == null) { return; }
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Stored before sending, so a receiver calling getLoadedPlaylist gets this playlist and a
        // following EXPAND or SAVE works on it.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the filename is sent; receivers that need the playlist read it through
        // getLoadedPlaylist.
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}

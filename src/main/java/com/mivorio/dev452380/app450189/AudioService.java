/*
 * Runs playback as both a started and a bound service. Commands come through onStartCommand or
 * direct calls. play either plays from the Playlist it holds, through playTrack and load, or waits
 * for another list by firing the caller's PendingIntent; onPlaylistLoaded later hands that list
 * over on the main thread. load builds a new MediaPlayer for each track and prepares it
 * asynchronously, and the Listener starts it, moves on when it completes and fails on error. Every
 * state change goes through setState, which broadcasts the change and rebuilds or drops the
 * notification.
 */
package com.mivorio.dev452380.app450189;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays a Playlist with Android's MediaPlayer. Screens bind it for direct calls and start it with
 * the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it reports through local broadcasts and keeps
 * a foreground notification while a track is preparing, playing or paused.
 */
public class AudioService extends Service {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String P = "com.mivorio.dev452380.app450189.";
    static final String ACTION_PLAY = P + "audio.action.PLAY";
    static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    static final String ACTION_STOP = P + "audio.action.STOP";
    static final String ACTION_NEXT = P + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    /**
     * This is the prefix of the manager's broadcast actions. play appends
     * "broadcast.PLAYLIST_NOT_LOADED" and "broadcast.ERROR" to it to learn when a waited-for load
     * has failed.
     */
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = P + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = P + "extra.TITLE";
    /**
     * A PendingIntent that the service fires to have the wanted playlist loaded; it is fired again
     * if that playlist is expanded.
     */
    static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = P + "broadcast.ERROR";
    static final String EXTRA_STATE = P + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";
    /**
     * The channel is created in onCreate on Android O and later, before any notification is
     * posted.
     */
    private static final String CHANNEL_ID = "audio_playback";

    /** The running instance, for the playlist managers' hooks. Touched on the main thread only. */
    private static AudioService instance;

    /** Where the next prepared track starts, in ms; used once, then back to 0. */
    public int resumePosition;

    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next releasePlayer. getPosition, getDuration, seekTo and
     * playTrack rely on it so the player is not queried before it is ready.
     */
    private boolean prepared;
    /**
     * Set by load only on the branch that plays the remote URI directly.
     */
    private boolean streaming;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Kept for when no playlist is held. While a playlist is held, getRepeatMode reads the
     * playlist's own mode instead.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    // A download-complete PLAY for a playlist the service does not hold waits for its manager.
    private boolean autoPlay;
    private String pendingPlaylistId;
    /**
     * May be -1 or out of range; playTrack falls back to the list's current index in that case.
     */
    private int pendingTrackIndex;
    private PendingIntent pendingLoadIntent;
    /**
     * Listens for the manager's failure broadcasts. clearPending unregisters it, so at most one is
     * registered at a time.
     */
    private BroadcastReceiver pendingCancelReceiver;

    private final Listener listener = new Listener();

    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is taken to be a ServiceBinder holding the cache service. Until this
            // runs, cacheService is null and getCachedFile makes every file stream.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** Called by a playlist manager's worker thread once a saved playlist has been read. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main thread so the pending fields and the player are only touched there.
        // If the service is gone by the time it runs, the list is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.playlistLoaded(loaded);
                }
            }
        });
    }

    /**
     * Called by a playlist manager's worker thread with the expanded playlist. The manager saves
     * it next, so a play waiting for that list asks for it again.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only a list whose id matches the pending one fires the load intent again, and
                // the wait goes on until that saved list arrives.
                if (instance != null && expanded != null && expanded.id != null && expanded.id.equals(instance.pendingPlaylistId)) {
                    instance.sendLoadIntent();
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so the static hooks can reach this service as soon as it exists.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Downloaded tracks play from the cache.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW posts the playback notification without a sound.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // The pending wait is cleared first, so its receiver is unregistered before the service
        // goes away.
        clearPending();
        releasePlayer();
        stopForeground(true);
        unbindService(cacheConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that refers to this instance.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause acts only while playing. During Preparing it is ignored, so the track still
            // starts once it is ready.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            clearPending();
            // stopSelf ends the service only after bound screens have unbound as well.
            stopPlayback();
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            // NEXT and PREVIOUS load the new current track even when playback was stopped or
            // paused, so they always start playing. A null current item makes load stop.
            if (playlist != null && playlist.size() != 0) {
                if (ACTION_NEXT.equals(action)) {
                    playlist.next(Playlist.AddMode.MANUAL);
                } else {
                    playlist.previous();
                }
                load(playlist.getCurrentItem());
            }
        }
        // The system does not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    private void play(Intent intent) {
        // Without TRACK_INDEX, the held list's current index is used, or -1 when there is no list;
        // playTrack then picks a valid index.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A null id, or the id of the list already held, plays straight from that list.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            // Not this service's list: have its manager load the saved file and play on arrival.
            clearPending();
            // These are set after clearPending has reset any earlier wait and its receiver, so
            // only the newest request waits.
            autoPlay = true;
            pendingPlaylistId = id;
            pendingTrackIndex = index;
            pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            // Without a prefix there is no cancel receiver, and the wait lasts until a matching
            // list arrives, another play comes, or STOP.
            if (prefix != null) {
                IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction(prefix + "broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                pendingCancelReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        clearPending();
                        // The text shown for the wait is blanked on failure only when nothing is
                        // playing; a running track keeps its text.
                        if (state == PlayerState.Stopped) {
                            setNowPlayingText("");
                        }
                    }
                };
                broadcastManager.registerReceiver(pendingCancelReceiver, filter);
            }
            String title = intent.getStringExtra(EXTRA_TITLE);
            // The title goes up only when nothing is playing, so a running track's text is not
            // replaced by the one being waited for.
            if (title != null && state == PlayerState.Stopped) {
                setNowPlayingText(title);
            }
            // With no load intent, sendLoadIntent ends the wait at once, and the request changes
            // nothing beyond the title.
            sendLoadIntent();
            return;
        }
        playTrack(index);
    }

    private void playTrack(int index) {
        // With no list or an empty list, nothing happens and the state is unchanged.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // For an invalid index, the list's current index is used instead; if that is invalid too,
        // next(MANUAL) is asked to move the list on first.
        if (!playlist.isValidIndex(index)) {
            if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
                playlist.next(Playlist.AddMode.MANUAL);
            }
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // If the same track is already prepared and not stopped, Playing carries on and Paused
        // resumes. While Preparing, prepared is still false, so a repeated play reloads the track.
        if (prepared && AudioItem.areSame(item, currentItem) && state != PlayerState.Stopped) {
            // The loaded track: resume it rather than start over.
            if (state == PlayerState.Paused) {
                // The resumed player continues from where it was paused, so resumePosition is not
                // applied here.
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        load(item);
    }

    private void load(AudioItem item) {
        // The old player is released first, so its late callbacks fail the mp != player checks in
        // Listener.
        releasePlayer();
        currentItem = item;
        if (item == null) {
            setState(PlayerState.Stopped);
            return;
        }
        // The text is in place before Preparing, whose receivers read getNowPlayingText().
        nowPlayingText = item.title != null && item.title.length() != 0 ? item.title : item.uri;
        // TRACK_CHANGED goes out before the Preparing state, so receivers learn of the new track
        // first.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlayerState.Preparing);
        setNowPlayingText(nowPlayingText);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Keeps the CPU awake during playback; this needs the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(listener);
        player.setOnCompletionListener(listener);
        player.setOnErrorListener(listener);
        try {
            // Only FILE items look in the cache. No cache service, or no cached copy, means the
            // file streams.
            String cached = item.isDownloadable() ? getCachedFile(item.uri) : null;
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Asset paths are relative to the playlist's folder when it has one; for example,
                // folder "music" and uri "a.mp3" give "music/a.mp3".
                String path = folder != null && folder.length() != 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player has its source once setDataSource returns, so the descriptor is
                // closed right away.
                afd.close();
            } else if (cached != null) {
                player.setDataSource(cached);
            } else {
                streaming = true;
                // Every STREAM item, and every FILE without a usable cached copy, plays from its
                // URI.
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once, and onPrepared or onError finishes the step later.
            player.prepareAsync();
        } catch (Exception e) {
            // Any exception while opening or setting the source ends in fail, which stops playback
            // and reports the error.
            fail();
        }
    }

    /** The cached copy of a remote file, or null to stream it. */
    private String getCachedFile(String uri) {
        AudioCacheService cache = cacheService;
        if (cache != null && cache.isAvailable(uri)) {
            String path = cache.getFilePath(uri);
            // The map can list a file that is no longer on disk; in that case the track streams.
            if (new File(path).isFile()) {
                return path;
            }
        }
        return null;
    }

    private void fail() {
        // The name is taken before currentItem is cleared, and it is empty when there was no item.
        String name = currentItem != null ? (currentItem.title != null ? currentItem.title : currentItem.uri) : "";
        releasePlayer();
        currentItem = null;
        // Stopped first: it blanks the title, which the error message then replaces.
        setState(PlayerState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.playback_error, name));
        broadcast(intent);
    }

    private void stopPlayback() {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        // Unlike fail, a stop also asks the service to end.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Both flags are reset even when there was no player, so a later state check never sees
        // values left over from an old track.
        prepared = false;
        streaming = false;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The state is copied into the playlist, so the list adapter can mark the playing row.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
        updateNotification();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
        updateNotification();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts stay inside this app's process.
        broadcastManager.sendBroadcast(intent);
    }

    private void sendLoadIntent() {
        // Fires the load request. A missing or cancelled intent ends the wait, since no list will
        // arrive.
        try {
            if (pendingLoadIntent != null) {
                pendingLoadIntent.send();
                return;
            }
        } catch (PendingIntent.CanceledException e) {
            // nothing will arrive
        }
        clearPending();
    }

    private void playlistLoaded(Playlist loaded) {
        // A list with any other id leaves the wait in place.
        if (loaded != null && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            // The index and autoPlay are copied before clearPending resets autoPlay.
            int index = pendingTrackIndex;
            boolean play = autoPlay;
            clearPending();
            if (play) {
                setPlaylist(loaded);
                playTrack(index);
            }
        }
    }

    private void clearPending() {
        // pendingTrackIndex is left as it is; the next wait overwrites it before it is read.
        autoPlay = false;
        pendingPlaylistId = null;
        pendingLoadIntent = null;
        if (pendingCancelReceiver != null) {
            broadcastManager.unregisterReceiver(pendingCancelReceiver);
            pendingCancelReceiver = null;
        }
    }

    private void updateNotification() {
        // Stopped drops the notification and leaves the foreground; every other state rebuilds the
        // notification.
        if (state == PlayerState.Stopped) {
            stopForeground(true);
            return;
        }
        // FLAG_IMMUTABLE exists only from Android M on, so earlier versions get 0.
        int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        Intent open = null;
        try {
            if (playlist != null && playlist.id != null) {
                // The playlist id is tried as an activity class name. If no such class exists, the
                // app's launch intent opens instead.
                open = new Intent(this, Class.forName(playlist.id));
            }
        } catch (ClassNotFoundException e) {
            open = null;
        }
        if (open == null) {
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlayerState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOnlyAlertOnce(true);
        if (open != null) {
            open.putExtra("fromNotification", true);
            // NEW_TASK is needed to start an activity from outside an activity, and SINGLE_TOP
            // reuses the screen if it is already on top.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | immutable));
        }
        // Paused offers Play, while Playing and Preparing offer Pause.
        if (state == PlayerState.Paused) {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_context_menu_play), action(ACTION_PLAY, immutable));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_context_menu_pause), action(ACTION_PAUSE, immutable));
        }
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.playback_next), action(ACTION_NEXT, immutable));
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_context_menu_stop), action(ACTION_STOP, immutable));
        Notification notification = builder.build();
        // The same id is used every time, so each call replaces the shown notification instead of
        // adding another.
        startForeground(R.id.audio_playback_notification, notification);
    }

    private PendingIntent action(String action, int flags) {
        // The action's hashCode is the request code. With FLAG_UPDATE_CURRENT, each rebuild reuses
        // the PendingIntent for that action.
        return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, AudioService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | flags);
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Swaps the list the service plays from; the loaded track plays on. */
    public void setPlaylist(Playlist newPlaylist) {
        // The new list takes on the service's current state, so its rows show the right mark at
        // once.
        playlist = newPlaylist;
        if (newPlaylist != null) {
            newPlaylist.playerState = state;
        }
    }

    /** Whether a download-complete play may still start once its playlist arrives. */
    public void setAutoPlay(boolean enabled) {
        // Turning it off drops any wait. Turning it on only sets the flag, which matters only
        // while a wait is pending.
        if (!enabled) {
            clearPending();
        }
        autoPlay = enabled;
    }

    /** The item loaded in the player, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getPosition() {
        // Returns -1 until the track is prepared.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        int duration = prepared ? player.getDuration() : -1;
        // A zero or negative duration, as for a stream with no length, becomes -1.
        return duration > 0 ? duration : -1;
    }

    public boolean hasTrack() {
        return prepared && currentItem != null;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** The loaded item plays from its remote URI, not from an asset or a cached file. */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public void seekTo(int ms) {
        // When prepared, the player seeks now and the position is announced. Otherwise the
        // position is kept for whichever track is prepared next.
        if (prepared) {
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcast(intent);
        } else {
            resumePosition = ms;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // The mode is also stored on the service, so a mode set while no list is held is kept.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    private class Listener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Callbacks from a player that has already been replaced are ignored.
            if (mp != player) {
                return;
            }
            prepared = true;
            // The position is applied once and then reset, so a later track starts at 0.
            if (resumePosition > 0) {
                mp.seekTo(resumePosition);
                resumePosition = 0;
            }
            mp.start();
            setState(PlayerState.Playing);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            // AUTOMATIC follows the repeat mode: the same track again, a wrap to the first, or
            // no track after the last.
            if (playlist != null) {
                // With no playlist there is nothing to advance, and playback stops below.
                playlist.next(Playlist.AddMode.AUTOMATIC);
            }
            // A current index of -1 means the list has run out. stopPlayback then also calls
            // stopSelf.
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                load(playlist.getCurrentItem());
            } else {
                stopPlayback();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                fail();
            }
            // Returning true tells MediaPlayer the error was handled, so onCompletion is not
            // called as well.
            return true;
        }
    }
}

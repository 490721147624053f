/*
 * Runs a playlist screen for audio tracks. A RecyclerView lists the tracks, and a control bar with
 * a seek bar and play, pause, previous, next, shuffle and repeat buttons drives AudioService. A
 * per-track context menu offers track info, ringtone and sound setting, sharing and cache
 * downloads. The playlist is either built at once from resource arrays or obtained from
 * Audio58186_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents and whose local
 * broadcasts PlaylistManagerReceiver handles. onStart binds AudioService and AudioCacheService and
 * registers the receivers, onStop saves, unbinds and unregisters, and onServiceConnected and
 * syncServicePlaylist reconcile this screen's playlist with the service's. isPlaylistPlaying
 * decides whether service broadcasts and playback state reach the UI, and CacheSyncTask brings
 * cache entries in line with files on disk and with playback.
 */
package com.mivorio.dev452380.app450189;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control-bar buttons and as the adapter's item-click and
 * context-menu listener, so taps on rows and on buttons all come back to methods of this activity.
 */
public class Audio58186 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextListener {

    /**
     * Shared by every instance; created in the static initializer and consulted by
     * isParentReachable.
     */
    private static MivorioActivity.ThemeHelper themeHelper;
    private static boolean initialized;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set true when the
     * playlist is expandable and carried across recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Last text passed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether a newer title may overwrite it.
     */
    private String statusText;
    /**
     * When true, track 0 is played once both the playlist and the service are available;
     * onServiceConnected and refreshPlaylistView each clear it after acting on it.
     */
    private boolean autoPlayFirstPending;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources;
     * it makes onStop save the playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistView first sees both a playlist and a service acts on
     * it and resets it to -1.
     */
    private int autoPlayTrack;
    /**
     * Refresh action item from the current options menu, or null before the menu exists or after
     * the item was removed; the progress helpers expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made while refreshMenuItem was null, so onCreateOptionsMenu can
     * show it once the item exists; kept in the saved instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * This screen's playlist. onServiceConnected can swap it for the service's own instance and
     * PlaylistManagerReceiver for a freshly loaded one, so code should read it from the field each
     * time rather than keep a reference.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; bindPending covers the
     * time between calling bindService and the connection arriving.
     */
    private boolean serviceBound;
    private boolean bindPending;
    /**
     * Both connections are created once in the constructor, so the same objects go to bindService
     * in onStart and to unbindService in onStop.
     */
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Service references taken from the binders in the connections. Either may be null, and
     * audioService is cleared in onDestroy, so their users check them first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered in onStart only while its field is null and is
     * unregistered and nulled in onStop, so it is registered at most once at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * These views are looked up lazily by the setters that use them; onStop and playTrackAt null
     * some of them so the next use finds them again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set true when the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;
    int defaultTheme;
    private CacheListener cacheRequest;
    private Toast toast;
    /**
     * Per-action switches, checked both when the menus are built and again when an item is chosen;
     * all start true in the constructor.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuAllowed;
    private boolean blinkVisible;
    /**
     * Background pass that reconciles cache state; startCacheSync keeps at most one running and
     * onStop cancels it.
     */
    private Audio58186.CacheSyncTask cacheSyncTask;
    private boolean cacheServiceBound;
    /**
     * Last swatch background from onToolbarSwatchReady, applied to the music controls layout.
     */
    private int toolbarSwatchColor;
    /**
     * URI of the last live stream whose remote lookup returned no result; a later info request for
     * that URI skips the network and shows an empty result. It is volatile, so a write from any
     * thread is visible to the others, and it is kept in the saved instance state.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Item whose track info is being fetched while progress dialog 3 is up; a non-null value after
     * recreation means a lookup was interrupted.
     */
    AudioItem pendingAudioItem;
    // whether the track info dialog is showing
    boolean showingTrackInfo;
    // track info dialog contents, kept in the saved instance state
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description area in the info dialog; read from the view in
     * onSaveInstanceState, applied after layout in onPrepareDialog and reset to 0 whenever new
     * info is shown.
     */
    int trackInfoScrollY;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * The running info lookup, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it; each completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Colors for the controls; applyToolbarColors sets the accent from the toolbar theme or swatch
     * and always derives indicatorColor from it.
     */
    private int accentColor;
    private int indicatorColor;
    /**
     * Drives the pause blink of the current-time view; started when this playlist's playback is
     * paused and stopped by resetBlink.
     */
    private BlinkTimer blinker;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; used to run
     * dialog changes after the current call has returned.
     */
    private final Handler handler;
    /**
     * Self-rescheduling progress loop; its stop rule is set in the constructor.
     */
    private Runnable progressUpdater;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation;

    /**
     * The permission step in progress (1 ringtone, 2 notification sound, 3 alarm sound, the same
     * numbers as the context menu groups) and the track it is for, both -1 when none. They carry
     * the request across the settings screen and the runtime permission dialog, whose callbacks
     * have no other way to know the track.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    static {
        themeHelper = new MivorioActivity.ThemeHelper();
        initialized = true;
    }

    /**
     * Every field with a non-trivial starting value, the blink and progress runnables and both
     * service connections are set up here rather than at their declarations.
     */
    public Audio58186() {
        // -1 means unset. defaultTheme is looked up in onCreate, and an autoPlayTrack of -1 means no
        // track was requested.
        defaultTheme = -1;
        autoPlayTrack = -1;
        // accentColor and indicatorColor keep this value only until applyToolbarColors runs at the
        // end of onCreate.
        accentColor = -536870913;
        indicatorColor = -536870913;
        serviceBound = false;
        bindPending = false;
        ringtoneAllowed = true;
        notificationAllowed = true;
        alarmAllowed = true;
        shareAllowed = true;
        shareMenuAllowed = true;
        blinkVisible = false;
        // Default until onStart reads the player type preference.
        playerType = PlayerType.STREAM;
        toast = null;
        // Toggles the current-time view between INVISIBLE and VISIBLE on each tick. It is
        // started while paused; resetBlink stops it and leaves the view visible.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // The view may not have been found yet, since setCurrentTimeText looks it up
                // lazily; ticks before that change nothing.
                if (currentTimeView != null) {
                    int visibility = View.INVISIBLE;
                    if (blinkVisible) visibility = View.VISIBLE;
                    currentTimeView.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        handler = new Handler();
        // Each run copies the service's position into the seek bar and the time text, then posts
        // itself again 1000 ms later on the seek bar only while the service reports isPlaying. The
        // loop therefore ends by itself on pause or stop, and refreshPlaybackUi posts it again
        // when playback resumes.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        final int currentPosition = audioService.getPosition();
                        // A position of -1 means the service has none; the time text then reads
                        // 0:00, while the bar is handed the value unchanged.
                        if (currentPosition != -1) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTimeText(TimeFormatter.format(currentPosition));
                        }
                        else {
                            seekBar.setProgress(currentPosition);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                        return;
                    }
                }
            }
        };
        lastRotation = -1;
        audioConnection = new ServiceConnection() {
            // Runs when the bind from onStart or playTrackAt completes. The UI is first refreshed
            // from the service, then the two playlists are reconciled and any pending autoplay
            // request is served, and last the shuffle and repeat indicators are redrawn.
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                serviceBound = true;
                refreshPlaybackUi();
                // Reconnecting to a service that is paused on this playlist restarts the blink, so
                // the screen shows the paused state without waiting for a broadcast.
                if (audioService != null && isPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
                // If the service already holds a non-empty list that isSamePlaylist this one, the
                // screen adopts the service's instance so both share one current index and state,
                // and the adapter is pointed at it. A non-empty service list for another playlist
                // is left alone, and a null or empty one is replaced by this screen's playlist.
                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            final AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
                            if (audioListAdapter != null) {
                                audioListAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                    }
                    // Unlike refreshPlaylistView, this path plays the requested track without
                    // checking whether the service is stopped or paused. It runs only when the
                    // playlist already exists at connect time; otherwise refreshPlaylistView
                    // serves the request when the playlist arrives.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirstPending = false;
                    }
                    else if (autoPlayFirstPending) {
                        playTrackAt(0);
                        autoPlayFirstPending = false;
                    }
                }
                // The indicators are redrawn here because, without preferences or a playlist, the
                // modes are read from the service that has just connected.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last reference.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                cacheServiceBound = true;
                // The service is pointed at audio_cache.dat and Audio58186_cache.dat is merged in
                // before startCacheSync, so the sync pass reads the cache after both calls.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio58186_cache.dat");
                startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // cacheRequest is dropped along with the binding.
                cacheServiceBound = false;
                cacheRequest = null;
            }
        };
    }

    /**
     * Builds share text for one item: the title, then a parenthesised, comma-separated list of
     * whichever of artist, album and year are non-empty, then the URI for link items. For example
     * title "T", artist "A" and year "Y" give "T (A, Y)", and a link item adds a space and its
     * uri. With no title the uri alone is used. The text is always formatted through listening_to,
     * so even an empty text yields that string's fixed part.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (null != item) {
            String titleText = item.title;
            if (null != titleText && titleText.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean hasArtist = null != artist && artist.length() > 0;
                boolean hasAlbum = null != album && album.length() > 0;
                boolean hasYear = null != year && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    titleText += " (";
                    if (hasArtist) {
                        titleText += artist;
                        if (hasAlbum) {
                            titleText += ", " + album;
                        }
                        if (hasYear) {
                            titleText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        titleText += album;
                        if (hasYear) {
                            titleText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        titleText += year;
                    }
                    titleText += ")";
                }
                if (item.isLink()) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }
                    titleText += item.uri;
                }
                text = titleText;
            }
            else {
                if (null != item.uri) {
                    if (item.uri.length() > 0) {
                        text = item.uri;
                    }
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * A null url counts as not differing, so a live stream without a uri goes straight to an empty
     * info result.
     */
    private boolean differsFromLastBadHtml(final String url) {
        return null != url && !url.equals(lastBadHtml);
    }

    /**
     * Second permission step for setting a sound. It stores the request, then either sets the
     * sound at once when storage access is granted, shows a rationale first, or asks for
     * WRITE_EXTERNAL_STORAGE directly. The request code names the sound kind: 1 ringtone, 2
     * notification, 3 alarm; any other code on the granted path sets nothing, and the pending
     * fields are cleared after that path.
     */
    private void ensureStoragePermissionThenSet(final int requestCode, final int trackIndex) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Already granted, so the sound is set right away.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                default:
                    break;
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // The rationale's OK button asks for the permission with the stored code, and
            // onRequestPermissionsResult then reads pendingTrackIndex; cancel, back or any other
            // button drops the request.
            this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        default: {
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                        case DialogInterface.BUTTON_POSITIVE: {
                            ActivityCompat.requestPermissions(Audio58186.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionCode);
                            return;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
            });
        }
        else {
            // The system dialog's answer arrives in onRequestPermissionsResult, which clears the
            // pending fields after acting on it.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. The
     * playlist carrying name, modes and id is handed over through the static setPendingPlaylist
     * before the intent starts, since only the resource ids, the file name and the save flag
     * travel as extras. PlaylistManagerReceiver hides the progress shown here on
     * PLAYLIST_EXPANDED, and on an ERROR broadcast whose status is ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev452380.app450189.Audio58186.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio58186_PlaylistManager.class);
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio58186/playlist_2";
        builder.sourceType = Playlist.SourceType.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio58186_PlaylistManager.setPendingPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILES_RES_ID", R.array.Audio58186_track_files);
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio58186_track_titles);
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio58186_track_descriptions);
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio58186_track_types);
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME", "Audio58186_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Maps a RingtoneManager type to its label, reusing the parameter to hold the string id. Any
     * other type throws IllegalArgumentException, so callers must pass one of the three.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
            case RingtoneManager.TYPE_RINGTONE: {
                ringtoneType = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                ringtoneType = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                ringtoneType = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(ringtoneType);
    }

    /**
     * Preferences come first: getSavedRepeatMode returns null only when no preferences object is
     * available, and a missing key reads as OFF. Only then are the playlist, the service and OFF
     * tried, in that order. A stored name matching no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads REPEAT_MODE from getPrefs, OFF when the key is missing.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * The shuffle mode is stored under the PLAYLIST_MODE key, SEQUENTIAL when missing.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * True when the service holds a playlist that isSamePlaylist this screen's, whether or not audio is
     * running. Most UI updates and all broadcast handling depend on it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Asks the playlist manager to load the saved JSON file if it is no older than maxAgeMillis milliseconds.
     * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistWithMaxAge(final long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev452380.app450189.Audio58186.PlaylistManager.action.LOAD",
                null, this, Audio58186_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME", "Audio58186_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Brings the seek bar, times, title and play or pause button in line with the service. The
     * seek bar is looked up on every call because onStop drops it. When this playlist is in the
     * service and a track is loaded, the bar's range becomes the duration and the progress loop
     * starts if playing; without this playlist in the service, every control is reset to zero and
     * no_track, the blink stops and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when there is no title view yet,
                    // no title has been set, or the title is the no_track text, so a message set
                    // earlier, such as an error, stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows as 0:00.
                    final int totalPosition = audioService.getDuration();
                    if (totalPosition != -1) {
                        setTotalTimeText(TimeFormatter.format(totalPosition));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh. Only user drags seek, and only
                // while this playlist is in the service; the time text follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.resetBlink();
                // Redrawing lets every row follow the reset state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Attaches the adapter on the first call and later swaps its playlist, restores the scroll
     * position, then serves a pending autoplay request. The requested track, or track 0 when
     * autoPlayFirstPending is set, is played only if the service is stopped or is paused on a
     * different playlist; a playing service, or one paused on this playlist, is left as it is.
     * Either way the request is consumed. For example, with autoPlayTrack 4 and the service paused
     * on this same playlist, nothing plays and autoPlayTrack becomes -1.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio58186));
            }
            else {
                final AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(playlist);
                }
            }
            this.restoreListPosition();
            if (playlist != null && audioService != null) {
                boolean samePlaylist;
                if (autoPlayTrack >= 0) {
                    samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else {
                    // With no request at all, returning here leaves autoPlayFirstPending as it is,
                    // already false.
                    if (!autoPlayFirstPending) {
                        return;
                    }
                    samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrackAt(0);
                    }
                }
                autoPlayFirstPending = false;
            }
        }
    }

    /**
     * Reads the row saved by saveListPosition from the activity's own preferences, 0 when none,
     * and scrolls the list there.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Needs both the blinker and the view; when the view was never found the blink is not stopped.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from onPause and before a refresh. It stores the first fully visible row and, with a
     * playlist, its player state name and current index, in the activity's own preferences; commit
     * writes synchronously before returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex;
            // NO_POSITION means no row is fully visible; it is stored as 0.
            if ((listIndex = layoutManager.findFirstCompletelyVisibleItemPosition()) == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Hands the playlist to the manager through the static setPendingPlaylist before starting the
     * SAVE intent, so the playlist must be set there first.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev452380.app450189.Audio58186.PlaylistManager.action.SAVE",
                null, this, Audio58186_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME", "Audio58186_playlist.json");
        Audio58186_PlaylistManager.setPendingPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Looks the view up once and keeps it; writes nothing if the layout has no time_current view.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Applies the mode to both the service and this screen's playlist, which can be separate
     * objects, redraws the indicator, stores the mode name under REPEAT_MODE so getRepeatMode
     * returns it next time, and toasts msg when non-empty. Menu selections pass null and get no
     * toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (null != playlist) {
            playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }
    }

    /**
     * trackIndex is the track index and ringtoneType the ringtone type (a RingtoneManager.TYPE_*). The checks run in order: external
     * storage mounted, a playlist, a valid index, not a live stream, and telephony for ringtones.
     * Each failure shows a long toast. The sound itself is set
     * by SetRingtoneService.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeLabel(ringtoneType) }), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // SetRingtoneService receives the item, the playlist folder and the type;
                        // its RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver,
                        // registered in onStart.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev452380.app450189.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev452380.app450189.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev452380.app450189.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                        return;
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeLabel(ringtoneType) }), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the comparisons that read
     * it follow the last requested title.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean startProgressWhenReady = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgressWhenReady = false;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    /**
     * Collapses the action view and drops any remembered request, so a later menu build does not
     * show progress again.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Builds the analytics event name, "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Shared preferences file under the AudioActivity name, holding REPEAT_MODE and PLAYLIST_MODE;
     * the list position lives in the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev452380.app450189.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean hasTelephony() {
        // A missing telephony service counts as having telephony.
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only or absent storage counts
     * as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service gives for that name.
     */
    private boolean isCacheFilePresent(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    // Fills the track info dialog fields from the item and its stream metadata.
    private void fillTrackInfo(final AudioItem item, final ListenerStats trackResult) {
        String metaDataStr;
        // ListenerStats.empty() is treated like no result, so only the item's title and description
        // are shown.
        if (trackResult != null && trackResult != ListenerStats.empty()) {
            final String separator = System.getProperty("line.separator");
            // With the platform line separator, title "Jazz" and song "Radio" give "Jazz", a
            // blank line, then "Radio". An empty song title leaves the title alone. A non-zero
            // status reads as online.
            trackInfoTitle = trackResult.getSongTitle().length() > 0
                    ? item.title + separator + separator + trackResult.getSongTitle() : item.title;
            metaDataStr = new StringBuilder()
                    .append(getString(trackResult.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            trackResult.currentListeners, trackResult.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, trackResult.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, trackResult.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, trackResult.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            metaDataStr = "";
        }
        // The metadata block goes into the trackInfoShoutcast section, and artist, album and year
        // are emptied so onPrepareDialog hides those rows.
        trackInfoShoutcast = metaDataStr;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Hands the given playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                // When the service's playlist is not identical to this activity's field, the
                // position has to be carried over by hand. A service playlist that is not isSamePlaylist
                // the new one stays in place, and the method returns without handing anything
                // over.
                if (!current.isIdentical(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while the new list holds the item the
                    // service is playing there. Otherwise that item is looked up in the new list,
                    // first by item and then by URI. For example, a track at index 3 before a
                    // reload that now sits at 5 is found at 5. With no current item the index
                    // becomes -1.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's current player state is carried onto the new list, also when the
                // service's list was identical to this screen's and no index was transferred.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // With no list in the service, the new list is handed over without any index or state
            // copied.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Negative positions are ignored; any other position is played and the analytics name and
     * title are built.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        Audio58186.buildEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-row menu. The group id selects the action and the item id carries the row
     * position, which onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification sound, 3
     * alarm sound, 4 share, 11 download and play, 12 download, 13 cancel download, 19 delete
     * download, 14 play, 16 pause, 17 stop, 18 rewind. An invalid position or a missing playlist
     * adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                final AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    contextMenu.setHeaderTitle(audioItem.title);
                    contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony, matching the check in
                // setRingtoneOrSound.
                if (this.ringtoneAllowed && this.hasTelephony()) {
                    contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationAllowed) {
                    contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmAllowed) {
                    contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareAllowed) {
                    contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
                // Download entries apply only to downloadable items that are not live streams;
                // cancelling is offered only with a bound cache service, because it calls that
                // service directly.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    contextMenu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                    if (this.audioCacheService != null) {
                        contextMenu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    contextMenu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
                }
                contextMenu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
                // Pause and stop are offered only for the row that the service is on within this
                // playlist.
                final boolean isCurrentTrack = this.isPlaylistPlaying() && this.playlist.isCurrentIndex(position);
                if (isCurrentTrack) {
                    contextMenu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                    contextMenu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                }
                // Rewind appears for the current row, or for any row when the cache service is
                // bound, since it can then reset that item's cached size.
                if (this.audioService != null && (isCurrentTrack || this.audioCacheService != null)) {
                    contextMenu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }
                return;
            }
        }
    }

    /**
     * Title reported for analytics events from this screen.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio58186_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared theme helper whether the parent screen is reachable for the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio58186.themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by
     * requestWriteSettingsPermission. When access is now granted and a request is pending, the
     * flow moves on to the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (this.pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                        ensureStoragePermissionThenSet(pendingPermissionCode, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands this playlist to the service and starts it at the
     * playlist's current index, or 0 with no playlist. Previous and next go to the service only
     * while this playlist is in it; otherwise they move this playlist's own index and redraw the
     * list without playing. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
     * to OFF, each with a toast.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                default: {
                    break;
                }
                case R.id.play: {
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.resumePosition = 0;
                        final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        int trackIndex = 0;
                        if (this.playlist != null) {
                            trackIndex = this.playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.mivorio.dev452380.app450189.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                        Audio58186.buildEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    }
                    break;
                }
                case R.id.pause: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                case R.id.stop: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                }
                case R.id.prev: {
                    if (this.isPlaylistPlaying()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    }
                    else if (this.playlist != null) {
                        this.playlist.previous();
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                    break;
                }
                case R.id.next: {
                    if (this.isPlaylistPlaying()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    }
                    else if (this.playlist != null) {
                        this.playlist.next(Playlist.AddMode.MANUAL);
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    break;
                }
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            return;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        }
                        default: {
                            return;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu and the group id names the
     * action; an id of -1 and unknown groups go to the superclass. Every handled group returns
     * true, even when a guard stopped the action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            // Info only records the item and shows progress dialog 3; onPrepareDialog for that
            // dialog starts the lookup.
            if (groupId == 6) {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (null != audioItem) {
                        this.pendingAudioItem = audioItem;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            boolean logEvent = false;
            switch (groupId) {
                // Setting a sound is a two-step permission flow: write-settings access first,
                // through the settings screen and onActivityResult, then storage access through
                // ensureStoragePermissionThenSet. Groups 1 to 3 serve as the request codes of both
                // steps.
                case 1: {
                    if (this.ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionThenSet(1, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionThenSet(2, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionThenSet(3, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                // Share text comes from buildNowPlayingText, with the app name as fallback;
                // nothing is started when the playlist or the item is missing.
                case 4: {
                    if (this.shareAllowed) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                final String shareText = this.buildNowPlayingText(audioItem);
                                String text;
                                if (shareText.length() == 0) {
                                    text = this.getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.defaultTheme) });
                                }
                                else {
                                    text = shareText;
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Download and play: an AudioService PLAY intent for this row, carrying the
                // playlist id, manager prefix, title and a nested PendingIntent that loads the
                // saved playlist file, is wrapped in a PendingIntent and passed along with the
                // download. The bound cache service gets it directly; otherwise an
                // AudioCacheService DOWNLOAD intent carries it with AUTOPLAY set.
                case 11: {
                    if (null != this.playlist) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next(), since
                            // getService hands back an existing PendingIntent when both the code
                            // and the intent match.
                            final int requestCode = RequestCodes.next();
                            final Playlist currentPlaylist = this.playlist;
                            final String title = audioItem.title;
                            final Intent intent = new Intent("com.mivorio.dev452380.app450189.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev452380.app450189.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio58186_PlaylistManager.getActionPrefix());
                            if (null != title && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev452380.app450189.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio58186_PlaylistManager.createLoadIntent(this, "Audio58186_playlist.json");
                            intent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (null != autoPlayIntent) {
                                if (null != this.audioCacheService) {
                                    this.audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                }
                                else {
                                    final Intent downloadIntent = new Intent("com.mivorio.dev452380.app450189.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev452380.app450189.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev452380.app450189.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev452380.app450189.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    this.startService(downloadIntent);
                                }
                                logEvent = true;
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Plain download: queued on the bound cache service, or sent as a DOWNLOAD intent
                // with AUTOPLAY false.
                case 12: {
                    if (null != this.playlist) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService == null) {
                                final Intent downloadIntent = new Intent("com.mivorio.dev452380.app450189.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev452380.app450189.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev452380.app450189.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                            else {
                                this.audioCacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (null != this.playlist && null != this.audioCacheService) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (null != audioItem) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    this.playTrackAt(itemId);
                    logEvent = true;
                    break;
                }
                // Pause and stop repeat the check made when the menu was built, acting only while
                // the row is still this playlist's current one in the service.
                case 16: {
                    if (null != this.audioService && null != this.playlist
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null,
                                this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (null != this.audioService && null != this.playlist
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null,
                                this, this.audioService.getClass()));
                    }
                    break;
                }
                // Rewind: for the current row the service seeks to 0; with a bound cache service
                // the item's stored size is set to 0 whether it is current or not. The list is
                // redrawn only when one of these happened.
                case 18: {
                    if (null != this.audioService && null != this.playlist) {
                        boolean itemReset = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (null != this.audioCacheService) {
                                this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                            }
                            itemReset = true;
                        }
                        else if (null != this.audioCacheService) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                            itemReset = true;
                        }
                        if (itemReset) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Delete: the bound cache service deletes directly; otherwise a DELETE intent goes
                // to AudioCacheService.
                case 19: {
                    if (null != this.playlist) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (null != audioItem) {
                            if (this.audioCacheService == null) {
                                final Intent deleteIntent = new Intent("com.mivorio.dev452380.app450189.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev452380.app450189.extra.FROM_URI", audioItem.uri);
                                this.startService(deleteIntent);
                            }
                            else {
                                this.audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            // Only play and download-and-play set logEvent; the event name and title are then
            // built.
            if (logEvent) {
                Audio58186.buildEventName();
                this.getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the screen in order: the controls are inflated into their stub and wired to this
     * listener, the list and its layout manager are created, the saved state is restored, and the
     * playlist is then requested or built. The playlist request reads the restored flags, so
     * restoring has to come first.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio58186_activity_title);
        // The stub is replaced by the music_controls layout; a stub that inflates to nothing is
        // hidden.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps the id of its own root.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton previousBtn = (ImageButton) findViewById(R.id.prev);
        if (null != previousBtn) {
            previousBtn.setOnClickListener(this);
        }
        final ImageButton nextBtn = (ImageButton) findViewById(R.id.next);
        if (null != nextBtn) {
            nextBtn.setOnClickListener(this);
        }
        final ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleBtn) {
            shuffleBtn.setOnClickListener(this);
        }
        final ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != repeatBtn) {
            repeatBtn.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip measuring itself again when adapter contents
        // change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean lookupPending = false;
        // Read once; later passed to AppInfo.getAppName for the share fallback.
        if (-1 == this.defaultTheme) {
            this.defaultTheme = AppInfo.getDefaultTheme(this);
        }
        // A saved pendingAudioItem means a track info lookup was still running. lookupPending records that, so
        // the playlist load below uses a max age of 0.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingAudioItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingAudioItem != null) {
                lookupPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (null != this.statusText) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is missing.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirstPending = false;
        boolean allowOldFile = false;
        // With the manager idle, an expandable playlist is requested from the saved file: up to
        // 86400000 ms (24 hours) old normally, but with a max age of 0 when the info dialog was
        // showing or a lookup was pending. A list that is not expandable is built here from the
        // four resource arrays with the saved modes and shown at once.
        if (!Audio58186_PlaylistManager.isWorking(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio58186_track_types, R.array.Audio58186_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                if (!this.showingTrackInfo && !lookupPending) {
                    allowOldFile = true;
                }
                if (allowOldFile) {
                    maxAge = 86400000L;
                }
                else {
                    maxAge = 0L;
                }
                this.loadPlaylistWithMaxAge(maxAge);
            }
            else {
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio58186/playlist_2";
                final Playlist.Builder builder2 = builder.fromResources(this, R.array.Audio58186_track_files,
                        R.array.Audio58186_track_titles, R.array.Audio58186_track_descriptions, R.array.Audio58186_track_types);
                builder2.sourceType = Playlist.SourceType.AUTOMATIC;
                builder2.shuffleMode = this.getShuffleMode();
                builder2.repeatMode = this.getRepeatMode();
                builder2.id = this.getClass().getName();
                this.playlist = builder2.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy no new request is made, and its broadcast reaches the
            // receiver registered in onStart. On a fresh start both flags are worked out from the
            // resources, and progress is shown if the manager is expanding.
            if (bundle == null) {
                this.needRefreshAction = Playlist.isExpandable(this, R.array.Audio58186_track_types,
                        R.array.Audio58186_track_files);
                this.playlistExpandable = this.needRefreshAction;
            }
            if (Audio58186_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // getSystemService("window") returns the WindowManager.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (null != defaultDisplay) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 derives the colors from the toolbar theme; onToolbarSwatchReady may apply them again
        // later.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info; its view is kept in trackInfoView so onPrepareDialog can fill it
     * and onSaveInstanceState can read its scroll, and OK and cancel both clear showingTrackInfo.
     * Dialog 3 is the indeterminate progress shown while info is fetched; cancelling it cancels
     * the running task and removes the dialog so it is created afresh next time. The cancel
     * listener does nothing when no task is set.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
        }
        return dialog;
    }

    /**
     * Inflates the options menu. The share item is forced into the action bar when sharing is
     * allowed and removed otherwise. The refresh item is kept only while needRefreshAction is set,
     * and a progress request remembered earlier is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuAllowed) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Reloads the content ad after the base class's delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the pending item and the service reference, so late
     * callbacks that check audioService skip the service.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingAudioItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Menu actions. Shuffle choices leave handled false, so the result is whatever the superclass
     * returns. Repeat choices count as handled only with a playlist, and stop counts as handled
     * with or without a service. Refresh saves the scroll position and asks for a fresh expansion.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            default: {
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (null != this.playlist) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (null != this.playlist) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (null != this.playlist) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    handled = true;
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // Share prefers the service's now-playing text unless it is no_track, plus the
                // current item's uri for links; then the playlist's current item; then the app
                // name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[] { nowPlayingText });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String text;
                if (shareText.length() == 0) {
                    text = this.getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.defaultTheme) });
                }
                else {
                    text = shareText;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                handled = true;
                this.saveListPosition();
                this.expandPlaylist();
                Audio58186.buildEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The list position and playback index are saved on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or for dialog 3 starts the lookup for
     * pendingAudioItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default: {
                break;
            }
            case 2: {
                // Filled only while showingTrackInfo is set. Each of the artist, album, year,
                // metadata and description sections shows its heading, line and text when its
                // field is non-empty and hides all three otherwise; an empty title shows the
                // track_has_no_title text.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String text;
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            text = this.trackInfoTitle;
                        }
                        else {
                            text = this.getString(R.string.track_has_no_title);
                        }
                        titleText.setText(text);
                    }
                    final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog's layout, when
                                // the saved offset can apply.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
                break;
            }
            // Starts the lookup behind the "getting track info" dialog. A live stream goes to
            // RemoteInfoTask unless its URI is the one whose lookup failed last; in that case the
            // dialog opens at once with an empty result. Asset files are read with AssetInfoTask
            // and other files with StreamInfoTask.
            case 3: {
                final AudioItem pendingAudioItem = this.pendingAudioItem;
                if (pendingAudioItem != null) {
                    if (pendingAudioItem.type.isLiveStream()) {
                        if (this.differsFromLastBadHtml(pendingAudioItem.uri)) {
                            this.pendingAudioItem = pendingAudioItem;
                            final RemoteInfoTask.LoaderCallback streamListener = new RemoteInfoTask.LoaderCallback() {
                                @Override
                                public void onResult(ListenerStats result) {
                                    // A null result marks this URI as bad and is shown as an empty
                                    // result, so the next request for it skips the network.
                                    if (result == null) {
                                        lastBadHtml = pendingAudioItem.uri;
                                        result = ListenerStats.empty();
                                    }
                                    showTrackInfo(pendingAudioItem, result);
                                }
                            };
                            // The callback hands the result to showTrackInfo, which posts the
                            // dialog change.
                            final RemoteInfoTask streamTask = new RemoteInfoTask(streamListener);
                            this.trackInfoTask = streamTask;
                            streamTask.execute(new String[] { pendingAudioItem.uri });
                            return;
                        }
                        this.showTrackInfo(pendingAudioItem, ListenerStats.empty());
                        return;
                    }
                    this.pendingAudioItem = pendingAudioItem;
                    // Shared by the asset and stream readers: it clears the task and the pending
                    // item, removes the progress dialog and shows dialog 2 with the tags read,
                    // using the item's title when the tag title is empty.
                    final TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final String title, final String artist, final String album, final String year) {
                            trackInfoTask = null;
                            Audio58186.this.pendingAudioItem = null;
                            removeDialog(3);
                            trackInfoTitle = title != null && title.length() > 0 ? title : pendingAudioItem.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = pendingAudioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (pendingAudioItem.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                        this.trackInfoTask = assetTask;
                        try {
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "music" and uri "a.mp3" give "music/a.mp3". A list
                            // still loading gives none.
                            String path = pendingAudioItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                            return;
                        }
                        catch (IOException ex) {
                            // When the asset cannot be opened, the dialog shows the item's own
                            // title and description; the changes are posted so they run after the
                            // current showDialog(3) call returns.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingAudioItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        fillTrackInfo(pendingAudioItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Tracks that are neither live nor assets are read by StreamInfoTask from
                    // their uri.
                    final StreamInfoTask remoteTask = new StreamInfoTask(tagListener);
                    this.trackInfoTask = remoteTask;
                    remoteTask.execute(new String[] { pendingAudioItem.uri });
                    return;
                }
                // With no pending item there is nothing to look up, so the progress dialog is
                // removed right after being shown.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries matching the current modes; any repeat mode other than ALL_TRACKS
     * and ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                final Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                MenuItem shuffleChoice;
                if (Playlist.ShuffleMode.SEQUENTIAL == shuffleMode) {
                    shuffleChoice = shuffleMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    shuffleChoice = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatChoiceId;
                switch (repeatMode) {
                    default: {
                        repeatChoiceId = R.id.repeat_mode_off;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatChoiceId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatChoiceId = R.id.repeat_mode_single;
                        break;
                    }
                }
                final MenuItem repeatChoice = repeatMenu.findItem(repeatChoiceId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the storage requests from ensureStoragePermissionThenSet, and the track
     * comes from pendingTrackIndex stored before the request. The pending fields are cleared after
     * any result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the background, an expandable playlist is brought up to date from the
     * manager's last status: EXPANDED expands again, SAVED loads the file up to 86400000 ms old,
     * and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio58186_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Records that a non-configuration instance is being handed over.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror those read in onCreate, and "LastBad7Html" is spelled the same in both
     * places, so they must change together. The scroll offset is stored only while the info dialog
     * is showing; otherwise onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingAudioItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingAudioItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = viewById.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service unless already bound or binding, binds the cache service, registers
     * the three local receivers, then refreshes the UI. The service may not be connected yet, for
     * example on the first start, so the refresh can show the no_track state until
     * onServiceConnected refreshes again.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindPending prevents a second bind while the first connection has not arrived.
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            final Intent intent = new Intent("com.mivorio.dev452380.app450189.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop, with no flag
        // guarding either.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev452380.app450189.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app450189.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app450189.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app450189.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app450189.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev452380.app450189.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev452380.app450189.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev452380.app450189.Audio58186.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev452380.app450189.Audio58186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev452380.app450189.Audio58186.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev452380.app450189.Audio58186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev452380.app450189.Audio58186.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Mirrors onStart: an expandable playlist is saved unless the manager is already saving, the
     * sync task is cancelled, both services are unbound and the receivers unregistered. The title
     * view and seek bar are dropped so they are looked up again, and the refresh progress is
     * hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio58186_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (null != this.cacheSyncTask) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // bindPending counts too, so a bind still waiting for its connection is also undone.
        if (this.serviceBound || this.bindPending) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        this.unbindService(this.cacheConnection);
        this.cacheServiceBound = false;
        if (null != this.audioServiceReceiver) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (null != this.setRingtoneReceiver) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (null != this.playlistManagerReceiver) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument; cancel goes to cancelListener.
     */
    private void showPermissionRationale(String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Makes index current in this playlist, then plays it if the adapter has an item there and the
     * service reference is set: the playlist goes to the service and a play intent carries the
     * index. If the binding is gone, the same intent is used to bind again; otherwise the UI is
     * refreshed at once. Without a service nothing plays, but the playlist's index has still
     * moved.
     */
    private void playTrackAt(final int index) {
        if (null != playlist) {
            playlist.setCurrentIndex(index);
        }
        final AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem;
        if (null != audioListAdapter) {
            audioItem = audioListAdapter.getItem(index);
        }
        else {
            audioItem = null;
        }
        if (null != audioItem && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev452380.app450189.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Starts a sync only with a playlist and a bound cache service, and only when no earlier task
     * is still pending or running.
     */
    private void startCacheSync() {
        if (playlist != null && audioCacheService != null
                && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * OFF shows the plain repeat icon in indicatorColor; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending in accentColor. Any other mode gets the plain icon
     * in indicatorColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = indicatorColor;
            switch (mode) {
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to handler, so removing the
     * progress dialog and showing dialog 2 run on the handler's thread whichever thread delivered
     * the result.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats trackResult) {
        trackInfoTask = null;
        pendingAudioItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, trackResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and this playlist
     * is in the service.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean playing = true;
        if (!isPlaying || !isPlaylistPlaying()) {
            playing = false;
        }
        if (null == playButton) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (null != playButton) {
            int visibility;
            if (playing) {
                visibility = View.GONE;
            }
            else {
                visibility = View.VISIBLE;
            }
            playButton.setVisibility(visibility);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            int visibility;
            if (playing) {
                visibility = View.VISIBLE;
            }
            else {
                visibility = View.GONE;
            }
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in indicatorColor; SHUFFLE keeps the current icon and tints
     * it accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch ( mode) {
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                }
                case SHUFFLE: {
                    color = accentColor;
                    break;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets and shuffles this screen's playlist first so the service's list can be compared with
     * it, then does the same for the service's list, redraws the indicator, stores the mode under
     * PLAYLIST_MODE and toasts msg when non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        final Playlist servicePlaylist;

        if (null != this.playlist) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // If hasSameOrder reports that the service list already matches this screen's
                // freshly shuffled list, it is not shuffled again, so both keep one order. A
                // service list with no counterpart here is shuffled on its own.
                if (null == this.playlist || !servicePlaylist.hasSameOrder(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (null != msg && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * One Toast is kept and its text replaced, so repeated taps update a single toast instead of
     * queueing several.
     */
    private void showToast(final String msg) {
        if (null != msg && msg.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A foregroundColor of -1 derives the accent from the toolbar theme's foreground. If the theme attribute
     * does not resolve (0), the accent stays as it was. The indicator color is the accent dimmed
     * by the theme. Playback buttons and time texts get the accent; the shuffle and repeat
     * indicators get the dimmed color.
     */
    private void applyToolbarColors(int foregroundColor) {
        if (foregroundColor == -1) {
            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                foregroundColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.accentColor = foregroundColor;
            }
        } else {
            this.accentColor = foregroundColor;
        }
        this.indicatorColor = this.accentColor;
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        int color = this.indicatorColor;
        if (toolbarTheme != 0) {
            color = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }
        this.indicatorColor = color;
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (null != imageView) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.pause);
        if (null != imageView) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (null != textView) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView)this.findViewById(R.id.time_current);
        if (null != textView) {
            textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView)this.findViewById(R.id.prev);
        if (null != imageView) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.next);
        if (null != imageView) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (null != indicatorView) {
            indicatorView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        indicatorView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (null != indicatorView) {
            indicatorView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)this.findViewById(R.id.time_total);
        if (null != textView) {
            textView.setTextColor(this.accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        // -1 means no swatch, so the controls keep their background. foregroundColor still reaches
        // applyToolbarColors, where -1 again means derive from the theme.
        if (backgroundColor != -1) {
            this.toolbarSwatchColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (null != linearLayout) {
                linearLayout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        this.applyToolbarColors(foregroundColor);
    }

    /**
     * Supplies audio_main as this screen's layout.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Before Android M there is no write-settings grant to check, so access counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * First permission step: stores the pending request and explains it. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * from there; cancel or back drops the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;
        this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    default: {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    // Any button other than BUTTON_POSITIVE and BUTTON_NEGATIVE also drops the request.
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev452380.app450189"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Background pass over the owner's playlist. For each item with a cache entry it corrects the
     * cached flag against the cache setting and the file on disk, requeues queued downloads when
     * auto-download is on, and turns a leftover playing or streaming status into STOPPED; with a
     * service bound it also marks the track the service is on. owner must be set before execute,
     * as startCacheSync does, and the returned flag tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        Audio58186 owner;

        @Override
        protected final Boolean doInBackground(Object... params) {
            final Playlist playlist = this.owner.playlist;
            boolean changed = false;
            // Per entry: cached but disabled or with its file missing becomes uncached; DOWNLOADED
            // but not cached becomes cached when caching is on and the file exists, or status NONE
            // otherwise. For example, a downloaded file removed from disk moves its entry to NONE
            // and sets changed.
            if (playlist != null && this.owner.audioCacheService != null) {
                final boolean cacheEnabled = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    // Playback states apply only while the service plays this playlist. Otherwise
                    // AudioItem.empty() is used as the current track.
                    final boolean isCurrentPlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    final AudioItem currentTrack = isCurrentPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int listSize = this.owner.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentTrack = item.isSameTrack(currentTrack);
                            if (this.owner.audioCacheService.hasCacheItem(uri)) {
                                final CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && this.owner.isCacheFilePresent(cacheItem.fileName))) {
                                        this.owner.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && this.owner.isCacheFilePresent(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setCached(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.Status status = cacheItem.status;
                                // A QUEUED entry is queued again only when the item is still
                                // downloadable and not a live stream; this does not set changed.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING status left on any item other than
                                    // the service's current track of this playlist becomes
                                    // STOPPED.
                                    this.owner.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // unchanged.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cached-flag and file checks run;
                    // continue skips entries that need no change, so changed is set only by an
                    // actual update.
                    final int listSize = this.owner.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.owner.audioCacheService.hasCacheItem(uri)) {
                                final CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && this.owner.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.owner.isCacheFilePresent(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setCached(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean result) {
            // The list is redrawn only when the task was not cancelled, something changed and the
            // owner still has its list.
            if (!(isCancelled() || !result || this.owner.recyclerView == null)) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this screen's playlist. STATE_CHANGED
     * updates the controls for the new state and redraws the list, POSITION_CHANGED moves the seek
     * bar and time, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev452380.app450189.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app450189.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to name a PlayerState constant.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // A stopped service blanks the title, but a no_track title is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing refreshes everything, which also restarts the progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused starts the blink; the progress loop ends by itself because isPlaying
                    // is now false.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev452380.app450189.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev452380.app450189.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev452380.app450189.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a non-empty text
                // blanks the title instead, unless the title is unset or already no_track, in
                // which case the text is shown; so a text arriving after Stopped leaves the blank
                // title that the Stopped case set.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if (!"com.mivorio.dev452380.app450189.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev452380.app450189.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev452380.app450189.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev452380.app450189.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's answers. PLAYLIST_LOADED and PLAYLIST_EXPANDED replace this playlist
     * with the manager's result, keep the modes in force, reconcile with the service and redraw;
     * PLAYLIST_NOT_LOADED starts an expansion; an ERROR with status ERROR_EXPANDING hides the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev452380.app450189.Audio58186.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the old one; a service with no list counts as playing this playlist.
                boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the field changes, so the loaded list takes the modes in
                // force rather than whatever it carries.
                final Playlist.RepeatMode repeatMode = Audio58186.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio58186.this.getShuffleMode();
                final Playlist loaded = Audio58186_PlaylistManager.getLoadedPlaylist();
                if (null != loaded) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio58186.this.syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved again at once; an expanded one is not, since
                    // expandPlaylist asked the manager to save after expanding.
                    savePlaylist();
                    startCacheSync();
                    // When the service was on the old list of this playlist or had none, it is
                    // handed the new list as well, after syncServicePlaylist.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        Audio58186.this.audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev452380.app450189.Audio58186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev452380.app450189.Audio58186.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = audioService != null && (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Audio58186.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio58186.this.getShuffleMode();
                final Playlist loaded = Audio58186_PlaylistManager.getLoadedPlaylist();
                if (null != loaded) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio58186.this.syncServicePlaylist(playlist);
                    Audio58186.this.refreshPlaylistView();
                    Audio58186.this.updateShuffleIndicator(Audio58186.this.getShuffleMode());
                    Audio58186.this.updateRepeatIndicator(Audio58186.this.getRepeatMode());
                    Audio58186.this.startCacheSync();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Progress is hidden even when the manager returned no playlist.
                hideRefreshProgress();
                return;
            }
            if (!"com.mivorio.dev452380.app450189.Audio58186.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev452380.app450189.Audio58186.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A status naming no PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                final String statusName = intent.getStringExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.STATUS");
                if (null != statusName) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            Audio58186.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}

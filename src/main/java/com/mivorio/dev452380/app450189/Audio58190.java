/*
 * Shows one fixed playlist of audio tracks with player controls (play, pause, previous, next,
 * seek, shuffle, repeat), a per-track context menu and a track info dialog. Playback runs in
 * AudioService and download state in AudioCacheService; the activity binds to both in onStart,
 * unbinds in onStop, and hears back through local broadcasts. The playlist is either built
 * straight from resource arrays or loaded and expanded by Audio58190_PlaylistManager, whose result
 * broadcast replaces the shared playlist field, passes it to the service through
 * syncServicePlaylist and to the list adapter through refreshPlaylistAdapter. Shuffle and repeat
 * modes are kept in a private preferences file and override whatever a loaded playlist carries.
 * Setting a ringtone goes through a pending request: first the write-settings grant, then the
 * storage permission, then SetRingtoneService.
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
 * Handles clicks on the control buttons itself, and receives row clicks and context-menu creation
 * from AudioListAdapter. The adapter and the audio service can hold the same Playlist object as
 * the playlist field, so index and mode changes made here show up in both.
 */
public class Audio58190 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextListener {

    //  Default tint for the player controls until the toolbar theme is known.
    private static final int CONTROL_NORMAL_COLOR = 0xDFFFFFFF;

    /**
     * Codes 1 to 3 serve both as runtime permission request codes and as the selector in
     * requestRingtoneSetting and onRequestPermissionsResult, so each maps to one RingtoneManager
     * type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen; onActivityResult
     * switches on it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    //  Dialog ids.
    private static final int D_TRACK_INFO = 2;
    /**
     * D_PROGRESS is shown first while track info is fetched; its onPrepareDialog starts the fetch,
     * and the result swaps it for D_TRACK_INFO.
     */
    private static final int D_PROGRESS = 3;

    //  Name of the preferences file holding the playlist and repeat modes.
    private static final String PREFS_FILE_NAME = "com.mivorio.dev452380.app450189.AudioActivity";

    // Unique tag for saving the current playlist mode.
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    // Unique tag for saving the current audio repeat mode.
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Older cache data under this name is merged into AUDIO_CACHE_FILE_NAME and the file deleted
     * once the cache service connects.
     */
    private static final String CACHE_SAVE_FILE_NAME = "Audio58190_cache.dat";

    /**
     * The file the cache service is told to select on every connection.
     */
    private static final String AUDIO_CACHE_FILE_NAME = "audio_cache.dat";

    /**
     * Passed to the playlist manager for load, save and expand, so all three work on the same
     * stored playlist.
     */
    private static final String AUDIO_PLAYLIST_FILE_NAME = "Audio58190_playlist.json";

    private static boolean playbackEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ThemeHelper reachabilityChecker = new MivorioActivity.ThemeHelper();
    /**
     * Set only when onToolbarSwatchReady gets a real color; -1 leaves it and the controls'
     * background unchanged.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text given to setTrackTitle even when the view is missing; it is saved
     * across recreation and compared with the no_track string to decide when the title must be
     * refreshed from the service.
     */
    private String statusText;
    /**
     * Set by audioConnection and cleared in onDestroy; it can be null at any time, so each use
     * checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one cache pass runs at a time: startCacheUpdate creates a new task only when this is
     * null or FINISHED, and onStop cancels and drops it.
     */
    private CacheUpdateTask cacheUpdateTask;
    private View trackInfoView;
    int trackInfoScrollY;                           //  The description scroll position to restore upon rotation.
    /**
     * The track info fields are filled by showTrackInfo or the TrackInfoTask listener, read by
     * onPrepareDialog, and saved and restored across recreation so the dialog can be rebuilt.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info fetch is in flight; it is saved as "GettingTrackInfo" so
     * onCreate knows not to reuse a stale playlist file.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Holds the uri of the last live stream whose remote stats lookup returned null; isNewHtml
     * compares against it so the same stream is not fetched again and falls straight to an empty
     * result.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager must expand; it decides
     * whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true and no track was picked, the next service connection or adapter refresh starts
     * track 0; both clear it after use.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Set true when the system retains a non-configuration instance and false again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * An action bar progress indicator.
     */
    private MenuItem refreshMenuItem;
    private boolean progressActive;                         //  The menu might not exist yet, so remember whether the progress indicator should be active.
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; saved across
     * recreation.
     */
    private boolean needRefreshAction;

    /**
     * True from the moment the track info dialog is shown until OK or cancel; saved so the dialog
     * is restored after rotation.
     */
    boolean showingTrackInfo;

    /**
     * The playlist on screen; replaced when the manager broadcasts a loaded or expanded list, and
     * possibly swapped for the service's own instance on connect.
     */
    private Playlist playlist;
    private CacheListener cacheListener;
    /**
     * Looked up again on every updatePlaybackUi call and dropped in onStop, so a stale view is
     * never kept across stops.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet known; onCreate fills it from AppInfo, and the share fallback text uses it
     * to get the app name.
     */
    int defaultTheme = -1;
    /**
     * -1 in both fields means no ringtone request is pending. pendingPermissionPosition holds a playlist
     * position, not a ringtone type.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the text of the shown one instead of queueing
     * another.
     */
    private Toast toast = null;
    /**
     * activeColor tints the main controls and the on state of shuffle and repeat; inactiveColor
     * tints their off state. Both start at CONTROL_NORMAL_COLOR until applyThemeColors runs.
     */
    private int activeColor = CONTROL_NORMAL_COLOR;
    private int inactiveColor = CONTROL_NORMAL_COLOR;
    /**
     * bindPending keeps onStart and playTrack from binding twice before onServiceConnected
     * arrives; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags are all true here; each gates both the context menu entry and its handler in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean showShareAction = true;
    /**
     * Flipped on each blink tick, so the time label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity; background callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;
    private int autoPlayTrack = -1;     //  The track selected by user click; which will also kickstart the playback.

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is unwrapped through ServiceBinder.serviceRef; the result may be null,
            // which every later step here allows for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed first so the seek bar, times and play/pause buttons match
            // the service before any playlist handover.
            updatePlaybackUi();

            // A service already paused on this playlist restarts the blinking time label that a
            // recreated activity would otherwise lose.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            //  Either start auto-playing the selected track, or prepare the current track for playback.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist or an empty one gets this playlist outright,
                    // rewound and with download auto-play off.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        //  The audio service does not have a playlist with tracks, so set it to the active playlist.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // When the service's list counts as the same playlist, its instance
                        // replaces the local one so the running track and index stay in step, and
                        // the adapter is rebound to it.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            //  The audio service has a similar playlist; use it so that playback isn't interrupted.
                            playlist = servicePlaylist;
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();

                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // A track picked through the launching intent wins over a pending refresh; for
                    // example AutoPlayTrack 3 calls playTrack(3). Both markers are cleared so the
                    // choice is not replayed on reconnect.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingPlaylistRefresh = false;
                    } else {
                        if (pendingPlaylistRefresh) {
                            playTrack(0);
                            pendingPlaylistRefresh = false;
                        }
                    }
                }
            }

            // The icons follow the saved preference modes, which getShuffleMode and getRepeatMode
            // read first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Same unwrapping as the audio connection; cacheService is dereferenced right after
            // without a null check.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The cache file is selected before the merge and before the cache pass, so both run
            // against AUDIO_CACHE_FILE_NAME.
            cacheService.selectFile(AUDIO_CACHE_FILE_NAME);

            //  Merge any data saved by previous versions.
            cacheService.mergeAndDelete(CACHE_SAVE_FILE_NAME);
            // The cache pass needs both cacheService and playlist; if the playlist is not there
            // yet, refreshPlaylistAdapter starts the pass later.
            startCacheUpdate();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the flag and listener is all that happens; cacheService keeps its last
            // reference.
            cacheBound = false;
            cacheListener = null;
        }
    };

    //  Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick only toggles visibility; resetTimeLabel stops the timer and forces the
            // label visible again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls the service once a second and reschedules itself only while isPlaying is true,
            // so polling stops on pause or stop and updatePlaybackUi restarts it.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the label then shows "0:00" and
                    // the seek bar gets -1, which ProgressBar clamps to its minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item from its tags. Example: title "Song", artist "A", no
     * album, year "1999" gives "Song (A, 1999)"; title alone gives "Song"; no title falls back to
     * the uri. Link items get their uri appended after a space. The result is always wrapped in
     * the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // The bracket part is built only when at least one of artist, album and year is
                // non-empty, so a bare title gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    text = item.title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += (", " + album);
                        }
                        if (hasYear) {
                            text += (", " + year);
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += (", " + year);
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = item.title;
                }
                // Appended after the bracket, so a link item reads like "Song (A) <uri>".
                if (item.isLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * position is the playlist position of the chosen track, not a ringtone type; the ringtone
     * type follows from requestCode. Both are stored before anything else because the rationale
     * dialog and onRequestPermissionsResult read them back later.
     */
    private void requestRingtoneSetting(int requestCode, int position) {
        //  Ensure the required permission is granted.
        pendingRequestCode = requestCode;
        pendingPermissionPosition = position;
        // Without the storage permission, the request is either explained first in a confirm
        // dialog or sent at once; either way the result arrives in onRequestPermissionsResult
        // under the same request code.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode rather than the parameter,
                                        // since the dialog's listener runs later; the pending
                                        // fields are still set because only cancel clears them.
                                        ActivityCompat.requestPermissions(Audio58190.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        //  Cancel.
                                        pendingRequestCode = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Already granted: the ringtone is set at once. A request code outside 1 to 3 does
            // nothing here but still clears the pending request.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setRingtoneFromMenu(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtoneFromMenu(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    setRingtoneFromMenu(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            //  Reset the request.
            pendingRequestCode = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist; the answer arrives as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and not loaded leads to expandPlaylist.
     * maxAgeMillis is passed through unchanged.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent svcIntent = new Intent("com.mivorio.dev452380.app450189.Audio58190.PlaylistManager.action.LOAD", null, this, Audio58190_PlaylistManager.class);
        svcIntent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE_NAME);
        svcIntent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(svcIntent);
    }

    /**
     * Final step for live streams: the task references are cleared at once, and the dialog work is
     * posted to the handler so it runs on the UI thread whatever thread delivered the stats.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(D_PROGRESS);
                    // stats is compared by reference with the object ListenerStats.empty()
                    // returns; null or that object means no stats, so only the playlist title is
                    // shown.
                    if ((stats == null) || (stats == ListenerStats.empty())) {
                        //  No connection, or no meta data found. Either way, show at least the title.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Two separators put a blank line between the playlist title and the
                        // stream's current song, for example "Radio", blank line, "Now Song".
                        final String delim = System.getProperty("line.separator");
                        String title = item.title;
                        if (stats.getSongTitle().length() > 0) {
                            title += (delim + delim + stats.getSongTitle());
                        }
                        trackInfoTitle = title;

                        StringBuilder text = new StringBuilder();
                        // A non-zero status is reported as online and zero as offline; four more
                        // lines follow for listeners, peak, maximum and bitrate.
                        text.append(getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        text.append(delim);
                        text.append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners));
                        text.append(delim);
                        text.append(getString(R.string.metadata_peak_listeners, stats.peakListeners));
                        text.append(delim);
                        text.append(getString(R.string.metadata_max_listeners, stats.maxListeners));
                        text.append(delim);
                        text.append(getString(R.string.metadata_bitrate, stats.bitrate));
                        trackInfoShoutcast = text.toString();
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those three
                    // sections for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;   //  Start unscrolled.
                    showingTrackInfo = true;
                    showDialog(D_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only recolors the current drawable; SEQUENTIAL and any other value also reset the
     * drawable before tinting it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service's playlist, updates the
     * icon, stores the mode and optionally shows a toast.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        //  If the AudioService has a live version of the current playlist, then set the mode there also.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        //  Save the new mode, regardless of whether the audioService is running or not.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK has its own drawable; OFF, ALL_TRACKS and unknown modes share the plain repeat
     * drawable and differ only in color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the repeat mode is set on the service itself rather than on the service's
     * playlist, then on the local playlist, then stored.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        //  Save the new mode, regardless of whether the audioService is running or not.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The same listener serves both buttons, so callers must switch on which; the cancel listener
     * covers back and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * Play shows unless the service is playing this very playlist. Example: the service playing
     * another playlist gives playing true but isPlayingThisPlaylist false, so play stays visible.
     * Exactly one of the two buttons is visible when both exist.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPlay = !(playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    //  Whether the cached file with the given name exists on disk.
    private boolean isCacheFilePresent(String fileName) {
        // False when the cache service is unbound or the name is null or empty; otherwise it
        // checks the file at the path the cache service reports.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * False for a null uri, and false for the uri stored after the last failed lookup.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Opens the system screen for the write-settings grant and waits for onActivityResult with
     * REQUEST_WRITE_SETTINGS; the pending fields carry the original ringtone request across that
     * round trip.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        //  Save the original request so it can be re-submitted after the user has granted permission.
        pendingRequestCode = requestCode;
        pendingPermissionPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //  Launch sub-activity and wait for user.
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri takes the user straight to this app's entry on
                                // the settings screen.
                                intent.setData(Uri.parse("package:com.mivorio.dev452380.app450189"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                //  Cancel.
                                pendingRequestCode = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionPosition = -1;
                    }
                });
    }

    //  Hands the given playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist skips index matching and simply gets the new list.
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Callers set the playlist field to newPlaylist before calling, so this compares
                // the service's list with the new one; an identical list needs no index repair.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A list that is not the same playlist is never handed to the service, so
                    // whatever the service is playing keeps playing.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is used only while the new list holds the playing item
                    // there. Otherwise the playing item is looked up in the new list,
                    // first as an item and then by its uri. A miss leaves newPlaylist's index
                    // alone, because only a valid index is applied.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is on index 4 but the reloaded list now has that item
                    // at 2; getItem(4) differs, indexOf finds 2, and setCurrentIndex(2) keeps the
                    // highlighted row on the playing track.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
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
                // Copying the player state lets the adapter show the same playing or paused marker
                // before any new broadcast arrives.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Ignores null or empty messages; the single Toast is created on first use and then only has
     * its text replaced.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means derive it from the toolbar theme; with no toolbar theme, activeColor
     * keeps its previous value. inactiveColor is the theme's secondary color for activeColor, or
     * equal to activeColor when no theme is found.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat are tinted inactive here; updateShuffleIcon and updateRepeatIcon
        // recolor them to activeColor when their mode is on.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in this order: storage mounted, playlist present, index valid, not a live stream,
     * and for ringtones a device with telephony; only then is SetRingtoneService started with the
     * item, playlist folder and type. Its outcome comes back to SetRingtoneReceiver.
     */
    private void setRingtoneFromMenu(int index, int ringtoneType) {
        if (isExternalStorageMounted())
        {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        //  A live stream can't be saved locally.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent svcIntent = new Intent(this, SetRingtoneService.class);
                        svcIntent.putExtra("com.mivorio.dev452380.app450189.SetRingtoneService.AUDIO_ITEM", item);
                        svcIntent.putExtra("com.mivorio.dev452380.app450189.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svcIntent.putExtra("com.mivorio.dev452380.app450189.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(svcIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached; a missing view makes this a no-op.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    //  Start playing the selected track.
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        // Nothing starts when the adapter has no item at that index or the service is not
        // connected; autoPlayTrack is how a pick waits for the connection.
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);      //  When the UI starts playback no download auto-play waits.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev452380.app450189.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updatePlaybackUi treat the title as
            // missing and fetch the now-playing text again.
            titleView = null;

            // When not yet bound, the play intent also binds the service; bindPending stops
            // onStart from binding again before the connection arrives.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used by this class have labels; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even if the view is missing, so the text survives into
     * onSaveInstanceState and the no_track comparisons.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. A template with the same
     * name and id as the default playlist, plus the current modes, is handed over before the
     * EXPAND intent names the four arrays and the file and asks for a save. The result is
     * PLAYLIST_EXPANDED or an ERROR broadcast, both of which hide the refresh spinner started
     * here.
     */
    private void expandPlaylist() {
        final Intent svcIntent = new Intent("com.mivorio.dev452380.app450189.Audio58190.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio58190_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio58190/playlist_5";
        builder.sourceType = Playlist.SourceType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio58190_PlaylistManager.setPlaylist(builder.build());

        svcIntent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILES_RES_ID", R.array.Audio58190_track_files);
        svcIntent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio58190_track_titles);
        svcIntent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio58190_track_descriptions);
        svcIntent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio58190_track_types);
        svcIntent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE_NAME);
        svcIntent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svcIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and rebinds it afterwards, restores the scroll position,
     * starts a cache pass, then may start playback. Returns at once when there is no list view.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio58190));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        startCacheUpdate();

        //  Play the requested track if the service is idle or playing another playlist.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingPlaylistRefresh) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            pendingPlaylistRefresh = false;
        }
    }

    //  Runs the cache pass once both the cache service and the playlist are there.
    private void startCacheUpdate() {
        // An AsyncTask can be executed only once, so each pass needs a new instance; the status
        // check keeps two passes from overlapping.
        if (playlist != null && cacheService != null
                && (cacheUpdateTask == null || cacheUpdateTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = this;
            cacheUpdateTask.execute();
        }
    }

    /**
     * The file name is fixed rather than taken from this class. The two mode keys live here, apart
     * from getPreferences(Context.MODE_PRIVATE), which holds the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored preference normally decides: loadRepeatMode returns OFF when nothing is stored,
     * so the playlist, service and OFF fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: stored preference, then playlist, then service, then
     * SEQUENTIAL; with stored preferences a fresh install gets SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Gets the repeat mode last set by the user with the repeat button.
     *
     * @return The saved repeat mode, or null if the preferences are unavailable.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Gets the shuffle mode last set by the user with the shuffle buttons.
     *
     * @return The saved shuffle mode, or null if the preferences are unavailable.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads "listIndex" from this activity's own preferences, as written by saveScrollPosition,
     * with 0 when absent.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row plus the playlist's player state and current index;
     * called in onPause and before a refresh expansion.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, as with an empty list, and is stored as 0.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False whenever the service or playlist is missing; most controls and every
     * AudioServiceReceiver event are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below Android M there is no runtime write-settings grant, so the answer is always true
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
    }

    /**
     * Defaults to a phone when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as not
     * a phone. It hides the ringtone menu entry and refuses ringtones.
     */
    private boolean isPhoneDevice() {
        boolean isPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                isPhone = false;
            }
        }
        return isPhone;
    }

    private static boolean isExternalStorageMounted()
    {
        // Only the fully mounted state counts; read-only media fails.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu does not exist yet, progressActive records the request and onCreateOptionsMenu
     * replays it; once shown, the flag is cleared.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Collapses the refresh item when there is one and always clears the pending flag, so a later
     * menu creation does not restart the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. With this
     * playlist playing, the bar is enabled and sized to the track duration and polling starts
     * while playing; otherwise everything resets to "0:00" and no_track and the list is redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is pulled from the service only when none is cached, no status is
                    // set, or the status is the no_track string, so an error message already shown
                    // is kept.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seek, int progress, boolean fromTouch) {
                                // Only drags by the user seek; progress set by code reports
                                // fromTouch false and is ignored. The time label follows the drag
                                // even if another playlist is playing.
                                if (fromTouch) {
                                    if (audioService != null) {
                                        if (isPlayingThisPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seek) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seek) {
                            }
                        }
                );

                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetTimeLabel();

                // playlistView is dereferenced without a check here, so it must already exist.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager's static slot before sending SAVE; success comes
     * back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final Intent svcIntent = new Intent("com.mivorio.dev452380.app450189.Audio58190.PlaylistManager.action.SAVE", null, this, Audio58190_PlaylistManager.class);
        svcIntent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILE_NAME);
        Audio58190_PlaylistManager.setPlaylist(playlist);
        startService(svcIntent);
    }

    /**
     * When the time view is not known yet the timer is left running.
     */
    private void resetTimeLabel() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Menu item ids carry the playlist position and group ids carry the action.
        // onContextItemSelected relies on both, so the group numbers here must match its switch: 6
        // track info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11-19 download and playback.
        if (playlist != null && playlist.isValidIndex(position)) {
            // A missing item still gets a menu under a generic title, minus track info and the
            // download entries.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtoneFromMenu.
            if (ringtoneMenuEnabled && isPhoneDevice()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // Download entries are offered only for downloadable non-stream items; cancel needs
            // the bound cache service because its handler calls it directly.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                if (cacheService != null) {
                    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
            // Pause and stop appear only on the row that the service is playing from this
            // playlist.
            boolean isCurrentTrack = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
            if (isCurrentTrack) {
                menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
            }
            // Rewind needs the service, and either the current track or a bound cache service to
            // reset the stored size.
            if (audioService != null && (isCurrentTrack || cacheService != null)) {
                menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio58190_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared static helper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: with the grant and a full pending request, it moves on
     * to the storage permission step; without the grant the request is dropped. super is called in
     * every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingPermissionPosition != -1)) {
                        requestRingtoneSetting(pendingRequestCode, pendingPermissionPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPermissionPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop go to the service as start intents; previous and next go to the service
     * only when it plays this playlist, otherwise just the local index moves and the list is
     * redrawn. Shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given the local playlist before the play intent, so play always
                // resumes from this list.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The current index is sent, or 0 without a playlist.
                intent.putExtra("com.mivorio.dev452380.app450189.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AddMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        if (id == R.id.indicator_shuffle) {
            final Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An id of -1 carries no playlist position and goes to super.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The item is stored and the progress dialog shown; onPrepareDialog for D_PROGRESS reads
        // pendingTrackInfoItem and starts the fetch.
        if (groupId == 6) {
            //  Track info.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(D_PROGRESS);
                }
            }
            return true;
        }
        // Ringtone, notification and alarm first go through the write settings grant when needed,
        // then the storage permission; itemId travels along as the pending position.
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSetting(REQUEST_SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSetting(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSetting(REQUEST_SET_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, itemId);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            // With no usable track text the share falls back to the listening_to
                            // string with the app name.
                            String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, defaultTheme)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                //  Download the track and play it when done.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The play and load PendingIntents get separate request codes from
                        // RequestCodes.next, so the system keeps them apart.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent is built for later: it names the track index, playlist
                        // id, manager action prefix and title, and carries a PendingIntent that
                        // reloads the saved playlist file first. It is wrapped as autoPlayIntent
                        // for the download to fire when done.
                        Intent playIntent = new Intent("com.mivorio.dev452380.app450189.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev452380.app450189.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYLIST_MANAGER_PREFIX", Audio58190_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev452380.app450189.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio58190_PlaylistManager.createLoadIntent(this, AUDIO_PLAYLIST_FILE_NAME);
                        playIntent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent with AUTOPLAY true.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev452380.app450189.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev452380.app450189.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev452380.app450189.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev452380.app450189.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                //  Download the track.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Unbound, the download goes out as an intent with AUTOPLAY false; bound,
                        // it is queued directly.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev452380.app450189.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev452380.app450189.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev452380.app450189.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                //  Cancel the download.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the current track of the playlist the service is playing,
            // matching the menu that offered them.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // On the playing track the service seeks to 0 and any stored size is reset; on another
            // track only the stored size is reset, which needs the cache service. The list is
            // redrawn only when something changed.
            case 18:
                //  Rewind the track to the beginning.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                //  Delete the downloaded file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Unbound, the delete goes out as a DELETE intent; bound, the cache
                        // service deletes directly.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev452380.app450189.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev452380.app450189.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Order matters: views are wired before saved state is applied, because setTrackTitle needs
     * the title view, and the list view must exist before any playlist reaches
     * refreshPlaylistAdapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio58190_activity_title);

        // The controls layout is inflated from the stub with no id of its own; a failed inflate
        // hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Later methods use playlistView without a null check, so the layout must contain
        // R.id.recycler.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (defaultTheme == -1) {
            defaultTheme = AppInfo.getDefaultTheme(this);
        }

        // True when the activity was recreated mid-fetch; together with showingTrackInfo it makes
        // the load below ignore the saved file's age.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //  Check the intent to see if a track should be played right away.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; a value is kept until the service is connected and
            // the playlist is present.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlaylistRefresh = false;
        // If the manager is idle, this activity starts the work itself. If it is already running,
        // its result broadcast will arrive later, so only the expandable flag is recomputed on a
        // fresh start and the spinner shown if it is expanding.
        if (!Audio58190_PlaylistManager.isRunning(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio58190_track_types, R.array.Audio58190_track_files);
            if (playlistExpandable) {
                //  AUTOMATIC PLAYLIST
                needRefreshAction = true;

                //  Load the saved playlist; it is expanded when loading fails.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                //  DEFAULT PLAYLIST
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio58190/playlist_5";
                builder = builder.fromResources(this, R.array.Audio58190_track_files, R.array.Audio58190_track_titles, R.array.Audio58190_track_descriptions, R.array.Audio58190_track_types);
                builder.sourceType = Playlist.SourceType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio58190_track_types, R.array.Audio58190_track_files);
            }

            if (Audio58190_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives the control colors from the toolbar theme until onToolbarSwatchReady supplies
        // real ones.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case D_TRACK_INFO:
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case D_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch and removes the dialog, so the next
                // request gets a fresh one and runs onPrepareDialog again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(D_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon; otherwise it is removed.
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh is possible, and a spinner requested before
        // the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels an in-flight track info fetch so its callback does not show a dialog on a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Repeat items count as handled only with a playlist. Shuffle items apply the mode but
        // report false, so super also sees them.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // With a loaded track, the service's now-playing text is used, plus the uri for
                // link items; with no track, describeTrack of the playlist's current item; with
                // neither, the app name fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isLink()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, defaultTheme)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and player state are stored on every pause.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Managed dialogs run this on each showDialog. For D_TRACK_INFO it fills five sections and
     * hides the heading, rule and text of each one that is empty. For D_PROGRESS it starts the
     * fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == D_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        //  Restore the scroll position of the description.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog is laid out; scrolling
                            // before layout would have no content height to use.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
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
                return;
            }
        } else if (id == D_PROGRESS) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams use the remote stats lookup unless their uri already failed, in
                // which case empty stats are shown at once with no network call.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        RemoteInfoTask.LoaderCallback callback = new RemoteInfoTask.LoaderCallback() {
                            @Override
                            public void onResult(ListenerStats result) {
                                // A null result marks this uri as failed so the next request skips
                                // the lookup.
                                if (result == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, result);
                            }
                        };
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String artist, final String album, final String year) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(D_PROGRESS);
                                    // The file's own title wins over the playlist title.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(D_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Packaged assets are read through an opened file descriptor; everything else,
                // such as a remote or local file, goes through StreamInfoTask with the uri.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ListenerStats.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, such as after the fetch finished, the spinner is just removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(D_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // The radio items are checked from the stored modes each time the menu is shown,
                // so they match changes made with the buttons.
                MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checked = subMenu.findItem(checkedId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * @param requestCode The request code passed to the permission request.
     * @param permissions The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each ringtone code continues with pendingPermissionPosition as the playlist position, and only
        // if the first permission was granted. Any other code goes to super. The pending request
        // is cleared in every case, even after a denial.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromMenu(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromMenu(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromMenu(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        //  Reset the request.
        pendingRequestCode = -1;
        pendingPermissionPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed: an EXPANDED status triggers a fresh expansion,
        // SAVED a reload with the 24-hour limit, and any other status nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio58190_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the recreation as a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here must match the ones onCreate reads, including "LastBad7Html" and
        // "GettingTrackInfo".
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The description's scroll offset is read live from the open dialog so rotation
                // restores it.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is bound with a START intent unless a binding exists or is pending;
        // the cache service is bound on every start because onStop always unbinds it.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev452380.app450189.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered with the local broadcast manager only while its field is
        // null; onStop unregisters it and clears the field.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app450189.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev452380.app450189.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev452380.app450189.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev452380.app450189.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev452380.app450189.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app450189.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev452380.app450189.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app450189.Audio58190.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev452380.app450189.Audio58190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev452380.app450189.Audio58190.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev452380.app450189.Audio58190.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev452380.app450189.Audio58190.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls right away; with the service not yet connected they show the
        // stopped state until onServiceConnected runs.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving one.
        if (playlistExpandable && !Audio58190_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // Both flags are checked because a binding requested in onStart may not have connected
        // yet.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 leaves the controls' background as it is; textColor is passed on, and -1 there means
        // derive from the toolbar theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout for the base activity to set.
        setContentView(R.layout.audio_main);
    }

    /**
     * Recognises both outcomes of SetRingtoneService and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev452380.app450189.SetRingtoneService.RINGTONE_SET".equals(action)) {
                //  Operation successful.
            } else if ("com.mivorio.dev452380.app450189.SetRingtoneService.ERROR".equals(action)) {
                //  Operation failed.
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Loaded: whether the service plays this list, and the stored modes, are taken before
            // the playlist field changes, then the new list gets the modes, goes to the service
            // and the adapter, and is saved back.
            if ("com.mivorio.dev452380.app450189.Audio58190.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // A service with no playlist counts as playing this one, so it receives the new
                // list below.
                boolean playingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio58190_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes overwrite whatever the saved file carried, so the user's
                    // last choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();                     //  Save the new list, because the mode settings have been copied to it.

                    //  If the audio service is playing the same playlist, then reset it to this newly-loaded playlist.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlaybackUi();

                    // A service already paused on this playlist restarts the blinking time label.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev452380.app450189.Audio58190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev452380.app450189.Audio58190.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This follows the same order as the loaded case: playingThisPlaylist and the modes are
                // taken before the playlist field changes.
                boolean playingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio58190_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                //  Stop any progress spinner that might be spinning.
                hideRefreshAction();
            } else if ("com.mivorio.dev452380.app450189.Audio58190.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                //  Nothing to do; the contents of the adapter didn't change.
            } else if ("com.mivorio.dev452380.app450189.Audio58190.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name; only ERROR_EXPANDING needs action, which
                // stops the spinner.
                final String stateName = intent.getStringExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);
                    switch (state) {
                        case ERROR_EXPANDING:
                            //  Stop any progress spinner that might be spinning.
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every event is dropped unless the service plays this playlist, so another list's
            // activity never changes these controls.
            if (!isPlayingThisPlaylist()) {
                //  This event relates to a different playlist.
                return;
            }
            if ("com.mivorio.dev452380.app450189.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app450189.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(stateValue)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the time, so the
                        // controls react before the first position arrives.
                        updatePlayPauseVisibility(true);

                        resetTimeLabel();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);

                        resetTimeLabel();

                        // A stopped player blanks the title, except when it already shows
                        // no_track.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);

                        resetTimeLabel();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseVisibility(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // The adapter is redrawn after each state change so the row markers follow the
                // player.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev452380.app450189.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored until updatePlaybackUi has found the seek bar.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev452380.app450189.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev452380.app450189.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    //  A stopped player keeps showing an empty title.
                    if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    // An empty or missing now-playing text shows no_track.
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev452380.app450189.broadcast.ERROR".equals(action)) {
                // The error message replaces the title until the next state or text change.
                String error = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Brings each playlist item's cache record in line with the disk and the player, off the UI
     * thread. It returns whether anything changed, and onPostExecute redraws the list only then.
     * Without a connected service only the cached and downloaded checks run.
     */
    final class CacheUpdateTask extends AsyncTask {

        Audio58190 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            //  For each item in the playlist, update its CacheItem.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean downloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, the active item is a placeholder from
                    // AudioItem.empty(), and no row gets a live status below.
                    AudioItem activeItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String link = item.uri;
                            // Every isCancelled check lets onStop end the pass between items.
                            boolean isActiveItem = item.isSameTrack(activeItem);

                            //  First see if the cache item is correct.
                            if (activity.cacheService.hasCacheItem(link)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(link);
                                if (cacheItem.cached) {
                                    //  The item is cached, but is it actually present?
                                    if (!(cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setCached(link, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    //  The item was just downloaded; is it cached?
                                    if (cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setCached(link, true);
                                    } else {
                                        activity.cacheService.setStatus(link, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // With auto download on, queued items that are downloadable and
                                // not live streams are started.
                                if (downloadEnabled && (status == CacheItem.Status.QUEUED)) {
                                    //  Start the queued download.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING))
                                {
                                    //  Only the active item of the playing playlist can be playing.
                                    if (!isPlayingThisPlaylist || !isActiveItem) {
                                        activity.cacheService.setStatus(link, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            //  Set the current playing status because we might have just re-built the playlist.
                            if (isPlayingThisPlaylist && isActiveItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setStatus(link, activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(link, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service there is no active item, so only the cached and downloaded
                    // corrections run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String link = item.uri;
                            //  First see if the cache item is correct.
                            if (activity.cacheService.hasCacheItem(link)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(link);
                                if (cacheItem.cached) {
                                    //  The item is cached, but is it actually present?
                                    if (!(cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setCached(link, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    //  The item was just downloaded; is it cached?
                                    if (cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setCached(link, true);
                                    } else {
                                        activity.cacheService.setStatus(link, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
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
        protected final void onPostExecute(Object result) {
            // The result is the boxed boolean from doInBackground; a cancelled pass, no change or
            // a missing list view skips the redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                //  Refresh the adapter.
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}

/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * forwards play, pause, stop, skip, seek, shuffle and repeat requests to a bound AudioService as
 * start intents. Loading, rebuilding and saving the playlist run in Audio58192_PlaylistManager,
 * which answers with local broadcasts. PlaylistManagerReceiver turns those answers into a new
 * playlist field, a synced service queue and a redrawn adapter. AudioServiceReceiver copies player
 * state into the seek bar, time labels, title and play/pause buttons, but only while the service
 * holds this same playlist. The row context menu can set a track as ringtone, notification or
 * alarm sound after permission checks, share it, manage cache downloads, or fetch track info in a
 * background task shown through managed dialogs. Both services are bound and the receivers
 * registered in onStart, and all of them are released in onStop.
 */
package com.mivorio.dev452380.app450189;

import android.Manifest;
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
import android.graphics.drawable.Drawable;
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

public class Audio58192 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextListener {

    /**
     * Actions sent to the playlist manager service. LOAD passes the file name and a maximum age.
     * SAVE passes the file name after the playlist has been handed over through a static setter.
     * EXPAND passes the track resource arrays. Every result comes back as one of the
     * PlaylistManager broadcasts handled in PlaylistManagerReceiver.
     */
    private static final String ACTION_PLAYLIST_LOAD = "com.mivorio.dev452380.app450189.Audio58192.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_SAVE = "com.mivorio.dev452380.app450189.Audio58192.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_EXPAND = "com.mivorio.dev452380.app450189.Audio58192.PlaylistManager.action.EXPAND";

    /**
     * The same file name is sent with load, save and expand-with-save requests, so all three work
     * on one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio58192_playlist.json";

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; a value survives recreation only
     * when both methods use the same constant for it.
     */
    private static final String SAVE_STATE_PENDING_ITEM = "GettingTrackInfo";
    private static final String SAVE_STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVE_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVE_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVE_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVE_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVE_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVE_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVE_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVE_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVE_STATE_REFRESH_ACTION = "StartProgressWhenActionReady";
    private static final String SAVE_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVE_STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVE_STATE_NOW_PLAYING_TEXT = "StatusText";

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Preparing
     * DIALOG_GETTING_TRACK_INFO starts the metadata lookup, and DIALOG_TRACK_INFO shows its
     * result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes for the storage permission request; each one also records which sound type is
     * pending and is mapped back to a RingtoneManager type in setAsRingtoneWithPermission and
     * onRequestPermissionsResult. WRITE_SETTINGS_REQUEST_CODE is kept apart from them so
     * onActivityResult can recognise the return from the system settings screen.
     */
    private static final int WRITE_PERMISSION_RINGTONE = 1;
    private static final int WRITE_PERMISSION_NOTIFICATION = 2;
    private static final int WRITE_PERMISSION_ALARM = 3;
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Theme handed to AppInfo.getAppName when share text falls back to the app name; -1 means not
     * read yet, and onCreate fills it once.
     */
    int defaultTheme = -1;
    /**
     * Request code and list position of a sound request that is waiting on a dialog or a
     * permission result; -1 in either means nothing is pending, and onActivityResult resumes only
     * when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionPosition = -1;
    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    // for printing short messages to the user
    private Toast toast = null;

    /**
     * Toolbar swatch color from onToolbarSwatchReady, used as the background of the music
     * controls.
     */
    private int swatchColor;
    /**
     * Tint for play, pause, prev and next, for the title and time text, and for an active shuffle
     * or repeat icon. applyThemeColors replaces this default once a toolbar theme or swatch text
     * color is known.
     */
    private int accentColor = 0xDfffffff;
    /**
     * Tint for inactive shuffle and repeat icons; applyThemeColors derives it from accentColor and
     * the toolbar theme.
     */
    private int iconColor = 0xDfffffff;

    /**
     * Filled from the service binder when playerConnection connects; it is null before that and
     * again after onDestroy.
     */
    private AudioService playerService;
    /**
     * Filled by cacheConnection. Menu actions and the cache sync task call it directly when it is
     * set; download and delete fall back to start intents when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested is set as soon as a bind
     * call goes out, so onStart does not bind twice and onStop still unbinds a request whose
     * connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested=false;

    /**
     * Local broadcast registry, obtained in onCreate before onStart registers the three receivers
     * with it; onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Switches for the context menu entries and the toolbar share action. They are checked when
     * the menu is built and checked again when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener cacheListener;

    private static boolean firstRun = true;
    /**
     * Shared by every instance; only isParentReachable uses it.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

    /**
     * Inflated body of the track info dialog. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll offset while it is shown.
     */
    private View trackInfoView;

    /**
     * Content of the track info dialog. It is held in fields rather than in the dialog, so it can
     * be saved in the Bundle and applied again by onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; non-null means a lookup is in flight. It is saved as a
     * Parcelable, and onCreate treats a restored one as a lookup still in progress.
     */
    AudioItem pendingItem;
    private CacheSyncTask cacheSyncTask;
    /**
     * Running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * URI of the last live stream whose info request came back with an unusable page; isNewBadHtml
     * compares against it so that stream is not queried again. It is written in the remote task's
     * error callback, and it is saved with the instance state so the skip still applies after
     * recreation.
     */
    volatile String lastBadHtml;

    /**
     * Last text given to setTrackTitle. It is saved in the Bundle, and several paths compare it
     * with the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;

    /**
     * True when the playlist is built by the manager from the track resource arrays; onStop saves
     * and onRestart reloads only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the service and the list are ready; onServiceConnected
     * and refreshPlaylistView clear it after acting.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    /**
     * Set when the refresh animation was requested before the menu item existed;
     * onCreateOptionsMenu starts the animation when it sees it.
     */
    private boolean refreshPending;
    /**
     * Views looked up lazily by their setters and cached. onStop clears titleView and seekBar so
     * the next start looks them up again in the new layout state.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Visibility for the next blink tick; each tick applies it to the time label and then flips
     * it.
     */
    private boolean blinkVisible = false;

    /**
     * True while the track info dialog should be showing. Its OK and cancel handlers clear it, and
     * it is saved across recreation.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, set in onCreateOptionsMenu only when refreshNeeded; while it is null, a
     * refresh request is deferred through refreshPending.
     */
    private MenuItem refreshMenuItem;

    /**
     * True for manager-built lists; it keeps the refresh action in the options menu.
     */
    private boolean refreshNeeded;

    private Playlist playlist;

    /**
     * Main-thread handler; metadata callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It goes back to
     * -1 once onServiceConnected or refreshPlaylistView has handled it.
     */
    private int autoPlayTrack = -1;

    /**
     * Flashes the current-time label while playback is paused: each tick shows or hides it, and
     * stopBlinking stops the timer and leaves the label visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * On connect it refreshes the controls, resumes blinking if this list is paused, reconciles
     * this screen's playlist with the service's queue, and then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands out the service through serviceRef. A null result leaves
            // playerService null, and every later use below checks for that.
            ServiceBinder binder = (ServiceBinder) service;
            playerService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // The service was already paused on this list when the screen bound, so the blinking
            // time label resumes at once.
            if (playerService != null && isPlayingThisPlaylist() && playerService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // Update view using player's current playlist
            if (playlist != null && playerService != null) {
                Playlist serviceQueue = playerService.getPlaylist();

                // A service with a missing or empty queue takes this screen's playlist. A
                // non-empty queue is adopted only when it is the same playlist; otherwise the
                // service keeps its own queue and this screen keeps its own list.
                if (serviceQueue != null && serviceQueue.size() != 0) {
                    // Same playlist in both places: use the service's one
                    if (playlist.isSamePlaylist(serviceQueue)) {
                        playlist = serviceQueue;
                        // Resume position and autoplay are reset here, the same reset playTrackAt
                        // applies before it starts a track.
                        playerService.resumePosition = 0;
                        playerService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceQueue);
                        }
                    }
                }
                else {
                    playerService.setPlaylist(playlist);
                    playerService.resumePosition = 0;
                    playerService.setAutoPlay(false);
                }

                // Auto-play runs here only when the list already existed at connect time. A
                // specific track from the intent wins over the generic flag, and both are cleared
                // so refreshPlaylistView does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The icons are repainted now that the service exists, because currentShuffleMode and
            // currentRepeatMode can fall back to the service's modes.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; playerService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The sync that follows reads cache items, so it starts only after the file has been
            // selected and the merge call has run.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio58192_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Builds share text as listening_to applied to a title with its details in brackets. For
     * example, title "Song" with no album, artist "Band" and year "1999" gives "Song (Band,
     * 1999)". A link item also gets its URI appended after a space. With no title the URI alone is
     * used. A null item, or one with neither a title nor a URI, passes an empty string to the
     * format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Details are joined with commas in the fixed order album, artist, year. The
                // brackets appear only when at least one of them is non-empty.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title + " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }

                // Link items get their URI appended after the formatted title.
                if (item.isLink()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            } else {
                // Without a title, the URI is used unchanged.
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The request code (WRITE_PERMISSION_RINGTONE, _NOTIFICATION or _ALARM) and the list position
     * are kept in fields. This lets the dialog, onRequestPermissionsResult and onActivityResult
     * finish the same request later. pendingPermissionPosition holds the list
     * position. Every exit path resets both fields to -1.
     */
    private void setAsRingtoneWithPermission(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPermissionPosition = position;
        // Storage write access is checked first. The sound is set right away only when access is
        // already granted; otherwise the flow continues in the explanation dialog or in
        // onRequestPermissionsResult.
        int check = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (check != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a dialog explains the request first. OK then
            // makes the real permission request with the stored code, and any other button or a
            // cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Reads the field rather than the parameter because the listener
                                // runs later, after the user answers the dialog.
                                ActivityCompat.requestPermissions(Audio58192.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            }
                            break;
                            // The default label sits above the negative case, so any button other
                            // than OK also clears the request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingPermissionPosition = -1;
                            }
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionPosition = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // Without a rationale the system dialog is shown directly, and its answer arrives
                // in onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager type. An unknown code sets nothing but
            // still clears the pending state below.
            switch (requestCode) {
                case WRITE_PERMISSION_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_PERMISSION_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_PERMISSION_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge in milliseconds as the
     * limit. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Audio58192_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track info fields for a live stream item and its listener stats, then shows the
     * info dialog. metadataTask and pendingItem are cleared first to mark the lookup as finished,
     * so the progress dialog's cancel handler and onSaveInstanceState stop treating it as running.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            // Dialog changes are posted to the main-thread handler, so this method can also be
            // called from a task callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo = "";

                    // Real stats put the stream's current song title under the item title,
                    // separated by a blank line, and add a block of lines with status, listener
                    // counts and bitrate; otherwise only the item title is used.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline; any other value reads as online.
                        shoutcastInfo = getString(stats.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are emptied because this path supplies none, so
                    // onPrepareDialog hides those sections.
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new lookup starts the description scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml, meaning a remote lookup for it
     * is still worth trying; a null URI counts as not new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the cache file exists
     * on disk. It touches the file system, and the sync task calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, this playlist, the icon and the
     * REPEAT_MODE preference, which currentRepeatMode reads first on later calls. A null or empty
     * toast text, as the options menu passes, shows no toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a currentRepeatMode call made right after
                // already reads the new value.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Shared explanation dialog for permission requests. OK and Cancel go to the same listener,
     * which tells them apart by button id, and back or an outside tap goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Used when the app may not write system settings. It stores the pending request, explains why
     * access is needed, and on OK opens the system screen for this package. The answer returns in
     * onActivityResult under WRITE_SETTINGS_REQUEST_CODE, which then resumes
     * setAsRingtoneWithPermission with the stored values.
     */
    private void requestWriteSettingsPermission(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPermissionPosition = position;

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent goToSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // Request permission for this application only
                        goToSettingsIntent.setData(Uri.parse("package:com.mivorio.dev452380.app450189"));
                        Audio58192.this.startActivityForResult(goToSettingsIntent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    // Any button other than OK abandons the request.
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPermissionPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionPosition = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Reuses one Toast, so rapid mode changes replace the visible message instead of queueing
     * several; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets accentColor from the given color, or, when it is -1, from the toolbar theme's
     * foreground color; it then derives iconColor and tints every control. If the color is -1 and
     * there is no toolbar theme, accentColor keeps its previous value. onCreate calls it with -1,
     * and onToolbarSwatchReady calls it with the swatch text color.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // iconColor equals the accent unless a toolbar theme supplies a separate secondary color.
        iconColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with iconColor; updateShuffleIcon and updateRepeatIcon switch
        // an active mode to accentColor later.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks the preconditions and hands the item, the playlist's folder and the RingtoneManager
     * type to SetRingtoneService. The checks run in this order: storage mounted, playlist present,
     * valid index, not a live stream, and for ringtones a device with telephony. Each failed check
     * shows a long toast and returns.
     */
    private void setAsSound(int position, int type) {
        if (!isStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                // Live streams are refused for every sound type; ringtones are also refused on
                // devices without telephony.
                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The service does the actual work, and its result broadcasts are registered for
                // SetRingtoneReceiver.
                Intent service = new Intent(this, SetRingtoneService.class);
                service.putExtra("com.mivorio.dev452380.app450189.SetRingtoneService.AUDIO_ITEM", item);
                service.putExtra("com.mivorio.dev452380.app450189.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                service.putExtra("com.mivorio.dev452380.app450189.SetRingtoneService.RINGTONE_TYPE", type);
                startService(service);

            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;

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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /**
     * Lower-cases the screen type and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Makes position the current index, hands the playlist to the service and starts the play
     * action with that index. The item is read through the adapter, so nothing plays when the
     * adapter is unset, returns no item for the position, or the service is not known yet.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.resumePosition = 0;
            playerService.setAutoPlay(false);

            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.mivorio.dev452380.app450189.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes setTrackTitle look it up again on the next
            // update.
            titleView = null;

            // Without a live binding, the play intent is also used to bind, and updatePlaybackUi
            // then runs from onServiceConnected instead of here.
            if (!serviceBound) {
                bindRequested=true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Row tap: negative positions are ignored; otherwise the tapped track plays.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu only for a valid position. Entries that need a downloadable, non-live
     * item, a bound cache service, or this list's current track appear only when those conditions
     * hold.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The item id is the list position, and the group id (1-4, 6, 11-19) picks the
                // branch in onContextItemSelected. The track info entry appears only when the
                // position holds an item.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is also hidden on devices without telephony, the same rule
            // setAsSound enforces.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                // Cancel calls the bound cache service directly, so unlike download and delete it
                // has no intent fallback and appears only while the service is bound.
                if (cacheService != null)
                    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
            // Pause and stop are offered only for the track the service is playing from this list,
            // checked by playlist identity and current index.
            boolean isCurrentTrack = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
            if (isCurrentTrack) {
                menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
            }
            // Rewind needs the player service. It applies to the current track, or, when the cache
            // service is bound, to any row whose stored size it resets.
            if (playerService != null && (isCurrentTrack || cacheService != null))
                menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so state saving and the
     * no_track comparisons always see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looks up and caches the view on first use, and does nothing when the layout has no such
     * view; setTotalTime below works the same way.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Polls the service once a second while it plays: it updates the seek bar and the time label,
     * and reposts itself only while isPlaying is true, so a pause or stop ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        // Reached when getPosition returns -1; the label then shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * True when the service is known and holds a playlist that isSamePlaylist accepts as this one;
     * receivers and controls use it to ignore playback started from another list.
     */
    private boolean isPlayingThisPlaylist() {
        return playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist());
    }

    /**
     * Dispatches the control buttons. Play, pause and stop go to the service as start intents;
     * prev and next only move the local current index when the service is playing a different
     * list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.resumePosition = 0;
                    Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    // Play starts at the list's current index, or at 0 when there is no playlist.
                    int track = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev452380.app450189.extra.TRACK_INDEX", track);
                    intent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                Intent servicePauseIntent;
                if (playerService != null) {
                    servicePauseIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                    startService(servicePauseIntent);
                }
            }
            else if (id == R.id.stop) {
                Intent serviceStopIntent;
                if (playerService != null) {
                    serviceStopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(serviceStopIntent);
                }
            }
            else if (id == R.id.prev) {
                Intent servicePrevIntent;
                // Skipping goes through the service when it plays this list; otherwise only the
                // highlighted row changes and nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    servicePrevIntent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
                    startService(servicePrevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                Intent serviceNextIntent;
                if (isPlayingThisPlaylist()) {
                    serviceNextIntent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                    startService(serviceNextIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AddMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, and each direction shows its own toast.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = currentRepeatMode();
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
                }
            }
        }
    }

    /**
     * Sets the shuffle mode on this playlist and on the service's queue, reshuffling for SHUFFLE,
     * then repaints the icon and stores PLAYLIST_MODE for currentShuffleMode. The service queue is
     * reshuffled only when its order differs from this list's, so a queue that already matches the
     * newly shuffled list keeps that order.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist serviceQueue = playerService != null ? playerService.getPlaylist() : null;
        if (serviceQueue != null) {
            serviceQueue.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceQueue.hasSameOrder(playlist))) {
                serviceQueue.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Routes a row menu choice by group id and uses the item id as the playlist position. A -1 id
     * and unknown groups go to the superclass; every other group returns true, even when its
     * checks did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        Intent intent;

        switch (groupId) {
            // Sound entries pass two gates: write-settings access first, then storage permission
            // inside setAsRingtoneWithPermission.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(WRITE_PERMISSION_RINGTONE, item.getItemId());
                    }
                    else {
                        requestWriteSettingsPermission(WRITE_PERMISSION_RINGTONE, item.getItemId());
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(WRITE_PERMISSION_NOTIFICATION, item.getItemId());
                    }
                    else {
                        requestWriteSettingsPermission(WRITE_PERMISSION_NOTIFICATION, item.getItemId());
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsRingtoneWithPermission(WRITE_PERMISSION_ALARM, item.getItemId());
                    }
                    else {
                        requestWriteSettingsPermission(WRITE_PERMISSION_ALARM, item.getItemId());
                    }
                }
                break;
            // Share builds its text from the chosen row rather than the playing track, and falls
            // back to the app name when the text is empty.
            case 4:
                if (shareMenuEnabled) {
                    int itemId = item.getItemId();

                    int errorMessage = 0;

                    intent = null;

                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String nowPlaying = buildNowPlayingText(selectedItem);
                            if (nowPlaying.length() == 0) {
                                String appName = AppInfo.getAppName(this, defaultTheme);
                                nowPlaying = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            errorMessage = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        errorMessage = R.string.error_no_playlist;
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                    else if (errorMessage != 0) {
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Showing the progress dialog runs onPrepareDialog, which starts the lookup for
            // pendingItem.
            case 6:
                if (playlist != null) {
                    int itemId = item.getItemId();
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Download and play: builds a PendingIntent that starts AudioService playing this
            // index of this playlist. It also carries a second PendingIntent that reloads the
            // playlist file, and the whole thing is handed to the download as its autoplay intent.
            case 11:
                if (playlist != null) {
                    int itemId = item.getItemId();
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Fresh request codes keep these PendingIntents from matching, and
                        // replacing, others built from an intent of the same shape.
                        int requestCode = RequestCodes.next();
                        Intent playOnCompleteIntent;

                        Playlist playItemPlaylist = playlist;
                        String playTitle = selectedItem.title;

                        playOnCompleteIntent = new Intent("com.mivorio.dev452380.app450189.audio.action.PLAY", null, this, AudioService.class);
                        playOnCompleteIntent.putExtra("com.mivorio.dev452380.app450189.extra.TRACK_INDEX", itemId);
                        playOnCompleteIntent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYER_TYPE", 0);
                        if (playItemPlaylist != null)
                            playOnCompleteIntent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYLIST_ID", playItemPlaylist.id);
                        playOnCompleteIntent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYLIST_MANAGER_PREFIX", Audio58192_PlaylistManager.getPrefix());
                        if (playTitle != null && !playTitle.isEmpty())
                            playOnCompleteIntent.putExtra("com.mivorio.dev452380.app450189.extra.TITLE", playTitle);

                        Intent loadFileIntent = Audio58192_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playOnCompleteIntent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadFileIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playOnCompleteIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise the same
                            // request goes out as a DOWNLOAD start intent with autoplay on.
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev452380.app450189.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev452380.app450189.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev452380.app450189.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev452380.app450189.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // A plain download queues the file with autoplay off.
            case 12:
                if (playlist != null) {
                    int itemId = item.getItemId();
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(selectedItem.uri);
                        }
                        else {
                            Intent downloadIntent;
                            downloadIntent = new Intent("com.mivorio.dev452380.app450189.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev452380.app450189.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev452380.app450189.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    int itemId = item.getItemId();
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15:
                playTrackAt(item.getItemId());
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop check again that the row is still the service's current track, since
            // the list can change after the menu is shown.
            case 16:
                if (playerService != null && playlist != null) {
                    Playlist contextPlaylist = playlist;
                    boolean isCurrentTrack = contextPlaylist.isSamePlaylist(playerService.getPlaylist()) && contextPlaylist.isCurrentIndex(item.getItemId());
                    if (isCurrentTrack) {
                        playerService.resumePosition = 0;
                        playerService.setAutoPlay(false);
                        intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (playerService != null && playlist != null) {
                    Playlist contextPlaylist = playlist;
                    boolean isCurrentTrack = contextPlaylist.isSamePlaylist(playerService.getPlaylist()) && contextPlaylist.isCurrentIndex(item.getItemId());
                    if (isCurrentTrack) {
                        playerService.resumePosition = 0;
                        playerService.setAutoPlay(false);
                        intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewind seeks the current track back to 0 and, with a bound cache service, also sets
            // the row's stored size to 0. Any other row gets only the size reset. The adapter is
            // redrawn only when something changed.
            case 18:
                if (playerService != null && playlist != null) {
                    Playlist contextPlaylist = playlist;
                    int itemId = item.getItemId();
                    boolean updated = false;
                    if (contextPlaylist.isSamePlaylist(playerService.getPlaylist()) && contextPlaylist.isCurrentIndex(itemId)) {
                        playerService.resumePosition = 0;
                        playerService.setAutoPlay(false);
                        playerService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                        updated = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(itemId), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Delete removes the cached file through the bound service, or through a DELETE start
            // intent when it is not bound.
            case 19:
                if (playlist != null) {
                    int itemId = item.getItemId();
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(selectedItem.uri);
                        }
                        else {
                            Intent deleteIntent;
                            deleteIntent = new Intent("com.mivorio.dev452380.app450189.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev452380.app450189.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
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
     * SEQUENTIAL and any unexpected mode reset the shuffle drawable and tint it with iconColor;
     * SHUFFLE keeps the current drawable and tints it with accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            Drawable icon;
            switch (mode) {
                case SEQUENTIAL:
                    icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(icon);
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(icon);
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the repeat drawable with iconColor, ONE_TRACK the repeat-one drawable with
     * accentColor, and ALL_TRACKS the repeat drawable with accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            Drawable icon;
            switch (mode) {
                case OFF:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(icon);
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(icon);
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(icon);
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(icon);
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The pause button shows only while the service plays this playlist; otherwise play shows, so
     * another list's playback never appears as playing here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Stops the pause blink and forces the time label visible, since the last tick may have hidden
     * it.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands a freshly loaded playlist to the player, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service holds a playlist that
        // is not identical to the current field, and is not the same playlist as the new one
        // either, it keeps its queue and this returns early.
        if (playerService != null && newPlaylist != null) {
            Playlist playerPlaylist = playerService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.checkState();
                if (!playerPlaylist.isIdentical(playlist)) {
                    if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The player's index is trusted only while the new list's item at that index is
                    // the item the service reports as current. Otherwise the service's current
                    // item is looked up in the new list, first by item and then by URI. If no
                    // current item exists, the index becomes -1.
                    int currentTrack = playerPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(newPlaylist.getItem(currentTrack), playerService.getCurrentItem())) {
                        AudioItem selected = playerService.getCurrentItem();
                        if (selected != null) {
                            currentTrack = newPlaylist.indexOf(selected);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(selected.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The new list takes on the player's current state.
                newPlaylist.playerState = playerService.getPlayerState();
            }

            // Also reached when the service held no playlist, so in that case the new list becomes
            // its queue.
            playerService.setPlaylist(newPlaylist);
            playerService.resumePosition = 0;
        }
    }

    /**
     * Copies player broadcasts into the controls. Every broadcast is dropped unless the service is
     * playing this playlist, so playback from another list leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev452380.app450189.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app450189.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws when the STATE extra is missing or is not a PlayerState
                // name.
                AudioService.PlayerState newState = AudioService.PlayerState.valueOf(state);
                switch (newState) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Stopping clears the title only when it shows a track, so a no_track
                        // message stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already counts as playing for the buttons, and it resets the time
                    // and progress for the new track.
                    case Preparing:
                        if (playerService != null)
                            setTrackTitle(playerService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused starts blinking the time label; Playing, Preparing and Stopped stop
                    // it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev452380.app450189.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev452380.app450189.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev452380.app450189.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. A real text is blanked when the player is stopped
                // and the title already shows a track, so a stopped player does not bring back an
                // old title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (playerService != null && playerService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev452380.app450189.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.ERROR_MESSAGE");
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's results. A loaded or rebuilt playlist replaces the field, keeps the
     * current modes, is synced into the service and redrawn. A failed load starts a rebuild, and a
     * rebuild error only stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev452380.app450189.Audio58192.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field changes: the service counts as playing this screen when
                // it has no playlist or holds the same playlist as the old field.
                boolean playingThisPlaylist = playerService !=null
                        && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(Audio58192.this.playlist));

                // Modes are read before the swap, and the new list's own modes are overwritten
                // with them, so shuffle and repeat settings carry over.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newPlaylist = Audio58192_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Audio58192.this.playlist = newPlaylist;
                    Audio58192.this.playlist.repeatMode = repeatMode;
                    Audio58192.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio58192.this.playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    // Only the loaded path saves here; the rebuilt path already asked the manager
                    // to save through the SAVE_AFTER_EXPANDING extra in expandPlaylist.
                    savePlaylistFile();

                    if (playingThisPlaylist) {
                        playerService.setPlaylist(Audio58192.this.playlist);
                        playerService.resumePosition = 0;
                    }

                    updatePlaybackUi();

                    if (playerService != null && isPlayingThisPlaylist() && playerService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev452380.app450189.Audio58192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev452380.app450189.Audio58192.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = playerService !=null
                        && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(Audio58192.this.playlist));

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newPlaylist = Audio58192_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Audio58192.this.playlist = newPlaylist;
                    Audio58192.this.playlist.repeatMode = repeatMode;
                    Audio58192.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio58192.this.playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    if (playingThisPlaylist) {
                        playerService.setPlaylist(Audio58192.this.playlist);
                        playerService.resumePosition = 0;
                    }
                }

                // The refresh animation stops whether or not a playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev452380.app450189.Audio58192.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status is acted on; other statuses are ignored.
                String statusString = intent.getStringExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles each row's cache record with the files on disk and with the
     * player's current track. It returns true when any record changed, and onPostExecute then
     * redraws the list. It reads the activity's fields directly, so activity must be set before
     * execute, as startCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio58192 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty = false;

            // Returns false and does nothing unless both a playlist and a bound cache service
            // exist.
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean cacheEnabled = CachePreferences.isCacheEnabled();
                final boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

                if (activity.playerService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
                    // When the service plays another list, the current item is taken as
                    // AudioItem.empty().
                    AudioItem currentItem = playingThisPlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    dirty = false;
                    // The loop checks isCancelled before each row, so the cancel in onStop ends it
                    // between rows.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);

                            if (activity.cacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                // A cached flag is dropped when caching is off or its file is
                                // gone. A finished download becomes cached only when caching is on
                                // and the file exists; otherwise its status falls back to NONE.
                                if (cacheItem.cached) {
                                    if (!cacheEnabled || !activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCached(url, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.cacheService.setCached(url, true);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                    dirty = true;
                                }

                                final CacheItem.Status status = cacheItem.status;

                                // Handle incorrect pending status
                                if (autoDownloadEnabled && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentTrack)) {
                                    // Reached for a playing or streaming mark on a row that is not
                                    // this list's current track; the mark is reset to STOPPED.
                                    activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    dirty = true;
                                }
                            }

                            // Handle any unsynch of playing/paused/streaming status
                            if (playingThisPlaylist && isCurrentTrack) {
                                // The current row gets STREAMING, PLAYING or PAUSED from the live
                                // player, and each of these counts as a change, so the list is
                                // redrawn after every pass while this list is playing or paused.
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
                                        dirty = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
                                        dirty = true;
                                    }
                                }
                                else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player service only the file checks run, and play states are left
                    // untouched.
                    int count = activity.playlist.size();
                    dirty = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                if (cacheItem.cached) {
                                    if (!cacheEnabled || !activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCached(url, false);
                                        dirty = true;
                                    }
                                }
                                else {
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                            activity.cacheService.setCached(url, true);
                                        else
                                            activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return dirty;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean dirty = (Boolean) result;

            // A cancelled pass or an unchanged cache leaves the list as it is.
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio58192_activity_title);

        // The controls layout is inflated from a stub; if inflation yields no view, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id instead of taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All control buttons share this activity as their click listener, and onClick tells them
        // apart by view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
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

        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so it can skip a full relayout for them.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTheme == -1) {
            defaultTheme = AppInfo.getDefaultTheme(this);
        }

        // Restore activity state, if any
        boolean gettingTrackInfo = false;

        // Restores the track info content, the pending lookup, the title text and the refresh
        // flags. A restored pendingItem is recorded in gettingTrackInfo, which later shortens the
        // playlist load age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVE_STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVE_STATE_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(SAVE_STATE_PENDING_ITEM);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(SAVE_STATE_NOW_PLAYING_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean(SAVE_STATE_REFRESH_ACTION);
            refreshNeeded = savedInstanceState.getBoolean(SAVE_STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVE_STATE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        // AutoPlayTrack names a track to start once the service and the list are ready; it is -1
        // when absent.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, this decides how the list is built: an expandable one is
        // loaded from the saved file, and any other is built straight from resources. When the
        // manager is busy, the list is left to its broadcasts; only the flags are set, and the
        // refresh animation shows while it is rebuilding.
        if (!Audio58192_PlaylistManager.isBusy(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio58192_track_types, R.array.Audio58192_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // maxAge is 0 while track info is shown or being fetched, and otherwise 24 * 60 *
                // 60 * 1000 = 86,400,000 ms, one day.
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable list is built synchronously from the track resource arrays with
                // the stored modes and the class name as id, the same name and id that
                // expandPlaylist uses.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio58192/playlist_7";
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio58192_track_files, R.array.Audio58192_track_titles, R.array.Audio58192_track_descriptions, R.array.Audio58192_track_types);
                resourceBuilder.sourceType = Playlist.SourceType.AUTOMATIC;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = currentRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else {
            // After recreation the flags come from the Bundle; only a fresh start computes them
            // again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio58192_track_types, R.array.Audio58192_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio58192_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors use the toolbar theme's colors until the swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio58192_activity_title);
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Return from the system write-settings screen. If access is now granted and a request is
     * pending, it continues with the storage permission step; if not, the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionPosition != -1) {
                    setAsRingtoneWithPermission(pendingRequestCode, pendingPermissionPosition);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingPermissionPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Answers a storage permission request using the position stored earlier. Denial, an empty
     * result or any other code sets nothing, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case WRITE_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case WRITE_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPermissionPosition = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        boolean permissionGranted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionGranted = Settings.System.canWrite(this);
        }
        else {
            permissionGranted = true;
        }

        return permissionGranted;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when external storage is mounted with read and write access.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; any repeat mode
     * other than ONE_TRACK and ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = currentShuffleMode();

                int checkedId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = currentRepeatMode();

                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Scrolls to the row stored by saveListPosition, or to row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        // getPreferences is this activity's own private file, separate from the repeat and
        // shuffle preferences.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItemIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItemIndex == RecyclerView.NO_POSITION)
                firstVisibleItemIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemIndex);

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
     * Creates each managed dialog once; its content is filled in onPrepareDialog every time it is
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
                case DIALOG_TRACK_INFO:
                    // The inflated view is kept in a field so onPrepareDialog and
                    // onSaveInstanceState can reach it.
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                    dialog = new AlertDialog.Builder(this)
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

                case DIALOG_GETTING_TRACK_INFO:
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the progress dialog stops a running lookup and forgets its item;
                    // with no task running, the dialog just closes.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if (metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                    dialog = progressDialog;
                    break;
                default:
                    dialog = super.onCreateDialog(id);
                    break;
        }

        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo fields. For the progress dialog it starts the
     * metadata lookup that suits pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section below shows only when its field is non-empty; otherwise its
                // heading, divider line and text are all hidden. An empty title shows
                // track_has_no_title instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Posted to the scroll view's queue, so the saved offset is applied
                            // after the text set above.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // There are three lookup paths. A live stream queries remote listener info until one
            // of its requests returns an unusable page. An asset reads tags from the packaged
            // file, and any other item reads tags from its URI. With no pending item, the progress
            // dialog just closes.
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;

                    // A live stream with a null URI, or one that already returned an unusable
                    // page, goes straight to the dialog with empty stats.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;

                            // A result calls showTrackInfo, which shows the dialog; an error only
                            // closes the progress dialog.
                            RemoteInfoTask.LoaderCallback listener = new RemoteInfoTask.LoaderCallback() {
                                public void onResult(ListenerStats stats) {
                                    showTrackInfo(item, stats);
                                }

                                public void onError(final String html, int code) {
                                    metadataTask = null;
                                    pendingItem = null;
                                    // A page that came back unusable (html set, unlike a failed
                                    // fetch) records the URI, so the next request for the same
                                    // stream skips the remote lookup.
                                    if (html != null) {
                                        lastBadHtml = item.uri;
                                    }

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            };

                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            metadataTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        pendingItem = item;

                        // One listener serves both the asset and the URI lookup, and its result
                        // replaces every info field before the dialog is shown.
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            public void onTrackInfo(final String title, final String artist, final String album, final String year) {
                                metadataTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            // The file's own title wins over the playlist title.
                                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            metadataTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets live under the playlist's audio folder when one is set.
                                // For example, folder "music" and uri "a.mp3" open "music/a.mp3".
                                // An empty or null folder, or a list still loading, uses the URI
                                // as given.
                                String location = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                // openFd throws IOException when the location cannot be opened,
                                // which ends the lookup and closes the progress dialog.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(location)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    /**
     * A swatch color of -1 leaves the controls background unchanged, but the text color is always
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            swatchColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Drops share and refresh when they are disabled. Refresh is kept only for manager-built
     * lists, and a refresh requested before the menu existed starts its animation here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        }
        else {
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

    /**
     * Expands the refresh action view to show progress. Before the menu exists it only sets
     * refreshPending, which onCreateOptionsMenu acts on.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the refresh action when present and clears any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    // Handles option menu choices
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts true; repeat entries without a playlist, and unknown ids, fall through to
        // the superclass.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Share prefers the service's now-playing text whenever the service has a track, even
            // one from another list; a no_track text is dropped, and a link item's URI is added.
            // Without a service track it uses this list's current item, and with nothing at all it
            // uses the app name.
            case R.id.share: {
                String nowPlaying = "";
                if (playerService != null && playerService.hasTrack()) {
                    String playingText = playerService.getNowPlayingText();
                    if (playingText != null && playingText.length() > 0 && !playingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, playingText);
                    }

                    AudioItem currentItem = playerService.getCurrentItem();
                    if (currentItem != null && currentItem.isLink()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(currentItem);
                    }
                }

                if (nowPlaying.length() == 0) {
                    String appName = AppInfo.getAppName(this, defaultTheme);
                    nowPlaying = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            }
            // Refresh saves the scroll position first, because refreshPlaylistView restores it
            // when the rebuilt list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (playerService != null) {
                    Intent serviceStopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(serviceStopIntent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Starts a rebuild: an empty playlist with the same name, id and modes is handed to the
     * manager as the target, and then the track resource arrays are sent with a request to save
     * after expanding. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Audio58192_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio58192/playlist_7";
        builder.sourceType = Playlist.SourceType.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.id = getClass().getName();
        Playlist emptyPlaylist = builder.build();
        // Set before startService, so the target is in place before the manager handles the
        // intent.
        Audio58192_PlaylistManager.setPlaylist(emptyPlaylist);

        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILES_RES_ID", R.array.Audio58192_track_files);
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio58192_track_titles);
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio58192_track_descriptions);
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio58192_track_types);
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Runs the cache sync once both the cache service and the playlist are there.
     */
    private void startCacheSync() {
        // A sync that is still running is left alone; a finished one is replaced, since an
        // AsyncTask can execute only once.
        if (playlist != null && cacheService != null
                && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Shows the current playlist by creating the adapter once and afterwards only swapping its
     * playlist; then it restores the scroll position, starts a cache sync and runs any pending
     * auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio58192);
            recyclerView.setAdapter(adapter);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        startCacheSync();

        Playlist queue = playlist;

        if (queue != null && playerService != null) {
            // Auto-play takes over only a stopped player, or a paused one holding a different
            // list; a playing or paused copy of this list is left as it is. autoPlayTrack is
            // cleared either way.
            if (autoPlayTrack >= 0) {
                boolean serviceWouldPlayThisPlaylist = queue.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !serviceWouldPlayThisPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean serviceWouldPlayThisPlaylist = queue.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !serviceWouldPlayThisPlaylist)) {
                    playTrackAt(0);
                }
            }
            else {
                // Nothing is pending, so the flag reset below is skipped.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Binds both services and registers the three local receivers. Each receiver is created only
     * when its field is null, matching onStop, which unregisters the receivers and nulls those
     * fields.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while the first one is still connecting.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.mivorio.dev452380.app450189.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound on every start, which pairs with the unconditional unbind in
        // onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app450189.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev452380.app450189.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev452380.app450189.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev452380.app450189.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev452380.app450189.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app450189.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev452380.app450189.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app450189.Audio58192.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev452380.app450189.Audio58192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev452380.app450189.Audio58192.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev452380.app450189.Audio58192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev452380.app450189.Audio58192.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Updates the controls now with whatever service is known; onServiceConnected updates them
        // again once the binding completes.
        updatePlaybackUi();
    }

    /**
     * Syncs the controls with the service. When it plays this list, the seek bar is enabled, sized
     * to the duration, positioned and hooked up for seeking, and progress polling starts if
     * playback is running. Otherwise the controls reset to 0:00 and no_track, and the rows are
     * redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (playerService.hasTrack()) {
                    seekBar.setMax(playerService.getDuration());
                    // The title comes from the service only when no track title has been set yet.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }
                    int position = playerService.getPosition();
                    String current;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        current = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        current = "0:00";
                    }
                    setCurrentTime(current);
                    int duration = playerService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only for this playlist; the time label follows
                        // the thumb either way.
                        if (fromUser && playerService != null) {
                            if (isPlayingThisPlaylist()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);

                updatePlayPauseButtons(playerService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Back on a manager-built list, the last manager status decides what happens: EXPANDED
     * rebuilds the list, and SAVED reloads the file with a one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio58192_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1 * 24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE, separate from the activity's own preferences that store
     * the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev452380.app450189.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Uses the saved preference first, then the playlist's mode, then the service's mode, then
     * OFF. loadSavedRepeatMode returns OFF for a missing key, so the later fallbacks apply only
     * when the preferences object is null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (playerService != null) {
                    mode = playerService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            // valueOf throws if the stored text is not a RepeatMode name.
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        } else {
            mode = null;
        }

        return mode;
    }

    /**
     * Same fallback chain as currentRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (playerService != null) {
                    mode = playerService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode mode;
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        } else {
            mode = null;
        }

        return mode;
    }

    /**
     * Saves a manager-built playlist unless a save is already running, then cancels the cache
     * sync, unbinds both services, unregisters the receivers and drops the cached views, so the
     * next onStart binds and looks everything up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio58192_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even while a bind is still pending, so the request does not outlive the visible
        // screen.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested=false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any running metadata lookup and clears the pending item and the service reference.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        playerService = null;
        super.onDestroy();
    }

    /**
     * Hands the current playlist to the manager through a static setter before the SAVE intent is
     * sent, so the manager has it when it handles the request.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Audio58192_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio58192_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * The scroll position is saved on every pause, so restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingConfig = false;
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info content, the pending lookup, the flags and the title text for onCreate
     * to restore. The scroll offset is read from the dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(SAVE_STATE_PENDING_ITEM, pendingItem);
        }
        outState.putString(SAVE_STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVE_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVE_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVE_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVE_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVE_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVE_STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVE_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVE_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVE_STATE_REFRESH_ACTION, refreshPending);
        outState.putBoolean(SAVE_STATE_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(SAVE_STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(SAVE_STATE_NOW_PLAYING_TEXT, statusText);
    }
}

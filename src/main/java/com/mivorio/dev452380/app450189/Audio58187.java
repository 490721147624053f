/*
 * Runs a track-list screen that shows a playlist, playback controls and per-track cache state, and
 * mirrors a bound playback service and a bound download cache service. onStart binds both services
 * and registers three local broadcast receivers. onStop undoes each of these, so player state,
 * playlist-manager results and ringtone results reach the views only while the screen is started.
 * The playlist is either built at once from resource arrays or, when expandable, loaded or
 * expanded by a separate playlist-manager service. That service returns it through a static slot
 * and a broadcast. A background task reconciles each track's cache entry with the files on disk
 * and with the player. Context-menu entries, keyed by group and item ids, start downloads,
 * playback, sharing, track-info lookups or ringtone assignment, the last behind a two-step
 * permission flow.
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
 * The three interfaces make this activity the click target for the control buttons and the
 * adapter's row-click and row context-menu callbacks; the adapter gets this activity as listener
 * when refreshList creates it.
 */
public class Audio58187 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for five playback actions and unregistered in onStop, so it only runs
     * while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every event is dropped unless the bound service holds this screen's playlist; before
            // the bind completes audioService is null and isPlayingThisPlaylist is false, so
            // nothing here touches the views.
            if (!Audio58187.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev452380.app450189.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app450189.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlayerState constant; a missing
                // extra or an unknown name makes valueOf throw inside the receiver.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // A new track is starting: the title comes from the service, the pause button
                    // replaces play, any pause blink stops and the seek bar and time restart at
                    // zero before the first position update arrives.
                    case Preparing:
                        if (Audio58187.this.audioService != null) {
                            Audio58187.this.setTrackTitle(Audio58187.this.audioService.getNowPlayingText());
                        }
                        Audio58187.this.updatePlayPauseButtons(true);
                        Audio58187.this.stopTitleBlink();
                        if (Audio58187.this.seekBar != null) {
                            Audio58187.this.seekBar.setProgress(0);
                        }
                        Audio58187.this.setCurrentTime("0:00");
                        break;
                    // On stop the title is blanked, except when it already shows the no-track
                    // text, which is kept so the screen still says there is no track.
                    case Stopped:
                        Audio58187.this.resetSeekBar();
                        Audio58187.this.updatePlayPauseButtons(false);
                        Audio58187.this.stopTitleBlink();
                        if (Audio58187.this.statusText != null
                                && !Audio58187.this.statusText.equals(Audio58187.this.getString(R.string.no_track))) {
                            Audio58187.this.setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi rereads duration and position from the service and starts
                    // the once-a-second progressUpdater loop, so the seek bar moves again after a
                    // pause.
                    case Playing:
                        Audio58187.this.refreshPlaybackUi();
                        Audio58187.this.updatePlayPauseButtons(true);
                        Audio58187.this.stopTitleBlink();
                        break;
                    // Paused keeps the current time on screen but makes it blink through
                    // blinkTimer until the next Preparing, Playing or Stopped state calls
                    // stopTitleBlink.
                    case Paused:
                        Audio58187.this.updatePlayPauseButtons(false);
                        Audio58187.this.startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Every state change rebinds all rows so the list matches the new player state;
                // recyclerView is set in onCreate, so it exists here.
                RecyclerView.Adapter adapter = Audio58187.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev452380.app450189.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio58187.this.seekBar != null) {
                    // The position uses the same units as the seek bar's maximum, which
                    // refreshPlaybackUi takes from getDuration, so the bar and the time text stay
                    // in step.
                    int position = intent.getIntExtra("com.mivorio.dev452380.app450189.extra.SEEK_POSITION", 0);
                    Audio58187.this.seekBar.setProgress(position);
                    Audio58187.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev452380.app450189.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to the no-track string. Non-empty text is blanked when the
                // service is already stopped and the title is not no-track, matching what the
                // Stopped case shows.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Audio58187.this.getString(R.string.no_track);
                } else if (Audio58187.this.audioService != null
                        && Audio58187.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && Audio58187.this.statusText != null
                        && !Audio58187.this.statusText.equals(Audio58187.this.getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                Audio58187.this.setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev452380.app450189.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev452380.app450189.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; an error without a message leaves the
                // current title as it is.
                String message = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio58187.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Runs the cache check off the main thread; startCacheSync sets activity before execute, and
     * doInBackground reads the activity's playlist and services directly, returning a Boolean that
     * tells onPostExecute whether any entry was changed.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {
        Audio58187 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and the task reports
            // no change, so the list is not redrawn.
            if (list != null && activity.audioCacheService != null) {
                // Both preferences are read once per run, so a setting changed during a long run
                // only takes effect on the next sync.
                boolean checkFiles = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // currentItem is the service's item only when the service holds this playlist;
                    // otherwise it is AudioItem.empty(), and the status checks below also require
                    // isSamePlaylist before treating a row as the playing one.
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked on every row, so onStop's cancel(true) ends the loop
                    // early instead of walking the whole list.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isSameTrack = item.isSameTrack(currentItem);
                            // Rows with no cache entry skip the file and queue checks but can
                            // still receive a playing status in the block after this one.
                            if (activity.audioCacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A cached entry keeps its flag only if the cache is enabled and
                                // its file is on disk. With the cache off, the flag is always
                                // cleared.
                                if (cacheItem.cached) {
                                    if (!(checkFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (checkFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // status comes from the cacheItem fetched above, before this run's
                                // setCached and setStatus calls on the same url.
                                CacheItem.Status status = cacheItem.status;
                                // Queued entries are handed back to the download queue only when
                                // auto-download is on and the track is downloadable and not a live
                                // stream; a queued live stream stays queued.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!isSamePlaylist || !isSameTrack)) {
                                    // A row left marked PLAYING or STREAMING that is not the
                                    // service's current track is set to STOPPED. For example,
                                    // after the player moves from track 2 to track 3, track 2
                                    // loses its playing mark here.
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row is then marked STREAMING or PLAYING while
                            // it plays, or PAUSED. A stopped player leaves the status unchanged
                            // and does not set changed.
                            if (isSamePlaylist && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound player, only the cached flag and DOWNLOADED status are checked
                    // against the files; queue and playback statuses are left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (checkFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        // A cached entry whose file is still present needs no
                                        // change, so continue skips the changed flag for it.
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        // Entries that are neither cached nor DOWNLOADED are left
                                        // untouched and do not count as a change.
                                        continue;
                                    }
                                    if (checkFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boolean is boxed as the task's Object result, which onPostExecute casts back to
            // Boolean.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. The adapter is rebound only when the run changed something
            // and was not cancelled, so an idle sync does not redraw the list.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the replies from the playlist-manager service to the LOAD, EXPAND and SAVE requests
     * made by loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            String action = intent.getAction();
            // ourPlaylist stays true for any action that does not compute it; only the loaded and
            // expanded branches read it.
            boolean ourPlaylist = true;
            if ("com.mivorio.dev452380.app450189.Audio58187.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||. ourPlaylist becomes false when there is no service, or when the
                // service holds a different non-null playlist. A service with no playlist still
                // receives the new one. So a true ourPlaylist implies audioService is non-null, which the
                // setPlaylist call below relies on.
                if (Audio58187.this.audioService == null
                        || Audio58187.this.audioService.getPlaylist() != null
                        && !Audio58187.this.audioService.getPlaylist().isSamePlaylist(Audio58187.this.playlist)) {
                    ourPlaylist = false;
                }
                // The modes are read before the playlist is replaced. getRepeatMode and
                // getShuffleMode read the saved preferences first, so the loaded list takes the
                // user's current modes rather than the ones it was stored with.
                Playlist.RepeatMode repeatMode = Audio58187.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio58187.this.getShuffleMode();
                // The manager hands the list over through its static current-playlist slot, not as
                // an intent extra; a null slot leaves the screen unchanged.
                Playlist loadedList = Audio58187_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    Audio58187.this.playlist = loadedList;
                    Audio58187.this.playlist.repeatMode = repeatMode;
                    Audio58187.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshList, so the new list's current index
                    // follows the service's track before the rows are bound.
                    Audio58187.this.syncServicePlaylist(Audio58187.this.playlist);
                    Audio58187.this.refreshList();
                    Audio58187.this.updateModeIndicators();
                    // The loaded list, with the current modes applied, is sent straight back to
                    // the manager through savePlaylist.
                    Audio58187.this.savePlaylist();
                    // Starts a cache check for the new rows; it does nothing while the cache
                    // service is unbound or a previous run is still in progress.
                    Audio58187.this.startCacheSync();
                    if (ourPlaylist) {
                        Audio58187.this.audioService.setPlaylist(Audio58187.this.playlist);
                        Audio58187.this.audioService.resumePosition = 0;
                    }
                    Audio58187.this.refreshPlaybackUi();
                    // refreshPlaybackUi does not start the blink, so a service paused on this
                    // playlist has it restarted here on the rebuilt controls.
                    if (Audio58187.this.audioService != null && Audio58187.this.isPlayingThisPlaylist()
                            && Audio58187.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Audio58187.this.startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev452380.app450189.Audio58187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is rebuilt from the resource
                // arrays, which also shows the refresh progress.
                Audio58187.this.expandPlaylist();
            } else if ("com.mivorio.dev452380.app450189.Audio58187.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for PLAYLIST_LOADED: ourPlaylist stays true only for a bound service that has
                // no playlist or has this one.
                if (Audio58187.this.audioService == null
                        || Audio58187.this.audioService.getPlaylist() != null
                        && !Audio58187.this.audioService.getPlaylist().isSamePlaylist(Audio58187.this.playlist)) {
                    ourPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio58187.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio58187.this.getShuffleMode();
                Playlist loadedList = Audio58187_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    // Unlike PLAYLIST_LOADED, this branch neither saves nor refreshes the playback
                    // controls; expandPlaylist already asked the manager to save after expanding.
                    Audio58187.this.playlist = loadedList;
                    Audio58187.this.playlist.repeatMode = repeatMode;
                    Audio58187.this.playlist.shuffleMode = shuffleMode;
                    Audio58187.this.syncServicePlaylist(Audio58187.this.playlist);
                    Audio58187.this.refreshList();
                    Audio58187.this.updateModeIndicators();
                    Audio58187.this.startCacheSync();
                    if (ourPlaylist) {
                        Audio58187.this.audioService.setPlaylist(Audio58187.this.playlist);
                        Audio58187.this.audioService.resumePosition = 0;
                    }
                }
                // The refresh progress is collapsed even when the slot held no list, so the
                // spinner does not stay expanded after an expansion with no result.
                Audio58187.this.hideRefreshAction();
            } else if (!"com.mivorio.dev452380.app450189.Audio58187.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev452380.app450189.Audio58187.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant or valueOf throws. Only
                // ERROR_EXPANDING collapses the refresh progress; other error statuses are ignored
                // here.
                String statusName = intent.getStringExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            Audio58187.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev452380.app450189.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev452380.app450189.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It differs
     * from the ringtone request codes 1 to 3, which are used for the storage permission.
     */
    private static final int REQUEST_CODE_CHECK_SETTINGS_PERMISSION = 50;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable passes it this
     * activity and the "material" key.
     */
    private static MivorioActivity.ThemeHelper parentHelper = new MivorioActivity.ThemeHelper();
    private static boolean sFirstLaunch = true;
    /**
     * True while the track info dialog is meant to be on screen. The dialog's OK and cancel clear
     * it, onTrackInfoLoaded and onTrackInfo set it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not yet read; onCreate fills it from AppInfo, and the share texts pass it to
     * AppInfo.getAppName.
     */
    int defaultTheme = -1;
    /**
     * Vertical scroll of the track info body, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog after recreation; new lookups reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched behind progress dialog 3. Non-null means a lookup is
     * pending, and it is parceled so a recreated screen restarts the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info lookup; the progress dialog's cancel and onDestroy cancel it, and each
     * completion path clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose stats lookup returned null. isNewHtml compares against it
     * so that stream shows empty stats at once instead of repeating the lookup, and it survives
     * recreation.
     */
    volatile String lastBadHtml;
    /**
     * Title, album, artist, year, stream stats and description fill the sections of the track info
     * dialog; a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set when cacheConnection connects and null until then; every caller checks it, and several
     * actions fall back to starting the cache service by intent when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set when playerConnection connects and cleared in onDestroy; null means no playback service
     * is bound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * At most one sync runs at a time; startCacheSync only replaces this task once it has
     * finished, and onStop cancels it.
     */
    private CacheRefreshTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    protected LinearLayoutManager layoutManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private int toolbarColor;
    /**
     * Mirrors the text last put in the title view, even when the view is absent. It is saved
     * across recreation and compared with the no-track string to decide whether a title may be
     * replaced.
     */
    private String statusText;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The playlist shown in the list. onServiceConnected replaces it with the service's own
     * instance when both are the same playlist, so both sides share one object and its current
     * index.
     */
    private Playlist playlist;
    private CacheListener cacheListener;
    /**
     * Views are looked up lazily and cached. onStop drops titleView and seekBar, and playTrackAt
     * drops titleView, so they are looked up again from the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;

    /**
     * Pending ringtone request: the request code (1 ringtone, 2 notification sound, 3 alarm) and
     * the playlist position it applies to. Both are -1 when nothing is pending and are cleared
     * together.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Default until applyThemeColors sets it from the toolbar theme or the toolbar swatch; the
     * play, pause, title and time views use it.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop;
     * bindRequested covers the gap after bindService. onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the matching context-menu entries and the handlers for those entries
     * in onContextItemSelected.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * The visibility the next blink tick applies to the current time view; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; lookup callbacks post dialog and toast work
     * through it so views are touched only there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed
     * once, by onServiceConnected or refreshList, whichever finds both playlist and service first.
     */
    private int autoPlayTrack = -1;
    private boolean refreshPending;
    private boolean retainingInstance;
    /**
     * Set when the refresh progress was requested before the options menu existed;
     * onCreateOptionsMenu then shows it. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * The refresh item from the inflated menu; null before the menu is created or when the refresh
     * item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Content of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from the resource
     * arrays; it decides the load paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the running service; the null checks below cover a
            // service that is no longer reachable through it.
            Audio58187.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio58187.this.serviceBound = true;
            // The controls are refreshed first, so the seek bar, times and buttons reflect the
            // service as soon as the bind completes.
            Audio58187.this.refreshPlaybackUi();
            if (Audio58187.this.audioService != null && Audio58187.this.isPlayingThisPlaylist()
                    && Audio58187.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                Audio58187.this.startTitleBlink();
            }
            // If the service holds this same playlist, the screen adopts the service's instance so
            // both see one current index. An empty or missing service list is replaced by this one
            // without auto-play. A different non-empty list is left alone.
            if (Audio58187.this.playlist != null && Audio58187.this.audioService != null) {
                Playlist servicePlaylist = Audio58187.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio58187.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio58187.this.playlist = servicePlaylist;
                        Audio58187.this.audioService.resumePosition = 0;
                        Audio58187.this.audioService.setAutoPlay(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter) Audio58187.this.recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio58187.this.audioService.setPlaylist(Audio58187.this.playlist);
                    Audio58187.this.audioService.resumePosition = 0;
                    Audio58187.this.audioService.setAutoPlay(false);
                }
                // A pending auto-play wins over a pending refresh; both are cleared once acted on,
                // so a later rebind does not restart playback.
                if (Audio58187.this.autoPlayTrack >= 0) {
                    Audio58187.this.playTrackAt(Audio58187.this.autoPlayTrack);
                    Audio58187.this.autoPlayTrack = -1;
                    Audio58187.this.refreshPending = false;
                } else if (Audio58187.this.refreshPending) {
                    Audio58187.this.playTrackAt(0);
                    Audio58187.this.refreshPending = false;
                }
            }
            Audio58187.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio58187.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio58187.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio58187.this.cacheBound = true;
            // selectFile and mergeAndDelete run before startCacheSync, so the first sync reads the
            // entries after both calls.
            Audio58187.this.audioCacheService.selectFile("audio_cache.dat");
            Audio58187.this.audioCacheService.mergeAndDelete("Audio58187_cache.dat");
            Audio58187.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio58187.this.cacheBound = false;
            // The cache listener is dropped along with the binding.
            Audio58187.this.cacheListener = null;
        }
    };

    // Toggles the current time display while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // INVISIBLE keeps the time's space, so the controls
            // do not shift while it blinks.
            if (Audio58187.this.currentTimeView != null) {
                // Starting with blinkVisible false, the first tick hides the time and the next
                // shows it again, so one show-and-hide cycle takes two ticks.
                if (Audio58187.this.blinkVisible) {
                    Audio58187.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio58187.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio58187.this.blinkVisible = !Audio58187.this.blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time once a second. It reschedules itself only while the service is
     * playing, and refreshPlaybackUi starts it again when playback resumes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // An unbound service ends the loop without rescheduling.
            if (Audio58187.this.audioService == null) {
                return;
            }
            if (Audio58187.this.seekBar != null) {
                int position = Audio58187.this.audioService.getPosition();
                // -1 is the service's value for no position, shown as 0:00; any other value goes
                // to both the bar and the time text.
                if (position != -1) {
                    Audio58187.this.seekBar.setProgress(position);
                    Audio58187.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    Audio58187.this.seekBar.setProgress(position);
                    Audio58187.this.setCurrentTime("0:00");
                }
                if (Audio58187.this.audioService.isPlaying()) {
                    // The next tick is posted on the seek bar itself; once onStop drops seekBar,
                    // the null check above ends the loop.
                    Audio58187.this.seekBar.postDelayed(Audio58187.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio58187_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * False before the playback service is bound or while no playlist exists; otherwise it asks
     * the playlist whether the service's list is the same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored, so no playback or analytics call is made for them.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action and item ids the row position: 6 is track info, 1 ringtone, 2
     * notification sound, 3 alarm sound and 4 share; 11 to 19 are the download and playback entries.
     * onContextItemSelected decodes them the same way.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu is only built for a valid position; a valid position whose item is null still
        // gets the generic title and the non-item entries.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with phone service. setRingtone
            // repeats this check for TYPE_RINGTONE.
            if (this.allowRingtone && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.allowNotificationSound) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.allowAlarmSound) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.allowShare) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // Download entries appear only for downloadable tracks that are not live streams;
            // cancel also needs a bound cache service because it calls the service directly.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                if (this.audioCacheService != null) {
                    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
            // Pause and stop are offered only on the row that is current in the service's
            // playlist.
            boolean isCurrent = isPlayingThisPlaylist() && this.playlist.isCurrentIndex(position);
            if (isCurrent) {
                menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
            }
            // Rewind needs a bound player and either the current row or a bound cache service,
            // matching what the handler can do in each case.
            if (this.audioService != null && (isCurrent || this.audioCacheService != null)) {
                menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen. If the permission is now granted, the stored
        // request is retried; otherwise the pending pair is dropped.
        if (requestCode == REQUEST_CODE_CHECK_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingPermissionPosition == -1)) {
                    setRingtoneWithPermission(this.pendingRequestCode, this.pendingPermissionPosition);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // Play always hands the service this playlist and starts it at the playlist's
                // current index, or 0 when there is no playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.resumePosition = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev452380.app450189.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service when it holds this playlist; otherwise they
            // only move this list's cursor and rebind the rows, without starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AddMode.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
            // switches to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
            // new mode.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Item id -1 means the entry carries no row position, so it is passed to super unchanged.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        AudioItem audioItem;
        boolean isCurrent;
        // Groups 1 to 4, 6 and 11 to 19 come from onCreateItemContextMenu, with the item id as playlist
        // position. Unknown groups go to super.
        switch (groupId) {
            case 1:
                // The group number doubles as the ringtone request code. With write-settings
                // access it goes straight to setRingtoneWithPermission; otherwise the system
                // settings screen is offered first and onActivityResult retries.
                if (this.allowRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.allowNotificationSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.allowAlarmSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.allowShare) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            // An item whose now-playing text is empty is shared as the
                            // listening-to text with the app name.
                            String text = nowPlayingText.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultTheme))
                                    : nowPlayingText;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.pendingTrackInfoItem = audioItem;
                        // pendingTrackInfoItem must be set before showDialog(3), because
                        // onPrepareDialog for the progress dialog reads it to start the lookup.
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two separate RequestCodes.next values give the play and load pending
                        // intents different request codes, so the system keeps them as two pending
                        // intents instead of matching one to the other.
                        int requestCode = RequestCodes.next();
                        Playlist list = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev452380.app450189.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev452380.app450189.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio58187_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev452380.app450189.extra.TITLE", title);
                        }
                        // The load intent for the saved playlist file is wrapped in a pending
                        // intent and carried inside the play intent as an extra.
                        Intent loadIntent = Audio58187_PlaylistManager.createLoadIntent(this, "Audio58187_playlist.json");
                        playIntent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            if (this.audioCacheService != null) {
                                // A bound cache service is called directly; otherwise the same
                                // uri, auto-play flag and pending intent go to the cache service
                                // in a DOWNLOAD intent, which starts it.
                                this.audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev452380.app450189.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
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
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service, the download starts by intent with
                        // auto-play off; with one, the uri is only queued.
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev452380.app450189.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev452380.app450189.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev452380.app450189.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both group ids start playback of the chosen row.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                    // Pause and stop act only when this playlist is the service's and the row is
                    // playable. The resume position and auto-play are reset first.
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Rewind seeks to 0 and resets the cached size when the row is current. Otherwise,
            // with a bound cache service, it only resets the row's cached size. Rows are rebound
            // only if one of these happened.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemId);
                    if (isCurrent) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            // Deleting a download uses a DELETE intent when the cache service is
                            // not bound, and calls it directly otherwise.
                            Intent deleteIntent = new Intent("com.mivorio.dev452380.app450189.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev452380.app450189.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Returning true marks every known group as handled, including those whose allow flag was
        // off.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // broadcastManager must exist before onStart registers the receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio58187_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                // GONE: the controls take no space when nothing was inflated.
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each control button is found once and routed to onClick; a layout without a button skips
        // it.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so notifyDataSetChanged does not force it to remeasure itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultTheme == -1) {
            this.defaultTheme = AppInfo.getDefaultTheme(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo ends up true when a track info dialog was open or still being fetched before
        // recreation.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the intent asked for no automatic playback.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.refreshPending = false;
        // While the manager is idle, an expandable list is loaded from its saved file with a
        // maximum age of 86400000 ms, which is 24 × 60 × 60 × 1000, one day. The age is 0 when a
        // track info dialog is being restored.
        if (!Audio58187_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio58187_track_types,
                    R.array.Audio58187_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built at once from the four resource arrays, with the
                // same name, source type and id that expandPlaylist uses.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio58187/playlist_3";
                builder.fromResources(this, R.array.Audio58187_track_files,
                        R.array.Audio58187_track_titles, R.array.Audio58187_track_descriptions,
                        R.array.Audio58187_track_types);
                builder.sourceType = Playlist.SourceType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, a fresh start recomputes expandability, a recreated
            // screen keeps the saved values, and the list arrives later through the manager's
            // broadcast.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio58187_track_types, R.array.Audio58187_track_files);
            }
            if (Audio58187_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // STREAM_MUSIC makes the hardware volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display's rotation at creation is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to derive the colors from the toolbar theme until a swatch is
        // ready.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Audio58187.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio58187.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                // Indeterminate progress shown while a track info lookup runs; onPrepareDialog
                // starts that lookup each time this dialog is prepared.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog(3) creates a new one and prepares a new lookup.
                        if (Audio58187.this.trackInfoTask != null) {
                            Audio58187.this.trackInfoTask.cancel(true);
                            Audio58187.this.trackInfoTask = null;
                            Audio58187.this.pendingTrackInfoItem = null;
                            Audio58187.this.removeDialog(3);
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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareAction off, the share item is removed from the menu entirely rather than
        // hidden.
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar instead of the
                // overflow.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists; progress requested before the menu
        // existed is shown now through startProgressWhenReady.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and the pending item dropped on destroy, so no dialog is started
        // for this activity afterwards.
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
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            // goto_current_track only shows a no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, because refreshList calls
                // restoreListPosition once the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat changes from the menu need a playlist and show no toast, unlike the repeat
            // button.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String text = "";
                // With a track in the service, the share text is the listening-to line for its
                // title, with the item's uri added after a space when the item is a link;
                // otherwise the playlist's current item is described.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isLink()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, defaultTheme)) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                // Stop counts as handled even when no service is bound and nothing is sent.
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position, player state and current track go to this activity's preferences on
        // every pause.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section is shown only when its text is non-empty.
        if (id == 2) {
            // The track info sections are filled only while showingTrackInfo is set; a missing
            // title shows the no-title string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView body = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (body != null) {
                        body.setText(trackInfoArtist);
                        body.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (body != null) {
                        body.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                body = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (body != null) {
                        body.setText(trackInfoAlbum);
                        body.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (body != null) {
                        body.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                body = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (body != null) {
                        body.setText(trackInfoYear);
                        body.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (body != null) {
                        body.setVisibility(View.GONE);
                    }
                }
                // The stream stats section is filled only by setTrackInfoFromStats; file lookups
                // clear it, so it stays hidden for them.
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
                        // The scroll is posted so it runs after the new description text is laid
                        // out, restoring the offset saved across recreation.
                        final ScrollView toScroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (toScroll != null) {
                            toScroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    toScroll.scrollTo(0, Audio58187.this.trackInfoScrollY);
                                }
                            });
                        }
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
            }
        } else if (id == 3) {
            // The progress dialog starts the lookup for pendingTrackInfoItem. After recreation the
            // item comes from the saved state, so the lookup starts again.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // Live streams use the remote stats task, except for the stream that last returned
                // no stats, which goes straight to onTrackInfoLoaded with empty stats.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new RemoteInfoTask.LoaderCallback() {
                            @Override
                            public final void onCancelled() {
                                Audio58187.this.trackInfoTask = null;
                                Audio58187.this.pendingTrackInfoItem = null;
                                if (Audio58187.this.handler != null) {
                                    Audio58187.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio58187.this.removeDialog(3);
                                        }
                                    });
                                }
                            }

                            @Override
                            public final void onResult(ListenerStats result) {
                                // A null result stores the uri as lastBadHtml, so the next request
                                // for it skips the network; onTrackInfoLoaded then shows the title
                                // with empty stats.
                                if (result == null) {
                                    Audio58187.this.lastBadHtml = item.uri;
                                }
                                Audio58187.this.onTrackInfoLoaded(item, result);
                            }
                        });
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    onTrackInfoLoaded(item, ListenerStats.empty());
                    return;
                }
                this.pendingTrackInfoItem = item;
                // Shared by the asset and stream tasks: a cancel removes the progress dialog, and
                // a result replaces it with the filled track info dialog on the handler.
                TrackInfoTask.Listener callbacks = new TrackInfoTask.Listener() {
                    @Override
                    public final void onCancelled() {
                        Audio58187.this.trackInfoTask = null;
                        Audio58187.this.pendingTrackInfoItem = null;
                        if (Audio58187.this.handler != null) {
                            Audio58187.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio58187.this.removeDialog(3);
                                }
                            });
                        }
                    }

                    @Override
                    public final void onTrackInfo(final String title, final String artist, final String album, final String year) {
                        Audio58187.this.trackInfoTask = null;
                        Audio58187.this.pendingTrackInfoItem = null;
                        if (Audio58187.this.handler != null) {
                            Audio58187.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio58187.this.removeDialog(3);
                                    // An empty title from the file falls back to the playlist
                                    // title. The stats section is cleared and the description
                                    // comes from the playlist item.
                                    Audio58187.this.trackInfoTitle = title != null
                                            && title.length() > 0 ? title : item.title;
                                    Audio58187.this.trackInfoArtist = artist;
                                    Audio58187.this.trackInfoAlbum = album;
                                    Audio58187.this.trackInfoYear = year;
                                    Audio58187.this.trackInfoShoutcast = "";
                                    Audio58187.this.trackInfoDescription = item.description;
                                    Audio58187.this.trackInfoScrollY = 0;
                                    Audio58187.this.showingTrackInfo = true;
                                    Audio58187.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset tracks are read through a file descriptor from the app's assets; if
                // opening it fails, the pending lookup is cleared and a file-not-found toast
                // replaces the progress dialog.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is folder/url when the playlist has a folder: folder
                        // audio and url a.mp3 give audio/a.mp3. Without a folder, or a list still
                        // loading, it is the url alone.
                        String filename = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        // AssetManager.openFd only works for assets stored uncompressed; a
                        // compressed or missing asset throws an IOException and takes the catch
                        // path.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio58187.this.removeDialog(3);
                                    Toast.makeText(Audio58187.this, R.string.error_retrieving_track_info_file_not_found,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other track is read from its uri by the stream task.
                StreamInfoTask streamInfoTask = new StreamInfoTask(callbacks);
                this.trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to look up, so the dialog is removed and an
            // error toast shown.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio58187.this.removeDialog(3);
                        Toast.makeText(Audio58187.this, R.string.error_retrieving_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                // The submenus check the entry matching the current mode each time the menu is
                // prepared; any mode other than SEQUENTIAL checks shuffle-on.
                MenuItem checkedItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The permission request code is the ringtone request code, so the same mapping applies: 1 to
     * type 1, 2 to type 2 and 3 to type 4. pendingPermissionPosition supplies the track position. An
     * empty grantResults means the request was interrupted, and then nothing is set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, including refusals and codes handled by
        // super.
        this.pendingRequestCode = -1;
        this.pendingPermissionPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are reloaded on restart: an expanded status triggers another
        // expansion, a saved status a load with the one-day maximum age; other statuses do
        // nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio58187_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // retainingInstance is set here and cleared in onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        // These keys must match the ones onCreate reads, including the "LastBad7Html" spelling.
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is stored and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View trackInfoBody = this.trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoBody != null) {
                this.trackInfoScrollY = trackInfoBody.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type comes from the podcast preferences on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bind between bindService and onServiceConnected. onStop
        // clears both flags after unbinding. BIND_AUTO_CREATE starts the service
        // if it is not running.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev452380.app450189.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start with no guard; onStop unbinds it on every
        // stop, so each start and stop pair binds once.
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only when its field is null, and onStop unregisters and
        // clears it, so it is registered once per started period.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app450189.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev452380.app450189.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev452380.app450189.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev452380.app450189.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev452380.app450189.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app450189.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev452380.app450189.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev452380.app450189.Audio58187.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev452380.app450189.Audio58187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev452380.app450189.Audio58187.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev452380.app450189.Audio58187.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev452380.app450189.Audio58187.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls right away; before the bind completes this shows the no-track
        // state.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The expandable list is saved on stop unless the manager is already saving it.
        if (this.playlistExpandable && !Audio58187_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancelling the sync lets its loop stop at the next row, and onPostExecute then skips the
        // redraw.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // The player is unbound if it was bound or a bind was still pending, and both flags are
        // cleared so the next onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        unbindService(this.cacheConnection);
        this.cacheBound = false;
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping these views ends any progressUpdater loop at its next tick, and the views are
        // looked up again after the next start.
        this.titleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int darkMutedColor, int mutedColor) {
        // -1 means the swatch has no dark muted color, so the controls keep their background.
        if (darkMutedColor != -1) {
            this.toolbarColor = darkMutedColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(mutedColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyThemeColors(int color) {
        // With -1, the accent is the toolbar theme's foreground color; if the theme attribute
        // resolves to 0, accentColor keeps its previous value. The secondary color is derived from
        // the accent only when a toolbar theme exists.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        this.secondaryColor = this.accentColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), this.accentColor);
        }
        // Play, pause, prev, next and both time texts take the accent, and the mode indicators
        // take the secondary color until updateShuffleIndicator or updateRepeatIndicator recolors
        // them by mode.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 (M), writing system settings needs no runtime grant, so it always counts
        // as allowed there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * As in setRingtoneWithPermission, trackIndex carries the track position from the context
     * menu. The pair stays pending until the settings screen returns to onActivityResult, or until
     * the dialog is declined or cancelled.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingPermissionPosition = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // One listener serves both buttons of showChoiceDialog.
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio58187.this.pendingRequestCode = -1;
                        Audio58187.this.pendingPermissionPosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings page for this package; onActivityResult
                        // receives the return under REQUEST_CODE_CHECK_SETTINGS_PERMISSION.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev452380.app450189"));
                        Audio58187.this.startActivityForResult(intent, Audio58187.REQUEST_CODE_CHECK_SETTINGS_PERMISSION);
                        return;
                    default:
                        Audio58187.this.pendingRequestCode = -1;
                        Audio58187.this.pendingPermissionPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio58187.this.pendingRequestCode = -1;
                Audio58187.this.pendingPermissionPosition = -1;
            }
        });
    }

    /**
     * The pair is stored first so a storage-permission detour can resume with it; on the direct
     * path it is cleared again after setRingtone.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingPermissionPosition = trackIndex;
        // Without storage access, the ringtone request code doubles as
        // the permission request code, so onRequestPermissionsResult can choose the type.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a dialog explains the request
            // first; OK requests the permission under the pending request code, and cancel or back
            // drops the pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio58187.this.pendingRequestCode = -1;
                                Audio58187.this.pendingPermissionPosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio58187.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio58187.this.pendingRequestCode);
                                return;
                            default:
                                Audio58187.this.pendingRequestCode = -1;
                                Audio58187.this.pendingPermissionPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio58187.this.pendingRequestCode = -1;
                        Audio58187.this.pendingPermissionPosition = -1;
                    }
                });
                return;
            }
            // Without the need for a rationale, the permission is requested at once; the pending
            // pair stays set for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to
        // TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other code sets nothing but still
        // clears the pending pair below.
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingPermissionPosition = -1;
    }

    /**
     * index is a playlist position and type a RingtoneManager type (1, 2 or 4). The checks run in
     * order: external storage mounted, playlist present, valid index, not a live stream, and for
     * TYPE_RINGTONE a phone radio. Each failure shows a toast and stops.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist folder for asset paths, and the
                    // ringtone type, and answers through the RINGTONE_SET or ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev452380.app450189.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev452380.app450189.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev452380.app450189.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state counts as
        // unavailable.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private boolean hasPhoneService() {
        // The system service is looked up by its "phone" name.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE means there is no
        // phone service.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isNewHtml(String url) {
        // A null url is never new, so a live stream without a uri does not start a remote lookup.
        return url != null && !url.equals(this.lastBadHtml);
    }

    private String getRingtoneTypeName(int type) {
        int nameId;
        // Only the three RingtoneManager types have names; any other type throws, which
        // setRingtone avoids by passing only 1, 2 or 4.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(nameId);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created and reused, so each call updates and shows that single toast
            // with the new text.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener onCancelListener) {
        // The same listener handles OK and Cancel and tells them apart by the button constant;
        // back or an outside touch goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
    }

    private void onTrackInfoLoaded(final AudioItem item, final ListenerStats stats) {
        // The task fields are cleared at once; the dialog swap runs later on the handler, because
        // this callback may come from the lookup task.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio58187.this.removeDialog(3);
                    Audio58187.this.setTrackInfoFromStats(item, stats);
                    Audio58187.this.trackInfoScrollY = 0;
                    Audio58187.this.showingTrackInfo = true;
                    Audio58187.this.showDialog(2);
                    Audio58187.this.isNewHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfoFromStats(AudioItem item, ListenerStats stats) {
        String text;
        // Stats are compared by identity with ListenerStats.empty(), so only that shared empty
        // instance or null skips the stats text.
        if (stats != null && stats != ListenerStats.empty()) {
            String separator = System.getProperty("line.separator");
            // With a song title, the dialog title is the track title, two line separators, then
            // the song. For example, "Radio" and "Song" give "Radio\n\nSong" with a "\n"
            // separator.
            this.trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + separator + separator + stats.getSongTitle() : item.title;
            // The stats text has five lines: online or offline (status 0 is offline), current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            text = new StringBuilder()
                    .append(getString(stats.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            text = "";
        }
        this.trackInfoShoutcast = text;
        // Artist, album and year are cleared so their sections stay hidden for streams.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    private boolean cachedFileExists(String filename) {
        // A null or empty file name, or an unbound cache service, counts as no file; otherwise the
        // cache service resolves the name to a path that is checked on disk.
        return this.audioCacheService != null && filename != null && filename.length() > 0
                && new File(this.audioCacheService.getCacheFilePath(filename)).exists();
    }

    // Reconciles the cache entries with the files and the player once both the cache service and
    // the playlist are there.
    private void startCacheSync() {
        // A new run starts only when no task exists or the last one has finished; a request during
        // a run is dropped, not queued.
        if (this.playlist != null && this.audioCacheService != null
                && (this.cacheTask == null || this.cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
            this.cacheTask = new CacheRefreshTask();
            this.cacheTask.activity = this;
            this.cacheTask.execute();
        }
    }

    // Hands the given playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist list) {
        if (this.audioService != null && list != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                // When the service list is identical to this screen's playlist, the index search
                // is skipped; a service holding a different playlist is not given the new list.
                if (!current.isIdentical(this.playlist)) {
                    if (!current.isSamePlaylist(list)) {
                        return;
                    }
                    // The service's current track is located in the new list. The service list's
                    // index is used if that slot of the new list holds the playing item. Otherwise
                    // the item is looked up, then its url. Example: the service list is at index 3
                    // but the new list holds the playing item at 5, so the new list's cursor moves
                    // to 5. If nothing matches, index stays -1 and the cursor is left alone.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(list.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = list.indexOf(currentItem);
                            if (index == -1) {
                                index = list.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state before it replaces the
                // service's list.
                list.playerState = this.audioService.getPlayerState();
            }
            this.audioService.setPlaylist(list);
            this.audioService.resumePosition = 0;
        }
    }

    private SharedPreferences getPrefs() {
        // Private preferences shared by this screen's repeat and shuffle mode settings.
        return getSharedPreferences("com.mivorio.dev452380.app450189.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // A missing key yields OFF; a stored value that is not a RepeatMode name makes valueOf
        // throw.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // A missing key yields SEQUENTIAL; a stored value that is not a ShuffleMode name makes
        // valueOf throw.
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference comes first; the playlist, then the service, then OFF are used only
        // when loadRepeatMode returns null.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The same order as getRepeatMode: preferences, then the playlist, then the service, then
        // SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            // Turning shuffle on reshuffles the local list at once.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when its order differs from the local list.
            // When the service shares the local instance, it was already shuffled above and is not
            // shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // commit writes the mode synchronously, so a getShuffleMode call right after reads
                // the new value.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        // The service gets the repeat mode directly, and the local playlist gets the same value,
        // so both agree even when they are separate instances.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            // SEQUENTIAL shows the shuffle icon in the secondary color and SHUFFLE keeps the
            // current icon in the accent color; any other mode falls back to the sequential look.
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        int color;
        // OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon and
        // ALL_TRACKS the repeat icon, both in the accent color applied at the end.
        switch (mode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.secondaryColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.accentColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = this.accentColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void savePlaylist() {
        // The list is put in the manager's static slot before the service starts, because the SAVE
        // request carries only the file name.
        Intent intent = new Intent("com.mivorio.dev452380.app450189.Audio58187.PlaylistManager.action.SAVE", null, this,
                Audio58187_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME", "Audio58187_playlist.json");
        Audio58187_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * getPreferences(MODE_PRIVATE) is private to this activity, separate from the mode preferences in
     * getPrefs.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // With no saved index the list scrolls to the top.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        // The playlist's player state and current index are stored alongside the
                        // scroll position.
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        // The seek bar is looked up only if it is not already cached.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view is missing, so the saved state and the
        // no-track checks always see the latest text.
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            // The cursor moves even without a service, so the row becomes current locally.
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        // Playback starts only if the adapter has an item at this index and the service is bound;
        // the service gets this playlist and the index, with auto-play off.
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev452380.app450189.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping titleView makes refreshPlaybackUi take the title from the service's
            // now-playing text instead of keeping the old title.
            this.titleView = null;
            // With no completed bind, the play intent is also used to bind; onServiceConnected
            // then refreshes the controls.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent("com.mivorio.dev452380.app450189.Audio58187.PlaylistManager.action.LOAD", null, this,
                Audio58187_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME", "Audio58187_playlist.json");
        // maxAgeInMillis goes to the manager as the file's maximum age; onCreate and onRestart
        // pass one day, or 0 when restoring a track info dialog.
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev452380.app450189.Audio58187.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio58187_PlaylistManager.class);
        // An empty list with the same name, id and current modes goes into the manager's slot; the
        // manager fills it from the four resource arrays and saves it afterwards.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio58187/playlist_3";
        builder.sourceType = Playlist.SourceType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio58187_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio58187_track_files);
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio58187_track_titles);
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio58187_track_descriptions);
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio58187_track_types);
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME", "Audio58187_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh progress starts now, or as soon as the menu exists; the EXPANDED and
        // ERROR_EXPANDING broadcasts collapse it.
        showRefreshAction();
    }

    private void showRefreshAction() {
        // Without a menu item yet, the request is remembered in startProgressWhenReady for
        // onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as its listeners; later calls only give
        // it the new playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio58187));
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            // A pending auto-play is consumed here even when the service is busy on the same
            // playlist, so it never fires twice.
            if (this.autoPlayTrack >= 0) {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||: auto-play runs when the service is stopped, or when it
                // is paused on a different playlist.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.refreshPending) {
                    return;
                }
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
            }
            this.refreshPending = false;
        }
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every refresh, so it follows the current layout after
        // onStop cleared it.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is taken from the service only when no view is cached, no text exists
                // or it shows no-track; an existing title, such as an error message, is kept.
                if (this.titleView == null || this.statusText == null
                        || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                String timeText;
                // -1 means the service has no position or duration yet, and both are shown as
                // 0:00.
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);
                int duration = this.audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener is installed on each refresh. Only user drags are handled: they seek
            // when the service holds this playlist, and the time text follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio58187.this.audioService != null) {
                        if (Audio58187.this.isPlayingThisPlaylist()) {
                            Audio58187.this.audioService.seekTo(progress);
                        }
                        Audio58187.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }
        // When the service is not on this playlist, the controls go to an idle state: disabled
        // bar, zero times, play button, no-track title and no blink.
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while the service plays this playlist; in every other case play is
        // shown, so one of the two is visible when both exist.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private void startTitleBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private void stopTitleBlink() {
        // The blink stops only when the time view has already been looked up; the view is then
        // forced visible so it never stays hidden after a pause.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are added in brackets in artist, album, year order, skipping empty ones.
                // For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Link items add their uri after a space, and an item with no title is described
                // by its uri alone.
                text = item.isLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening-to string, even when no item or text was
        // available.
        return getString(R.string.listening_to, text);
    }
}

/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback by sending start intents
 * to AudioService, which it also binds to read position, state and the playlist it holds.
 * AudioCacheService is bound alongside for download and cache state, and a CacheSyncTask
 * reconciles each row's cache record with files on disk and with what the player is doing. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Audio58188_PlaylistManager, whose local broadcasts swap the new list in and align the service
 * with it. Context menu actions pass through a write-settings and storage permission chain before
 * SetRingtoneService is started, and a track info dialog is filled by background lookup tasks.
 * onStart binds both services and registers the receivers, and onStop undoes all of it in the same
 * pairs.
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
 * Handles taps on the transport buttons and receives row taps and context menu requests from
 * AudioListAdapter. Most actions are start intents to AudioService whose action strings come from
 * the bound instance, so nearly every path checks audioService for null first.
 */
public class Audio58188 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextListener {

    /**
     * The list on screen. It stays null until it is built in onCreate or arrives from the playlist
     * manager, and onServiceConnected may replace it with the service's own instance when both
     * describe the same playlist.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Together with pendingPermissionPosition, this carries a sound request across the
     * write-settings screen and the runtime permission dialog, which both return through separate
     * callbacks.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionPosition = -1;
    private int toolbarColor;
    private CacheListener cacheListener;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. The intents sent to
     * the player take their action strings and target class from this instance, so no playback
     * command goes out while it is null.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so pressing shuffle or repeat quickly replaces the text of
     * the toast on screen instead of queuing several.
     */
    private Toast toast = null;
    /**
     * At most one sync runs at a time: startCacheSync only creates a new task when this is null or
     * FINISHED, and onStop cancels it and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * bindRequested is set as soon as bindService is called, and serviceBound only once the
     * connection arrives. onStop unbinds when either is true, so a bind whose callback has not
     * come yet is still released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags gate which context menu entries are added and whether share sits in the action
     * bar. Each starts true, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    /**
     * True when Playlist.isExpandable accepts the track type and file arrays. In that case the
     * list comes through the playlist manager, a refresh action is offered, and the list is saved
     * on stop and reloaded on restart. It is kept across recreation.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next call to refreshPlaylistView or the next service connection plays from
     * track 0 and then resets it. onCreate starts it at false.
     */
    private boolean autoPlayPending;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Non-null only while the cache service is bound. Cache actions use it directly when present
     * and otherwise go out as start intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * refreshMenuItem is cached so that progress can be shown by expanding its action view.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * Records that refresh progress should appear once the menu item exists. showRefreshProgress
     * sets it when the item is missing, and onCreateOptionsMenu replays it. It is saved under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;

    /**
     * The last text passed to setTrackTitle. It is saved and restored, and several handlers
     * compare it with the no_track string to decide whether the title may be overwritten or
     * cleared.
     */
    private String statusText;

    private static boolean firstRun = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ThemeHelper parentChecker = new MivorioActivity.ThemeHelper();

    /**
     * Stays -1 until onCreate resolves it through AppInfo.getDefaultTheme. Both share paths pass
     * it to AppInfo.getAppName when they fall back to naming the app.
     */
    int defaultTheme = -1;

    /**
     * Lowercasing "Audio" gives "audio", so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Checks run in a fixed order: external storage mounted, playlist present, item found at the
     * position, item not a live stream, and for a ringtone a device with phone service. Each
     * failure shows a long toast naming the reason. Only when all pass is the item, the playlist
     * folder and the RingtoneManager type sent to SetRingtoneService. For example, a live stream
     * item with TYPE_ALARM gets the unable_to_set_live_stream toast, filled with the alarm sound
     * name from getSoundTypeName.
     */
    private void setAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;

            if (playlist != null) {
                // A position outside the list, such as -1 left over in pendingPermissionPosition,
                // gives no item, so the "could not get selected item" toast appears instead of a
                // call with a bad index.
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The work happens in SetRingtoneService; this method only starts it and
                        // does not wait for a result.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev452380.app450189.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev452380.app450189.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev452380.app450189.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over before the intent is sent, so the service
                    // resolves TRACK_INDEX against this list rather than one it held before. The
                    // resume position is zeroed so the track starts at the beginning.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the index falls back to 0; the service still receives the
                    // PLAY action.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev452380.app450189.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist it moves to the previous track itself.
                // Otherwise only the local current index moves, and the list is redrawn so the
                // highlighted row follows.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as prev: the service steps forward when it holds this playlist,
                // otherwise Playlist.next with MANUAL moves only the local cursor.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AddMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL becomes SHUFFLE; any other mode becomes SEQUENTIAL, each with a
                // confirming toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF,
                // persisting the new mode and showing a toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(CTX_MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Matches setAsSound, which would refuse a ringtone on a device without phone
                // service, so the entry is hidden there.
                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(CTX_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(CTX_MENU_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(CTX_MENU_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(CTX_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
                }
                // Download entries are offered only for downloadable items that are not live
                // streams. Cancel needs the bound cache service because it calls it directly,
                // while queue, download-and-play and delete can also go out as start intents.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    menu.add(CTX_MENU_SET_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(CTX_MENU_SET_DOWNLOAD_QUEUED, position, Menu.NONE, R.string.audio_context_menu_download);
                    if (audioCacheService != null) {
                        menu.add(CTX_MENU_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    menu.add(CTX_MENU_DELETE_CACHE_ITEM, position, Menu.NONE, R.string.audio_context_menu_delete_download);
                }
                menu.add(CTX_MENU_PLAY_THIS_TRACK, position, Menu.NONE, R.string.audio_context_menu_play);
                // Pause and stop are offered only when the service holds this playlist and this
                // row is its current index.
                boolean isCurrentTrack = isPlayingPlaylist() && playlist.isCurrentIndex(position);
                if (isCurrentTrack) {
                    menu.add(CTX_MENU_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                    menu.add(CTX_MENU_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                }
                // Rewind needs the bound player, and also either this row being the current track
                // (seek to 0) or the bound cache service (reset the stored size).
                if (audioService != null && (isCurrentTrack || audioCacheService != null)) {
                    menu.add(CTX_MENU_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }
            }
        }
    }

    /**
     * The group id picks the action and the item id is the track position set in
     * onCreateItemContextMenu. An item id of -1 goes straight to super. Every handled group returns
     * true, even when its action had nothing to do.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int itemId = item.getItemId();
        if (itemId != -1) {
            Intent intent;
            AudioItem audioItem;
            switch (groupId) {
                // The progress dialog does the lookup: onPrepareDialog reads pendingItem and
                // starts the task, so pendingItem must be set before showDialog.
                case CTX_MENU_TRACK_INFO:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case CTX_MENU_RINGTONE:
                    // When the app may already write system settings, or the platform is older
                    // than M, the flow goes straight to the storage permission. Otherwise the
                    // write-settings screen comes first and onActivityResult continues from the
                    // pending fields.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE, itemId);
                        }
                    }
                    break;
                case CTX_MENU_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION, itemId);
                        }
                    }
                    break;
                case CTX_MENU_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(WRITE_EXTERNAL_STORAGE_REQUEST_ALARM, itemId);
                        } else {
                            requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_REQUEST_ALARM, itemId);
                        }
                    }
                    break;
                case CTX_MENU_SHARE:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    String appTitle = AppInfo.getAppName(this, defaultTheme);
                                    shareText = getString(R.string.listening_to, appTitle);
                                }
                                // ACTION_SEND with type text/plain and EXTRA_TEXT offers the text
                                // to any app that accepts shared text. startActivity runs only
                                // when an item was found and an intent built.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                case CTX_MENU_SET_DOWNLOAD_QUEUED:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Without the bound cache service, a DOWNLOAD start intent with
                            // AUTOPLAY false queues the item. With it bound, queueDownload is
                            // called directly.
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev452380.app450189.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev452380.app450189.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev452380.app450189.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case CTX_MENU_SET_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Builds a PLAY intent for AudioService carrying the track index, the
                            // playlist id, the manager's action prefix, the title and a
                            // PendingIntent that reloads the saved playlist JSON. It is then
                            // wrapped in its own PendingIntent for the cache service to fire after
                            // the download finishes. Each PendingIntent gets a fresh request code
                            // from RequestCodes.next(), because with flags 0 getService hands back
                            // an existing matching PendingIntent with its old extras.
                            int requestCode = RequestCodes.next();
                            Playlist playerPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev452380.app450189.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev452380.app450189.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYER_TYPE", 0);
                            if (playerPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYLIST_ID", playerPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYLIST_MANAGER_PREFIX", Audio58188_PlaylistManager.getActionPrefix());
                            // The title extra is added only when the item has a non-empty title.
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev452380.app450189.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Audio58188_PlaylistManager.createLoadIntent(this, "Audio58188_playlist.json");
                            playIntent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service starts the download directly with the
                                // autoplay PendingIntent. Otherwise the same data goes to
                                // AudioCacheService in a DOWNLOAD start intent with AUTOPLAY true.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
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
                case CTX_MENU_CANCEL_DOWNLOAD:
                    // Cancelling calls the bound cache service directly, so nothing happens while
                    // it is unbound.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case CTX_MENU_DELETE_CACHE_ITEM:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Deleting the cached copy uses a DELETE start intent when the cache
                            // service is unbound, or deleteCache on the bound instance.
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev452380.app450189.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev452380.app450189.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;
                case CTX_MENU_TOGGLE_PLAY_PAUSE_STOP:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CTX_MENU_PAUSE:
                    // The current-track check is repeated at selection time because playback may
                    // have moved on since the menu was built. Autoplay is turned off and the
                    // resume position zeroed before the pause intent goes out.
                    if (audioService != null && playlist != null && isPlayingPlaylist() && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    } else {
                        break;
                    }
                    startService(intent);
                    break;
                case CTX_MENU_STOP:
                    // Same guard as pause: only the track the service is currently on can be
                    // stopped from its row.
                    if (audioService != null && playlist != null && isPlayingPlaylist() && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    } else {
                        break;
                    }
                    startService(intent);
                    break;
                // For the current track of this playlist, the player seeks to 0 and, if the cache
                // service is bound, the stored size is reset to 0. For any other row, only the
                // stored size is reset, which needs the cache service. The list is redrawn only
                // when one of these ran.
                case CTX_MENU_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (isPlayingPlaylist() && playlist.isCurrentIndex(itemId)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CTX_MENU_PLAY_THIS_TRACK:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the share text for an item: its title, then the artist, album and year that are
     * present, in parentheses and joined by ", ", then the uri for link items. Without a title it
     * uses the uri alone. The result is always formatted through the listening_to string. For
     * example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", while an
     * untitled item with uri "x.mp3" gives "x.mp3".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String songTitle = audioItem.title;
            if (songTitle != null && songTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                nowPlayingText = songTitle;
                // The parentheses appear only when at least one part exists, and the else-if chain
                // puts ", " only between parts that are present. Album "B" with year "1999" and no
                // artist gives "(B, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // Link items also carry their uri after a space, so the recipient can open the
                // stream.
                if (audioItem.isLink()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionPosition != -1) {
                    requestStoragePermissionForSound(pendingRequestCode, pendingPermissionPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Each storage request code maps back to its RingtoneManager type; the position comes from
        // pendingPermissionPosition. Only the first grant result is checked because a single permission is
        // requested.
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case WRITE_EXTERNAL_STORAGE_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after every result, including codes handled by super, so a denied or unrelated
        // result leaves nothing pending for a later call.
        pendingRequestCode = -1;
        pendingPermissionPosition = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * These fields hold the content of the track info dialog. onPrepareDialog fills its views from
     * them, and onSaveInstanceState keeps them so a rotation shows the same dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set when onCreateDialog inflates the info layout. onPrepareDialog and onSaveInstanceState
     * look up child views in it.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    private int lastRotation = -1;
    /**
     * The item whose info lookup is running. It is non-null from the context menu tap until a
     * result is shown or the lookup is cancelled, and it is saved so the lookup starts again after
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * True while the info dialog is open. The OK button and cancel clear it, and it picks the
     * shorter load age in onCreate.
     */
    boolean showingTrackInfo;

    /**
     * True only for MEDIA_MOUNTED; a read-only mount or a missing card gives false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    // Track index requested through the launching intent
    private int autoPlayTrack = -1;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live ScrollView here, because trackInfoScrollY
        // otherwise only changes when a new dialog resets it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Compares the shown list with the service's list through isSamePlaylist; it does not check
     * whether anything is actually playing. It is false whenever either list is missing.
     */
    private boolean isPlayingPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }
        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio58188_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id declared in its own root.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // The button fields are looked up lazily here and in updatePlayPauseButtons, so whichever
        // runs first caches the view.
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
        // Previous song button
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        // Next song button
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        // Repeat button
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so
        // notifyDataSetChanged does not trigger a relayout of the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultTheme == -1) {
            defaultTheme = AppInfo.getDefaultTheme(this);
        }
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // A dialog that was open, or a lookup that was still pending, counts as restoring
            // track info; this picks the shorter load age below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is pushed into the view at once, before any service state arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {

            // A request to play a specific track in the playlist has come in.
            // Check for it...

            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already loading, an expandable playlist is loaded from
        // "Audio58188_playlist.json". The value goes out as MAX_AGE_MILLISECS: 86400000 ms is 24
        // hours, and 0 is sent while track info is being restored. A non-expandable playlist is
        // built here directly.
        if (!Audio58188_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio58188_track_types, R.array.Audio58188_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(this.showingTrackInfo || restoringTrackInfo ? 0L : 86400000L);
            } else {
                // Uses the same name, source type and id as expandPlaylist, plus the four resource
                // arrays and the current modes, then shows the list straight away.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio58188/playlist_4";
                builder.fromResources(this, R.array.Audio58188_track_files, R.array.Audio58188_track_titles,
                        R.array.Audio58188_track_descriptions, R.array.Audio58188_track_types);
                builder.sourceType = Playlist.SourceType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running, so its broadcast will bring the list. On a fresh start
            // the expandability is worked out here, and the progress is shown if the manager is
            // expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio58188_track_types, R.array.Audio58188_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio58188_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its colours from the toolbar theme. onToolbarSwatchReady
        // may apply others later.
        applyThemeColors(-1);
    }

    /**
     * Sends LOAD with the file name and maximum age to the playlist manager. The answer comes back
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and the second
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev452380.app450189.Audio58188.PlaylistManager.action.LOAD", null, this, Audio58188_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME", "Audio58188_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the list itself is handed over through the
     * manager's static slot, which must be set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev452380.app450189.Audio58188.PlaylistManager.action.SAVE", null, this, Audio58188_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME", "Audio58188_playlist.json");
        Audio58188_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio58188_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the checker shared by all instances of this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Loads the content ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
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
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Expands the refresh action view if the menu item exists; otherwise it records the request.
     * For example, expandPlaylist called before the menu is created sets refreshInProgress, and
     * onCreateOptionsMenu later expands the item and clears the flag.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Always clears the flag, even without a menu item, so a later menu creation does not show
     * stale progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    private boolean retainingInstance;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Before API 23 (M) no separate permission exists, so this returns true. From M it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * The same listener gets both OK and Cancel and switches on the button id. The cancel listener
     * covers back and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Records the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package with REQUEST_WRITE_SETTINGS, so onActivityResult picks the flow up again.
     * Cancel, back or any other button clears the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        // pendingPermissionPosition holds the track position passed in, not a RingtoneManager type.
        // onActivityResult and onRequestPermissionsResult read it back as the position for
        // setAsSound. Both pending fields use -1 for nothing pending because position 0 is a valid
        // track.
        pendingPermissionPosition = trackIndex;
        DialogInterface.OnClickListener onClickListener
                = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A "package:" uri opens the settings page of the named app only.
                        intent.setData(Uri.parse("package:com.mivorio.dev452380.app450189"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener
                = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionPosition = -1;
             }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Records the pending request, then either asks for WRITE_EXTERNAL_STORAGE or, if it is
     * already granted, sets the sound at once. When the platform wants a rationale, a confirm
     * dialog comes first. After a grant the work continues in onRequestPermissionsResult, which
     * takes the position from pendingPermissionPosition, so both fields are set before any request goes
     * out.
     */
    private void requestStoragePermissionForSound(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingPermissionPosition = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending field, which requestStoragePermissionForSound
                                // set to the same value before the dialog was shown.
                                ActivityCompat.requestPermissions(Audio58188.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener
                        = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionPosition = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                // The request code comes back in onRequestPermissionsResult, which maps it to the
                // RingtoneManager type.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // The permission is already held, so the sound is set at once and the pending state
            // cleared. An unknown request code does nothing.
            switch (requestCode) {
                case WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_EXTERNAL_STORAGE_REQUEST_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionPosition = -1;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String text = "";
                String shareTitle;
                // When the service has a track, its now-playing text is used; the no_track
                // placeholder counts as empty. Otherwise the local current item is described with
                // buildNowPlayingText.
                if (audioService != null && audioService.hasTrack()) {
                    shareTitle = audioService.getNowPlayingText();
                    if (shareTitle == null || shareTitle.length() == 0 || shareTitle.equals(getString(R.string.no_track))) {
                        shareTitle = "";
                    }
                    if (shareTitle.length() > 0) {
                        text = getString(R.string.listening_to, shareTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // A link item's uri is appended after the text, or stands alone when there was
                    // no title text.
                    if (audioItem != null && audioItem.isLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With nothing to describe, the share text names the app through listening_to.
                if (text.length() == 0) {
                    String appTitle = AppInfo.getAppName(this, defaultTheme);
                    text = getString(R.string.listening_to, appTitle);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so restoreListPosition in
                // refreshPlaylistView scrolls back when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Places a list built without resource arrays in the manager's static slot, then sends EXPAND
     * with the four resource ids, the file name and SAVE_AFTER_EXPANDING true, and shows progress.
     * The result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both hide the
     * progress.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev452380.app450189.Audio58188.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio58188_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio58188/playlist_4";
        builder.sourceType = Playlist.SourceType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio58188_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILES_RES_ID", R.array.Audio58188_track_files);
        expandIntent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio58188_track_titles);
        expandIntent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio58188_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio58188_track_types);
        expandIntent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME", "Audio58188_playlist.json");
        expandIntent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE, as on a device
     * without a phone radio. A missing TelephonyManager counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sets the mode on the local list and on the service's list. The local list is shuffled for
     * SHUFFLE. The service list is shuffled again only when hasSameOrder reports a different order
     * from the local list, or when there is no local list. The new mode is then shown on the
     * indicator, stored in prefs, and announced when a message is given; the options menu passes
     * null, so it shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = playlist != null ? !serviceList.hasSameOrder(playlist) : true;
                if (reshuffle) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes before returning, so the next getShuffleMode call, which reads
                // prefs first, sees the new mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary colour. SHUFFLE keeps the current icon
     * and tints it with the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in
     * accent, and ALL_TRACKS the plain icon in accent, because the filter set at the end replaces
     * the earlier one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Empty or null messages are ignored. The Toast is created once and its text replaced for each
     * message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Applies the mode to the service first, then to the local list, then updates the indicator
     * and stores it under REPEAT_MODE, so getRepeatMode reads it back from prefs on the next call.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException. setAsSound only receives the three types from the request code
     * switches.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameId);
    }

    /**
     * The shuffle and repeat modes live in this named file, separate from
     * the per-activity preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev452380.app450189.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads "listIndex" from the activity's own preferences, defaulting to 0, and scrolls the list
     * there.
     */
    private void restoreListPosition() {
        int listIndex = 0;
        SharedPreferences savedValues = getPreferences(Context.MODE_PRIVATE);
        if (savedValues != null) {
            listIndex = savedValues.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row. -1, meaning no row is fully visible such as in an empty
     * list, is stored as 0. The player state name and current index are saved alongside when a
     * playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences savedValues = getPreferences(Context.MODE_PRIVATE);
            if (savedValues != null) {
                SharedPreferences.Editor editor = savedValues.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Creates the adapter or gives it the new list, restores the scroll position and starts a
     * cache sync. Then it honours one autoplay request. A requested track plays only if the
     * service is stopped, or paused on a different playlist. For example, with the service paused
     * on this list and autoPlayTrack 3, nothing plays and the request is dropped. Without a bound
     * service nothing is decided here, and onServiceConnected handles the request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio58188));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        startCacheSync();
        if (playlist != null && audioService != null) {
            boolean playThis = false;
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playThis = true;
                }
                if (playThis) {
                    playTrack(autoPlayTrack);
                }
                // The request is cleared whether or not it was played, so a later refresh cannot
                // start playback unexpectedly.
                autoPlayTrack = -1; // Suppress any further attempts to honour this request
            } else if (autoPlayPending) {
                boolean playWholeList = false;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playWholeList = true;
                }
                if (playWholeList) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * statusText is stored even when the view is missing, so a saved or later lookup still has the
     * text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the local cursor, then asks the adapter for the item; an index with no item ends here.
     * The playlist is handed to the service with autoplay off and the resume position zeroed, and
     * then the PLAY intent is sent. If the service is not bound yet, the same intent is used to
     * bind it, and the UI is refreshed when the connection arrives.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio58188.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev452380.app450189.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi replace the title with the
            // service's now-playing text, because its check treats a null view as no title yet.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Playing counts only when the service holds this playlist. Exactly one of the play and pause
     * buttons is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The running info lookup. Cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask currentTask;
    /**
     * The last live stream uri whose lookup returned no data. isDifferentFromLast compares against
     * it, so a second request for that stream shows the dialog at once without another lookup. It
     * is written from the RemoteInfoTask callback.
     */
    volatile String lastBadHtml;

    /**
     * Without the service, or when it holds another playlist, the seek bar is disabled and the
     * times, buttons and title are reset. Otherwise the bar's maximum becomes the duration and the
     * position and both times are shown, with -1 from the service shown as "0:00". While playing,
     * the progress updater is scheduled one second ahead. A new seek listener is installed on each
     * call.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTitleText();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else {
                seekBar.setEnabled(true);
            }
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when no view is cached, no text is
                // stored, or the text is the no_track placeholder, so error and status messages
                // are not overwritten on each refresh.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String timeText = "0:00";
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(timeText);
                int duration = audioService.getDuration();
                timeText = "0:00";
                if (duration != -1) {
                    timeText = TimeFormatter.format(duration);
                }
                setTotalTimeText(timeText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    // Only user drags seek the player; setProgress calls from the updater and the
                    // receivers do not seek back.
                    if (fromTouch) {
                        if (audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stops the pause blink and makes the current time visible again, since a blink may have left
     * it INVISIBLE. Nothing happens until the time view has been cached.
     */
    private void showTitleText() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the bar and current time once a second and reposts itself only while the service
     * reports playing, so pausing ends the loop. A position of -1 is passed to setProgress, which
     * clamps it to the minimum, and is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio58188.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Brings the service's playlist in line with the given playlist and hands it over to the service
    private void setServicePlaylist(Playlist listToSet) {
        // Hands a new list to the service. If the service holds no list, it is handed over
        // directly. If the service's list differs from the shown list and is not the same playlist
        // as the new one, nothing is handed over. Otherwise the service's current track is found
        // in the new list: its index is kept when the item there still matches, else it is
        // searched by item and then by uri. For example, a track inserted at the top moves the
        // playing item from 4 to 5, and the new list's cursor is set to 5.
        if (audioService != null && listToSet != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                if (!serviceList.isIdentical(playlist)) {
                    if (!serviceList.isSamePlaylist(listToSet)) {
                        return;
                    }
                    int startIndex = serviceList.getCurrentIndex();
                    if (startIndex == -1 || !AudioItem.areSame(listToSet.getItem(startIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            startIndex = listToSet.indexOf(currentItem);
                            if (startIndex == -1) {
                                startIndex = listToSet.indexOfUri(currentItem.uri);
                            }
                        } else {
                            startIndex = -1;
                        }
                    }
                    if (listToSet.isValidIndex(startIndex)) {
                        listToSet.setCurrentIndex(startIndex);
                    }
                }
                // The new list takes the service's player state, so row indicators read from it
                // stay correct.
                listToSet.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(listToSet);
            audioService.resumePosition = 0;
        }
    }

    // Runs the cache pass once both the cache service and the playlist are there.
    private void startCacheSync() {
        // Both the playlist and the cache service must be present. This is called from
        // refreshPlaylistView and from the cache connection, so whichever arrives second starts
        // the task.
        if (playlist != null && audioCacheService != null
                && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Reconciles the cache record of each track with the files on disk and with what the player is
     * doing, on a background thread, and returns whether anything changed. onPostExecute then
     * redraws the list. startCacheSync sets activity before execute. The raw AsyncTask types mean
     * the result is cast back to Boolean.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio58188 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean valueChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching off, fileExists never becomes true, so every cached entry is marked
                // uncached and every DOWNLOADED entry is reset to NONE.
                boolean keepCache = CachePreferences.isCacheEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean inSelectedPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, comparisons use AudioItem.empty(),
                    // so no row counts as the current track.
                    AudioItem currentItem = inSelectedPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String playlistUri = playlistItem.uri;
                        boolean isSameTrack = playlistItem.isSameTrack(currentItem);
                        if (activity.audioCacheService.hasCacheItem(playlistUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistUri);
                            // A cached entry whose file is gone is marked uncached. A DOWNLOADED
                            // entry that is not yet cached becomes cached when its file exists, or
                            // NONE otherwise, and either way counts as a change.
                            if (cacheItem.cached) {
                                boolean fileExists = false;
                                if (keepCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File cacheFile = new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName));
                                    fileExists = cacheFile.exists();
                                }
                                if (!fileExists) {
                                    activity.audioCacheService.setCached(playlistUri, false);
                                    valueChanged = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean fileExists = false;
                                if (keepCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File cacheFile = new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName));
                                    if (cacheFile != null) {
                                        fileExists = cacheFile.exists();
                                    }
                                }
                                if (fileExists) {
                                    activity.audioCacheService.setCached(playlistUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(playlistUri, CacheItem.Status.NONE);
                                }
                                valueChanged = true;
                            }
                            CacheItem.Status cacheState = cacheItem.status;
                            // With auto download on, QUEUED entries are queued again if the track
                            // is still downloadable and not live. A PLAYING or STREAMING mark on
                            // any track other than the service's current one is turned into
                            // STOPPED.
                            if (downloadQueued && cacheState == CacheItem.Status.QUEUED) {
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(playlistItem.uri);
                                }
                            } else if (cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING) {
                                if (!inSelectedPlaylist || !isSameTrack) {
                                    activity.audioCacheService.setStatus(playlistUri, CacheItem.Status.STOPPED);
                                    valueChanged = true;
                                }
                            }
                        }
                        // The service's current track gets STREAMING, PLAYING or PAUSED from the
                        // player's state, even when it had no cache record before.
                        if (inSelectedPlaylist && isSameTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(playlistUri, CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(playlistUri, CacheItem.Status.PLAYING);
                                }
                                valueChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(playlistUri, CacheItem.Status.PAUSED);
                                valueChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run; playback marks are left as
                    // they are.
                    for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String playlistUri = playlistItem.uri;
                        if (activity.audioCacheService.hasCacheItem(playlistUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistUri);
                            if (cacheItem.cached) {
                                boolean fileExists = false;
                                if (keepCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File cacheFile = new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName));
                                    fileExists = cacheFile.exists();
                                }
                                if (!fileExists) {
                                    activity.audioCacheService.setCached(playlistUri, false);
                                    valueChanged = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean fileExists = false;
                                if (keepCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File cacheFile = new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName));
                                    if (cacheFile != null) {
                                        fileExists = cacheFile.exists();
                                    }
                                }
                                if (fileExists) {
                                    activity.audioCacheService.setCached(playlistUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(playlistUri, CacheItem.Status.NONE);
                                }
                                valueChanged = true;
                            }
                        }
                    }
                }
            }
            return valueChanged;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean valueChanged = (Boolean) result;
            // Runs on the UI thread. A cancelled task, as after onStop, does not touch the list.
            if (!isCancelled()) {
                if (valueChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED maps the state
     * name onto the controls. The name must match a PlayerState constant, since Enum.valueOf
     * throws otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean ourPlaylist = isPlayingPlaylist();
            if (!ourPlaylist) {
                return;
            }
            if ("com.mivorio.dev452380.app450189.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app450189.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateName);
                switch (newState) {
                    case Playing:
                        // A full refresh also restarts the one-second progress loop.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showTitleText();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        showTitleText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused, the current time blinks through titleBlinker until
                        // showTitleText stops it.
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTitleText();
                        // The title is cleared on stop unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so each row's play and pause marks follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev452380.app450189.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.mivorio.dev452380.app450189.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev452380.app450189.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. When the service is stopped and the title shows
                // something other than no_track, the new text is blanked, which matches what the
                // Stopped handler does.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null) {
                        AudioService.PlayerState state = audioService.getPlayerState();
                        if (state == AudioService.PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev452380.app450189.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev452380.app450189.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev452380.app450189.Audio58188.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced: the service counts as ours when it has
                // no list or its list is the same playlist as the one being replaced.
                boolean ourPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio58188_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    // The loaded list takes the modes from prefs, is aligned with the service,
                    // shown, saved back through the manager and, if ours, handed to the service.
                    // The blink is restarted if playback is paused.
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (ourPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev452380.app450189.Audio58188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the list is rebuilt from the resource arrays through
                // the manager.
                expandPlaylist();
            } else if ("com.mivorio.dev452380.app450189.Audio58188.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean ourPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio58188_PlaylistManager.getLoadedPlaylist();

                // Handled like a load, except that nothing is saved here because the expand
                // request asked the manager to save. Progress is hidden even when no list came
                // back.
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (ourPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev452380.app450189.Audio58188.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev452380.app450189.Audio58188.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // changes anything here: it ends the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
            if ("com.mivorio.dev452380.app450189.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev452380.app450189.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Takes the service from the binder's reference and refreshes the UI. Then it reconciles
     * playlists. An empty service gets this list. A service holding the same playlist has its
     * instance adopted here, so the current index and order come from it. Any other playlist is
     * left alone. Any pending autoplay is then honoured, and the indicators are updated.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Sharing one instance with the service means later cursor and mode
                        // changes apply to both without another hand-over.
                        playlist = serviceList;

                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // Unlike refreshPlaylistView, the request plays here regardless of the service's
                // state.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // Selects "audio_cache.dat", merges in and deletes the activity's own cache file, then
            // starts a sync now that the cache service is available.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio58188_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // playTrack may already have bound the service, and the flags keep a second bind from
        // starting.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev452380.app450189.audio.action.START", null, Audio58188.this, AudioService.class);
            intent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev452380.app450189.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app450189.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app450189.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app450189.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev452380.app450189.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev452380.app450189.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev452380.app450189.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev452380.app450189.Audio58188.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev452380.app450189.Audio58188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev452380.app450189.Audio58188.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev452380.app450189.Audio58188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev452380.app450189.Audio58188.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio58188_PlaylistManager.readStatus(this);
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
    public void onPause() {
        super.onPause();
        // Saving on every pause lets restoreListPosition put the list back where it was.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        // Cancels any info lookup so its callback does not show a dialog after the activity is
        // gone.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable list unless the manager is already saving one.
        if (playlistExpandable && !Audio58188_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // onStart binds the cache service every time, so it is unbound every time here. The player
        // is unbound when it is bound or a bind is still pending.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheServiceConnection);
        cacheBound = false;
        // Each receiver is unregistered and nulled, which lets onStart register a fresh one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped. A stale progress tick then finds no seek bar and stops, and
        // the next refresh looks the views up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A color of -1 means derive it from the toolbar theme's primary colour; if that theme
     * is missing, the previous accent stays. The secondary colour, used by the shuffle and repeat
     * indicators, comes from the same theme and falls back to the accent.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        secondaryColor = this.accentColor;
        int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), this.accentColor);
        }
        // Play, pause, prev, next, the title and both time labels take the accent colour; the
        // shuffle and repeat indicators take the secondary colour.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView songTitle = (TextView) findViewById(R.id.track_title);
        if (songTitle != null) {
            songTitle.setTextColor(this.accentColor);
        }
        TextView currentPosition = (TextView) findViewById(R.id.time_current);
        if (currentPosition != null) {
            currentPosition.setTextColor(this.accentColor);
        }
        ImageView previousButton = (ImageView) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        {
            ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
            if (repeatIndicator != null) {
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        TextView duration = (TextView) findViewById(R.id.time_total);
        if (duration != null) {
           duration.setTextColor(this.accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int darkMutedColor, int mutedColor) {
        if (darkMutedColor != -1) {
            toolbarColor = darkMutedColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(mutedColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Prefs come first, and loadSavedRepeatMode returns OFF when nothing is stored. The playlist,
     * service and OFF fallbacks therefore apply only when getPrefs returns null. For example, on a
     * fresh install with no stored mode the result is OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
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
     * Same order as getRepeatMode. Nothing stored gives SEQUENTIAL from prefs.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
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
     * A stored name that matches no RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String modeText = settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeText);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String modeText = settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeText);
        }
        return mode;
    }

    /**
     * REQUEST_WRITE_SETTINGS returns through onActivityResult, while codes 1 to 3 are runtime
     * permission request codes that also pick the sound type. DIALOG ids belong to a separate
     * namespace, so DIALOG_TRACK_INFO sharing the value 2 with the notification code does not
     * clash.
     */
    static final int REQUEST_WRITE_SETTINGS = 50;
    static final int WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE = 1;
    static final int WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION = 2;
    static final int WRITE_EXTERNAL_STORAGE_REQUEST_ALARM = 3;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Group ids must be distinct, since onContextItemSelected switches on the group id alone and
     * uses the item id only for the track position.
     */
    private static final int CTX_MENU_TRACK_INFO = 6;
    private static final int CTX_MENU_RINGTONE = 1;
    private static final int CTX_MENU_NOTIFICATION = 2;
    private static final int CTX_MENU_ALARM = 3;
    private static final int CTX_MENU_SHARE = 4;
    private static final int CTX_MENU_SET_DOWNLOAD_QUEUED = 12;
    private static final int CTX_MENU_SET_DOWNLOAD_AND_PLAY = 11;
    private static final int CTX_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CTX_MENU_DELETE_CACHE_ITEM = 19;
    private static final int CTX_MENU_PLAY_THIS_TRACK = 14;
    private static final int CTX_MENU_TOGGLE_PLAY_PAUSE_STOP = 15;
    private static final int CTX_MENU_PAUSE = 16;
    private static final int CTX_MENU_STOP = 17;
    private static final int CTX_MENU_REWIND = 18;

    /**
     * Toggles the current-time view on each tick while paused; blinkVisible holds the state for
     * the next tick.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts false, so the first blink tick hides the time and the next shows it.
     */
    private boolean blinkVisible = false;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info view exists only after onCreateDialog, and the flag is false once the
                // dialog was dismissed.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                            : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text is laid out, since
                            // before layout the content has no height to scroll to.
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
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                final AudioItem requestedItem = pendingItem;
                // With nothing to look up, removal is posted to the handler rather than done while
                // the dialog is being prepared.
                if (requestedItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                } else {
                    if (requestedItem.type.isLiveStream()) {
                        // A stream whose last lookup returned nothing is not asked again: its info
                        // is shown at once with empty stats. For example, a first failed lookup
                        // stores the uri in lastBadHtml, and a second request for that uri skips
                        // the task.
                        if (!isDifferentFromLast(requestedItem.uri)) {
                            showTrackInfo(requestedItem, ListenerStats.empty());
                        } else {
                            pendingItem = requestedItem;
                            RemoteInfoTask streamTask = new RemoteInfoTask(new RemoteInfoTask.LoaderCallback() {
                                @Override
                                public void onResult(ListenerStats metadata) {
                                    // A null result, or the empty instance compared by identity,
                                    // marks the uri so the next request skips the lookup.
                                    if (metadata == null || metadata == ListenerStats.empty()) {
                                        lastBadHtml = requestedItem.uri;
                                    }
                                    showTrackInfo(requestedItem, metadata);
                                }
                            });
                            currentTask = streamTask;
                            streamTask.execute(new String[]{requestedItem.uri});
                        }
                    } else {
                        pendingItem = requestedItem;
                        TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final String title, final String artist, final String album, final String year) {
                                // The task and pending item are cleared as soon as a result
                                // arrives; the dialog work is posted to the handler. A missing
                                // title falls back to the item's own title.
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            trackInfoTitle = title != null && title.length() > 0 ? title : requestedItem.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = requestedItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // An asset is read through a file descriptor from the app's assets. If
                        // opening it throws IOException, the dialog still opens, with the item's
                        // title and description and empty metadata.
                        if (requestedItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                            currentTask = assetTask;
                            try {
                                String assetFile = requestedItem.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder: folder "audio"
                                // and uri "a.mp3" give "audio/a.mp3". A null or empty folder, or a
                                // list still loading, uses the uri alone.
                                String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetFile : assetFile;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException ioException) {
                                ioException.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            trackInfoTitle = requestedItem.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = requestedItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are neither live streams nor assets are read from their
                            // uri by StreamInfoTask.
                            StreamInfoTask remoteTask = new StreamInfoTask(metadataListener);
                            currentTask = remoteTask;
                            remoteTask.execute(new String[]{requestedItem.uri});
                        }
                    }
                }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        showingTrackInfo = false;
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                        .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * True only for a non-null uri that differs from the last one whose lookup returned nothing.
     */
    private boolean isDifferentFromLast( String url ) {
        return ( url != null && !url.equals( lastBadHtml ) );
    }

    /**
     * Clears the task and pending item at once, then on the handler builds the dialog text. When
     * the stats carry a song title, it follows the item title after a blank line: "Radio" and
     * "Tune" give "Radio", two line separators, then "Tune". The stats block lists online or
     * offline (status non-zero means online), current and unique listeners, peak, maximum and
     * bitrate, one per line.
     */
    private void showTrackInfo( final AudioItem item, final ListenerStats result ) {
        currentTask = null;
        pendingItem = null;

        if ( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    if ( result != null && result != ListenerStats.empty() ) {
                        String separator = System.getProperty("line.separator");

                        trackInfoTitle = result.getSongTitle().length() > 0 ?
                                item.title + separator + separator + result.getSongTitle() : item.title;

                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + separator
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = ""; // can't be null or will break dialog.
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLast( item.uri );
                }
            });
        }
    }

    /**
     * Created when the activity is constructed on the main thread, so every runnable posted to it
     * runs on the UI thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
}

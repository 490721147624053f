/*
 * Shows one playlist of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. The playlist is either built in
 * onCreate from resource arrays or loaded and expanded by the Audio58191_PlaylistManager service.
 * The manager's results come back as local broadcasts to PlaylistManagerReceiver, and player
 * state, position and now-playing text reach AudioServiceReceiver the same way. onStart binds the
 * audio and cache services and registers the receivers; onStop saves an expandable list, cancels
 * the cache sync and undoes every binding and registration, so the two methods must stay paired.
 * Once both the playlist and the AudioCacheService are present, CacheSyncTask brings each track's
 * cache entry in line with the files on disk and the player's state, while a per-track context
 * menu offers system sounds behind two permission checks, sharing, a track info dialog and cache
 * downloads.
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
 * Acts as its own click listener for the control buttons wired up in onCreate, and is passed to
 * the AudioListAdapter in refreshPlaylistAdapter, which reports row clicks to onItemClick and
 * builds row context menus through onCreateItemContextMenu.
 */
public class Audio58191 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
                                         AudioListAdapter.ItemContextListener
{
    /**
     * Receives the audio service's broadcasts registered in onStart and mirrors them onto the
     * controls. Every broadcast is dropped unless the service's playlist is the same playlist as
     * this activity's, so playback of another list never changes the seek bar, times or title of
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only care about this playlist
            if (!Audio58191.this.isPlayingCurrentPlaylist())
            {
                return;
            }

            // The state travels as an enum constant name; PlayerState.valueOf throws on a missing
            // or unknown name, so the sender must use AudioService.PlayerState names exactly.
            if ("com.mivorio.dev452380.app450189.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.STATE");
                intent.getIntExtra("com.mivorio.dev452380.app450189.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(state))
                {
                    case Preparing:
                        // Player is preparing to play an audio item

                        // Ensure that that correct track title is displayed
                        if (Audio58191.this.audioService != null)
                        {
                            // The service's own now-playing text is used so the title names the
                            // item being prepared rather than whatever was shown before, such as
                            // an error message.
                            Audio58191.this.setTrackTitle(Audio58191.this.audioService.getNowPlayingText());
                        }
                        // The pause button is already shown while preparing, before any audio is
                        // heard, and a blink left over from a paused state is stopped so the time
                        // stays visible.
                        Audio58191.this.updatePlayPauseButtons(true);
                        Audio58191.this.stopBlinking();

                        // Show seek bar in start position
                        if (Audio58191.this.seekBar != null)
                        {
                            // A new item starts from its beginning, so the bar and the time text
                            // both go back to zero here instead of waiting for the first position
                            // broadcast.
                            Audio58191.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Player has stopped
                        if (Audio58191.this.seekBar == null)
                        {
                            // onStop sets the seekBar field to null, so it is looked up again
                            // here; without that a stop arriving before updatePlayerUi runs would
                            // leave the bar at its old position.
                            Audio58191.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (Audio58191.this.seekBar != null)
                        {
                            Audio58191.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        Audio58191.this.updatePlayPauseButtons(false);
                        Audio58191.this.stopBlinking();
                        // The title is cleared on stop only when a real title is showing. Example:
                        // 'Song A' becomes an empty string, while the no_track text stays as it
                        // is, so the screen never goes blank from the idle state.
                        if (Audio58191.this.statusText != null &&
                            !Audio58191.this.statusText.equals(getString(R.string.no_track)))
                        {
                            Audio58191.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Player is playing an audio item
                        Audio58191.this.updatePlayerUi();
                        Audio58191.this.updatePlayPauseButtons(true);
                        Audio58191.this.stopBlinking();
                        break;
                    case Paused:
                        // Player has paused playing an audio item
                        Audio58191.this.updatePlayPauseButtons(false);
                        // Blinking is started only in the Paused case; the Preparing, Stopped and
                        // Playing cases each call stopBlinking, which also makes the time visible
                        // again.
                        if (Audio58191.this.blinkHelper != null)
                        {
                            Audio58191.this.blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }

                // The list rows are redrawn after every state change, whatever the state, so the
                // adapter can reflect the new player state on its rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev452380.app450189.broadcast.POSITION_CHANGED".equals(action))
            {
                // Each position broadcast moves both the bar and the time text; while the seek bar
                // is not yet looked up the broadcast is ignored entirely, the time text included.
                if (Audio58191.this.seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev452380.app450189.extra.SEEK_POSITION", 0);
                    Audio58191.this.seekBar.setProgress(position);
                    Audio58191.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev452380.app450189.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows the no_track string. Otherwise the text is blanked
                // while the player is stopped and a real title is showing, matching the Stopped
                // case above; if no_track is showing, the new text replaces it even when stopped.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                } else
                {
                    // While the player is stopped, don't show the now playing text
                    if (Audio58191.this.audioService != null &&
                        Audio58191.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        Audio58191.this.statusText != null &&
                        !Audio58191.this.statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                Audio58191.this.setTrackTitle(text);
            } else if ("com.mivorio.dev452380.app450189.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to update for a track change
            } else if ("com.mivorio.dev452380.app450189.broadcast.ERROR".equals(action))
            {
                // An error message replaces the track title and stays until a later title update
                // replaces it; an intent without a message leaves the title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    Audio58191.this.setTrackTitle(message);
                }
            }
        }

    }

    /**
     * Registered in onStart for the two results of the ringtone service. Both branches are empty,
     * so neither a success nor an error changes anything on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev452380.app450189.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do once the ringtone is set
            } else if ("com.mivorio.dev452380.app450189.SetRingtoneService.ERROR".equals(action))
            {
                // Errors are not reported here
            }
        }

    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist is taken from the
     * manager's static holder with getLoadedPlaylist, receives the saved repeat and shuffle modes,
     * is handed to the audio service and the adapter, and starts a cache sync. A missing saved
     * file triggers an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev452380.app450189.Audio58191.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Only hand the new playlist to the service if it has none or the same one
                boolean playing = true;
                // Java precedence groups this as: no service, OR (the service has a list AND it is
                // a different playlist). So playing stays true when the service has no playlist or
                // the same one. It is computed against the old list, before this.playlist is
                // replaced below.
                if (Audio58191.this.audioService == null ||
                        Audio58191.this.audioService.getPlaylist() != null &&
                        !Audio58191.this.audioService.getPlaylist().isSamePlaylist(Audio58191.this.playlist))
                {
                    playing = false;
                }

                // The modes are read before the swap, because getRepeatMode and getShuffleMode
                // fall back to this.playlist's modes when no preference can be read.
                Playlist.RepeatMode repeatMode = Audio58191.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio58191.this.getShuffleMode();

                // getLoadedPlaylist returns whatever the manager last stored there; a null leaves
                // the current list, the adapter and the controls untouched.
                Playlist newPlaylist = Audio58191_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null)
                {
                    Audio58191.this.playlist = newPlaylist;
                    // A list read from file may carry other modes than the ones the user last
                    // chose; the preferred modes override them so the indicators and the service
                    // agree.
                    Audio58191.this.playlist.repeatMode = repeatMode;
                    Audio58191.this.playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist copies the service's current track index and player
                    // state onto the new list, when the service's list is identical to it or the
                    // same playlist, before the service adopts it.
                    syncServicePlaylist(Audio58191.this.playlist);

                    refreshPlaylistAdapter();
                    // startCacheSync does nothing until the cache service is bound; in that case
                    // cacheConnection starts the sync when it connects.
                    startCacheSync();

                    // Set shuffle and repeat indicators
                    updateModeIndicators();

                    // Only the loaded branch saves here; the expanded branch relies on the
                    // SAVE_AFTER_EXPANDING extra that expandPlaylist sends to the manager.
                    savePlaylist();

                    if (playing)
                    {
                        // playing can only be true when audioService is non-null, because a null
                        // service sets it to false above, so this dereference is covered by that
                        // check.
                        Audio58191.this.audioService.setPlaylist(Audio58191.this.playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlayerUi();

                    // updatePlayerUi never starts the blink itself, so a service paused on this
                    // list restarts it here after the list is replaced.
                    if (Audio58191.this.audioService != null &&
                            Audio58191.this.isPlayingCurrentPlaylist() &&
                            Audio58191.this.audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        if (Audio58191.this.blinkHelper != null)
                        {
                            Audio58191.this.blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev452380.app450189.Audio58191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays
                // by an expansion, whose result returns as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev452380.app450189.Audio58191.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Only hand the new playlist to the service if it has none or the same one
                boolean playing = true;
                // Same service check as the loaded branch above: playing stays true only when the
                // service has no playlist or the same playlist, judged against the list before it
                // is replaced.
                if (Audio58191.this.audioService == null ||
                        Audio58191.this.audioService.getPlaylist() != null &&
                        !Audio58191.this.audioService.getPlaylist().isSamePlaylist(Audio58191.this.playlist))
                {
                    playing = false;
                }

                Playlist.RepeatMode repeatMode = Audio58191.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio58191.this.getShuffleMode();

                Playlist newPlaylist = Audio58191_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null)
                {
                    Audio58191.this.playlist = newPlaylist;
                    Audio58191.this.playlist.repeatMode = repeatMode;
                    Audio58191.this.playlist.shuffleMode = shuffleMode;

                    // The expanded list goes through the same hand-over as a loaded one, aligning
                    // its current index with the track the service is on.
                    syncServicePlaylist(Audio58191.this.playlist);

                    refreshPlaylistAdapter();
                    startCacheSync();

                    // Set shuffle and repeat indicators
                    updateModeIndicators();

                    if (playing)
                    {
                        Audio58191.this.audioService.setPlaylist(Audio58191.this.playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The refresh animation stops whether or not the manager handed back a list, so a
                // null result still ends the spinner started by expandPlaylist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev452380.app450189.Audio58191.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do once the playlist is saved
            } else if ("com.mivorio.dev452380.app450189.Audio58191.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING is acted on, by stopping the refresh animation;
                // PlaylistStatus.valueOf throws on a status name the enum lacks, so the manager
                // must send enum names.
                String statusString = intent.getStringExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            Audio58191.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

        }

    }

    /**
     * Runs in the background to bring each playlist track's cache entry in line with the files on
     * disk and, when the audio service is bound, with the player's current item. It returns
     * whether any entry was written, and onPostExecute redraws the list only in that case.
     * startCacheSync sets activity before execute, and onStop cancels a running task.
     */
    final class CacheSyncTask extends AsyncTask
    {

        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's playlist and
         * both services through it from the worker thread.
         */
        Audio58191 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // currentPlaylist is read once for the null check; both loops below read
            // activity.playlist directly for its size and items.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null)
            {
                // Both preferences are read once per run, so a change made while the task runs
                // takes effect on the next sync.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

                // With the audio service bound, entries are also compared against the player;
                // without it only the cached flag and the DOWNLOADED status are reconciled.
                if (activity.audioService != null)
                {
                    // Check if the player is active for this playlist
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // The player's item is only used together with playing, so when the service
                    // plays another list no track here takes the player's state.
                    AudioItem playerItem = (playing ?
                                            activity.audioService.getCurrentItem() :
                                            AudioItem.empty());

                    // Tracks are visited by index from 0 to size - 1; a null item at an index is
                    // skipped without touching the cache.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++)
                    {
                        // Cancellation is checked once per track, so onStop's cancel(true) ends
                        // the loop at the next track boundary rather than mid-way through an
                        // entry.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            // playerMatch is computed for every item, but it is acted on only
                            // where playing is also true, below.
                            boolean playerMatch = item.isSameTrack(playerItem);
                            if (activity.cacheService.hasCacheItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A cached flag is kept only while the cache is enabled
                                // and the file is on disk; in every other case it is
                                // cleared. A DOWNLOADED item without a flag is marked cached under
                                // the same condition, otherwise reset to NONE.
                                if (cacheItem.cached)
                                {
                                    // File is cached
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        // The cached file doesn't exist, so reset the cache flag
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        // Set flag indicating the file is cached
                                        activity.cacheService.setCached(uri, true);
                                    } else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }

                                    // Both outcomes write the entry, either by setting the cached
                                    // flag or by resetting the status to NONE, so changed is set
                                    // in both.
                                    changed = true;
                                }

                                CacheItem.Status state = cacheItem.status;
                                // QUEUED items are re-queued only while auto-download is
                                // enabled, and only if cacheable and not live. Items marked
                                // PLAYING or STREAMING that are not the player's current item of
                                // this playlist are set to STOPPED.
                                if (autoDownloadEnabled && state == CacheItem.Status.QUEUED)
                                {
                                    // Items that are not downloadable, or are live streams, stay
                                    // QUEUED without being queued again.
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        // Queue the item again
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.Status.PLAYING ||
                                           state == CacheItem.Status.STREAMING)
                                {
                                    // Is this item really the playing/streaming track?
                                    if (!playing || !playerMatch)
                                    {
                                        // Reflect that this is no longer playing or streaming
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The player's current item of this playlist takes its status from the
                            // player: STREAMING or PLAYING while playing, PAUSED while paused.
                            // Example: a paused service on track 2 of this list marks track 2
                            // PAUSED, even if the checks above just set it to STOPPED.
                            if (playing && playerMatch)
                            {
                                CacheItem.Status progressState;
                                // isPlaying is checked before isPaused, so a player reporting both
                                // is treated as playing.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        progressState = CacheItem.Status.STREAMING;
                                    } else
                                    {
                                        progressState = CacheItem.Status.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused())
                                {
                                    progressState = CacheItem.Status.PAUSED;
                                } else
                                {
                                    // Don't know what state the player is in, so move to next item
                                    continue;
                                }

                                // Ensure that the state of the current item matches the player state
                                activity.cacheService.setStatus(uri, progressState);
                                // This write happens even when the status already matches, so
                                // changed is true for the player's current track on every run
                                // where the player plays or pauses this list.
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // The unbound pass repeats only the first two rules; PLAYING, STREAMING and
                    // QUEUED statuses are left as they are, because there is no player to compare
                    // them with.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.hasCacheItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.cached)
                                {
                                    // File is cached
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        // The cached file doesn't exist, so reset the cache flag
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        // Set flag indicating the file is cached
                                        activity.cacheService.setCached(uri, true);
                                    } else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // changed is autoboxed to a Boolean, which onPostExecute unboxes to decide whether to
            // redraw.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // A cancelled task skips the redraw even if it wrote entries; the recyclerView check
            // covers a view that was never set up.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null)
            {
                // Update adapter UI
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*
    ** Options
    */
    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags gate both adding the context menu entries and handling them in
     * onContextItemSelected; shareAsAction decides whether share is an action-bar button or
     * removed from the options menu.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareAsAction = true;

    private static boolean resumeOnStart = true;

    /*
    ** Instance data
    */

    private AudioService audioService;

    /**
     * The list shown by the adapter. Loads and expansions replace it, and onServiceConnected swaps
     * in the service's copy when that copy is the same playlist.
     */
    private Playlist playlist;

    /**
     * True when Playlist.isExpandable finds that the resource arrays describe a list the manager
     * can expand. It decides whether onStop saves, onRestart reloads and the refresh action is
     * offered, and it survives recreation through the saved state.
     */
    private boolean playlistExpandable;

    /**
     * These views are looked up lazily by the setters below; onStop clears titleView and seekBar
     * so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    // Toolbar related
    private int toolbarColor;

    /**
     * Created once by showToast and reused, so a new mode message replaces the text of the one on
     * screen instead of creating another toast.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Set in onCreateOptionsMenu when the refresh action is kept, null otherwise; while it is
     * null, startRefreshAnimation only records progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh animation was requested before the menu item existed;
     * onCreateOptionsMenu starts the animation then. It is saved in the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it from playlistExpandable
     * on a fresh start and restores it after recreation.
     */
    private boolean needRefreshAction;
    /**
     * Last text given to setTrackTitle. Comparisons with the no_track string tell whether a real
     * title is showing, and it is saved in the instance state.
     */
    private String statusText;

    /**
     * Set in onCreate; onStart and onStop use it to register and unregister the three receivers,
     * so onCreate must have run before either.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is non-null exactly while registered: onStart creates one only when the field
     * is null, and onStop nulls it after unregistering, so repeated onStart calls never register
     * twice.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set when cacheConnection connects. While it is null, the context menu starts
     * AudioCacheService with intents instead, and the sync task does not run.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheListener cacheListener;

    /**
     * The running or most recent CacheSyncTask; startCacheSync creates a new one only when this is
     * null or FINISHED.
     */
    private CacheSyncTask syncTask;

    /**
     * Created with the looper of the thread constructing the activity, the main thread, so
     * runnables posted to it can touch views and show dialogs.
     */
    private final Handler handler = new Handler();

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * bindRequested marks that bindService was called before onServiceConnected set serviceBound.
     * Together they keep onStart from binding twice and let onStop unbind a request whose
     * connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when there is none; it is
     * played once both the playlist and the service exist, then reset to -1.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * While true, playback starts at track 0 once the service and playlist are both ready;
     * onCreate sets it false and each consumer clears it after use.
     */
    private boolean refreshPending;

    private boolean retainingInstance;

    /**
     * -1 means not yet read; onCreate fills it from AppInfo, and both share paths pass it to
     * AppInfo.getAppName for the fallback text.
     */
    int defaultTheme = -1;

    /**
     * The sound kind (RINGTONE, NOTIFICATION or ALARM) and list position waiting on a permission;
     * -1 when nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;

    // 0xdfffffff until the theme colors are applied
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /*
    ** Track info support
    */
    AudioItem pendingItem;
    /**
     * True while the info dialog is meant to be up; its OK button and its cancel both clear it,
     * and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The running info task; cancelling the progress dialog and onDestroy both cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * The inflated content of the info dialog; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Text for each section of the info dialog; a null or empty value hides that section's
     * heading, line and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog; onPrepareDialog restores it after layout, and
     * each new result resets it to 0.
     */
    int trackInfoScrollY;

    // Stream URL for which no metadata could be fetched
    volatile String lastBadHtml;

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate; each value must be written
     * and read under the same key.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String START_PROGRESS_WHEN_REFRESH_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Preference keys in the file returned by getPrefs; the values stored under them are enum
     * constant names read back with valueOf.
     */
    private static final String PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";

    private static final String STATUS_TEXT = "StatusText";

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    final private static int DIALOG_TRACK_INFO_ID = 2;
    final private static int DIALOG_DOWNLOADING_TRACK_INFO_ID = 3;

    /**
     * Maximum age in milliseconds passed to the playlist manager when loading: 24 × 60 × 60 × 1000
     * = 86,400,000.
     */
    final private static long TWENTY_FOUR_HOURS = 86400000L;

    /**
     * These three values serve at once as context menu group ids, pending permission kinds and
     * storage permission request codes, so they must stay distinct from each other, from the other
     * group ids (4, 6 and 11 to 19) and from PERMISSIONS_WRITE_SETTINGS_REQUEST.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int PERMISSIONS_WRITE_SETTINGS_REQUEST = 50;

    /**
     * Returned as the analytics activity type; getEventName lower-cases it, so 'Audio' gives
     * 'audio_event'.
     */
    final private static String ACTIVITY_TYPE = "Audio";

    private static MivorioActivity.ThemeHelper parentChecker = new MivorioActivity.ThemeHelper();

    /**
     * Visibility to apply on the next blink tick; each tick applies it and then flips it.
     */
    private boolean blinkVisible = false;

    // Blinks the current time while the player is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        // Each tick flips visibility. The first tick hides the time because blinkVisible starts
        // false, the next shows it.
        @Override
        public final void run()
        {
            // Ticks that come before the time view has been looked up do nothing and leave
            // blinkVisible unchanged.
            if (Audio58191.this.currentTimeView != null)
            {
                Audio58191.this.currentTimeView.setVisibility((Audio58191.this.blinkVisible ? View.VISIBLE : View.INVISIBLE));
                Audio58191.this.blinkVisible = !Audio58191.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and the time text. It
     * reposts itself only while isPlaying is true, so a pause or stop ends the loop after the next
     * tick, and it does nothing while the service or the seek bar is missing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio58191.this.audioService != null && Audio58191.this.seekBar != null)
            {
                int progress = Audio58191.this.audioService.getPosition();

                // A position of -1 shows 0:00; any other position is formatted by TimeFormatter.
                if (progress != -1)
                {
                    Audio58191.this.seekBar.setProgress(progress);
                    Audio58191.this.setCurrentTimeText(TimeFormatter.format(progress));
                } else
                {
                    Audio58191.this.seekBar.setProgress(progress);
                    Audio58191.this.setCurrentTimeText("0:00");
                }

                // The next tick is posted on the seek bar, so it runs on the main thread like this
                // one.
                if (Audio58191.this.audioService.isPlaying())
                {
                    // Keep updating the progress
                    Audio58191.this.seekBar.postDelayed(Audio58191.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Receives the bound AudioService. On connect it refreshes the controls, then reconciles
     * playlists: a non-empty service copy of the same playlist replaces the activity's list, while
     * a service with no list or an empty one receives the activity's list. Auto-play requests that
     * were waiting for the connection are then played.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is the app's ServiceBinder; the null checks below cover a get() that
            // returns no service.
            Audio58191.this.audioService =
                    (AudioService)((ServiceBinder)service).serviceRef.get();
            Audio58191.this.serviceBound = true;
            updatePlayerUi();
            // updatePlayerUi does not start blinking, so a service already paused on this list
            // starts the blink here.
            if (Audio58191.this.audioService != null && isPlayingCurrentPlaylist() &&
                    Audio58191.this.audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                if (Audio58191.this.blinkHelper != null)
                {
                    Audio58191.this.blinkHelper.start();
                }
            }

            if (Audio58191.this.playlist != null && Audio58191.this.audioService != null)
            {
                Playlist serviceList = Audio58191.this.audioService.getPlaylist();
                // A non-empty service list of a different playlist is left alone, so that playback
                // continues undisturbed.
                if (serviceList != null && serviceList.size() != 0)
                {
                    if (Audio58191.this.playlist.isSamePlaylist(serviceList))
                    {
                        // Use the service's copy of the same playlist
                        Audio58191.this.playlist = serviceList;
                        // Each place in this class that hands a playlist to the service, or adopts
                        // the service's copy, also sets resumePosition to 0.
                        Audio58191.this.audioService.resumePosition = 0;
                        Audio58191.this.audioService.setAutoPlay(false);

                        // Refresh the playlist adapter
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            // The adapter gets the same instance the service holds, so index
                            // changes the service makes show up on the rows when they are redrawn.
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else
                {
                    // The service has no playlist, so give it ours
                    Audio58191.this.audioService.setPlaylist(Audio58191.this.playlist);
                    Audio58191.this.audioService.resumePosition = 0;
                    Audio58191.this.audioService.setAutoPlay(false);
                }

                // A track from the launching intent wins over refreshPending; both are consumed
                // here, so refreshPlaylistAdapter will not play them a second time.
                if (Audio58191.this.pendingAutoPlayTrack >= 0)
                {
                    playTrackAt(Audio58191.this.pendingAutoPlayTrack);
                    Audio58191.this.pendingAutoPlayTrack = -1;
                    Audio58191.this.refreshPending = false;
                } else if (Audio58191.this.refreshPending)
                {
                    playTrackAt(0);
                    Audio58191.this.refreshPending = false;
                }
            }

            // Update repeat and shuffle indicators
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only serviceBound is cleared; audioService keeps its last reference until onDestroy
            // sets it to null.
            Audio58191.this.serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService. startCacheSync needs this service, so the sync that could
     * not run while it was missing is started on connect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            Audio58191.this.cacheService =
                    (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            // Both cache file names are set on every connection: the shared file is selected
            // and this activity's own older file is merged into it.
            Audio58191.this.cacheBound = true;

            // Initialize the cache service with the cache index file names
            Audio58191.this.cacheService.selectFile("audio_cache.dat");
            Audio58191.this.cacheService.mergeAndDelete("Audio58191_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // cacheService keeps its reference after a disconnect; only the bound flag and
            // cacheListener are reset.
            Audio58191.this.cacheBound = false;
            Audio58191.this.cacheListener = null;
        }
    };

    /*
    ** Utility methods
    */
    private String describeItem(AudioItem item)
    {
        // Builds the share text: 'title (artist, album, year)' using whichever of the three are
        // non-empty, the uri appended for link items, and the bare uri for an untitled item,
        // wrapped by the listening_to string in every case. Example: title 'Song', no artist,
        // album 'LP', year '1999' gives 'Song (LP, 1999)'; no title and uri 'x.mp3' gives 'x.mp3'.
        String description = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The separators depend on which parts exist. Example: artist 'Ann' with year
                // '2001' and no album gives 'Song (Ann, 2001)', and only a year gives 'Song
                // (2001)'.
                if (hasArtist || hasAlbum || hasYear)
                {
                    description = title + " (";

                    if (hasArtist)
                    {
                        // Have artist info
                        description += artist;
                        if (hasAlbum)
                        {
                            description += ", " + album;
                        }

                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    } else if (hasAlbum)
                    {
                        description += album;
                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    } else if (hasYear)
                    {
                        description += year;
                    }

                    description += ")";
                } else
                {
                    description = title;
                }

                String link = item.uri;
                // A link item's uri follows the description after a space. Example: 'Song' with
                // uri 'u' gives 'Song u'.
                if (item.isLink())
                {
                    description += (description.length() > 0 ? " " : "") + link;
                }
            } else
            {
                // With no title, a null or empty uri leaves the description empty, which is still
                // passed through listening_to.
                String link = item.uri;
                if (link != null && link.length() > 0)
                {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Fills the track info fields for a live stream or for an item whose info could not be read.
     * With listener stats, the title gains the stream's song title after a blank line, and the
     * stats text lists the status and listener and bitrate figures. With null or the empty stats
     * only the item title is used and the stats section stays empty, and artist, album and year
     * are cleared in both cases, so those sections are hidden.
     */
    private void setStreamTrackInfo(AudioItem item, ListenerStats metadata)
    {
        String shoutcastText;

        if (metadata != null && metadata != ListenerStats.empty())
        {
            String newline = System.getProperty("line.separator");
            // Example: item title 'Radio' and song title 'Tune' give 'Radio', two line separators,
            // then 'Tune'; an empty song title leaves just 'Radio'.
            this.trackInfoTitle = (metadata.getSongTitle().length() > 0 ?
                    item.title + newline + newline + metadata.getSongTitle() : item.title);
            // A nonzero status reads as online and zero as offline. Each listener and
            // bitrate figure goes on its own line.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else
        {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description comes from the playlist item in both branches, so it shows whether or
        // not stats were fetched.
        this.trackInfoDescription = item.description;
    }

    /**
     * Called from the stream stats callback and directly for a uri whose lookup failed last time.
     * It clears the task and the pending item at once, then posts the dialog swap to the handler
     * so the dialogs change on the main thread.
     */
    private void showStreamInfo(final AudioItem item, final ListenerStats metadata)
    {
        this.metadataTask = null;
        this.pendingItem = null;

        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // creates it again and onPrepareDialog starts a new fetch.
                    Audio58191.this.removeDialog(DIALOG_DOWNLOADING_TRACK_INFO_ID);
                    Audio58191.this.setStreamTrackInfo(item, metadata);
                    Audio58191.this.trackInfoScrollY = 0;
                    Audio58191.this.showingTrackInfo = true;
                    Audio58191.this.showDialog(DIALOG_TRACK_INFO_ID);
                    Audio58191.this.differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri other than the last one whose stream lookup failed. onPrepareDialog
     * fetches stats only in that case, so a failing uri is not looked up twice in a row, though it
     * is looked up again once another uri has failed.
     */
    private boolean differsFromLastBadHtml(String url)
    {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for that name; CacheSyncTask calls it on its worker thread.
     */
    private boolean cachedFileExists(String fileName)
    {
        return this.cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(this.cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Hands a newly loaded or expanded list to the bound service. If the service's list is not
     * identical to the activity's current list, the new list must be the same playlist or nothing
     * at all is done. Its current index is then aligned with the service's track, first by the
     * service's index, then by item, then by uri, and it takes the service's player state before
     * the service adopts it.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (this.audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.checkState();

                // See if this is the same playlist
                if (!servicePlaylist.isIdentical(this.playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        // No match between the two playlists
                        return;
                    }

                    // Try to use the position of the current track
                    int position = servicePlaylist.getCurrentIndex();
                    // Example: the service is on index 3 and the new list's item 3 is the same
                    // track, so 3 is kept. If the new list moved that track to 5, indexOf finds 5,
                    // and if only the uri matches, indexOfUri finds it.
                    if (position == -1 ||
                            !AudioItem.areSame(newPlaylist.getItem(position),
                                    this.audioService.getCurrentItem()))
                    {
                        // The current track isn't the same, so find the matching track
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null)
                        {
                            position = newPlaylist.indexOf(item);
                            if (position == -1)
                            {
                                position = newPlaylist.indexOfUri(item.uri);
                            }
                        } else
                        {
                            position = -1;
                        }
                    }

                    // A result of -1 or an out-of-range index leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(position))
                    {
                        // Reflect the current track position
                        newPlaylist.setCurrentIndex(position);
                    }
                }

                // Ensure that the player states match
                newPlaylist.playerState = this.audioService.getPlayerState();
            }

            // Get the service to use the playlist
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * Both modes come through the getters, so the icons follow the saved preferences before the
     * playlist's or the service's modes.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /*
    ** Override methods
    */
    @Override
    public final void onItemClick(int position)
    {
        // A negative position from the adapter is ignored; any other is played through
        // playTrackAt, which also makes it the list's current index.
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses its action as the group id and the list position as the item id, and
        // onContextItemSelected decodes them: groups 1 to 3 are the sound kinds, 4 share, 6 track
        // info and 11 to 19 playback and cache actions. An invalid position gets no menu entries
        // at all.
        if (this.playlist != null && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a real item; a null item gets the generic header
                // and no info entry.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio; hasPhoneService reports false only for
            // PHONE_TYPE_NONE.
            if (this.ringtoneMenuEnabled && hasPhoneService())
            {
                menu.add(RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled)
            {
                menu.add(NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled)
            {
                menu.add(ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled)
            {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // The cache entries: downloads only for downloadable, non-live tracks; pause and stop
            // only for the track the service is on; rewind where its handler has something to do.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream())
            {
                // Download entries appear only for downloadable, non-live items; cancel also needs
                // the bound cache service, since its handler calls that service directly and has
                // no intent fallback.
                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                if (this.cacheService != null)
                {
                    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
            // currentItem is true only when the service holds this playlist and the row is its
            // current index; the pause and stop entries act on that track alone.
            boolean currentItem = isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(position);
            if (currentItem)
            {
                menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
            }
            // Rewind needs the service, and is offered for the current track or whenever the cache
            // service can reset the row's stored size.
            if (this.audioService != null && (currentItem || this.cacheService != null))
            {
                menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the system write-settings screen: if the permission is now held, the
        // remembered sound request moves on to the storage permission check; otherwise it is
        // dropped.
        if (requestCode == PERMISSIONS_WRITE_SETTINGS_REQUEST)
        {
            if (canWriteSettings())
            {
                // Both pending values must still be set; a declined or cancelled explanation
                // dialog resets them to -1, which ends the request here.
                if (this.pendingPermissionRequest != -1 &&
                        this.pendingPermissionPosition != -1)
                {
                    setRingtoneWithPermission(this.pendingPermissionRequest, this.pendingPermissionPosition);
                }
            } else
            {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    // Play hands over this list first, so pressing play while another list is
                    // playing switches the service to this one, starting at the list's current
                    // index, or 0 without a list.
                    this.audioService.setPlaylist(this.playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    intent.putExtra("com.mivorio.dev452380.app450189.extra.TRACK_INDEX",
                            (this.playlist != null ? this.playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause)
            {
                if (this.audioService != null)
                {
                    // Pause and stop only send the service's own action to it; they act on
                    // whatever the service is playing, whether or not it is this list.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop)
            {
                if (this.audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev)
            {
                // When the service is not on this list, or is not bound, prev and next only move
                // this list's current index and redraw the rows, without starting playback.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null)
                {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    // Without a service on this list and without a list, the error toast is the
                    // only effect.
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null)
                {
                    this.playlist.next(Playlist.AddMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast names the new
                // state.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; two taps from OFF
                // reach ALL_TRACKS.
                switch (mode)
                {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the list position and the group id the action, as set in
        // onCreateItemContextMenu. An id of -1 and any unknown group go to the superclass; every
        // handled group returns true even when its guard skips the action.
        int position = item.getItemId();

        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId)
        {
            case RINGTONE:
                if (this.ringtoneMenuEnabled)
                {
                    // Writing system sounds needs the write-settings permission from Android 6 on.
                    // Without it a dialog explains and can open the settings screen, and
                    // onActivityResult resumes the request afterwards.
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(RINGTONE, position);
                    } else
                    {
                        requestWriteSettingsPermission(RINGTONE, position);
                    }
                }
                break;
            case NOTIFICATION:
                if (this.notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(NOTIFICATION, position);
                    } else
                    {
                        requestWriteSettingsPermission(NOTIFICATION, position);
                    }
                }
                break;
            case ALARM:
                if (this.alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(ALARM, position);
                    } else
                    {
                        requestWriteSettingsPermission(ALARM, position);
                    }
                }
                break;
            case 4:
                if (this.shareMenuEnabled)
                {
                    Intent intent = null;

                    if (this.playlist != null)
                    {
                        AudioItem listItem = this.playlist.getItem(position);
                        if (listItem != null)
                        {
                            // The share text describes the long-pressed row, not the playing
                            // track.
                            String shareText = describeItem(listItem);
                            if (shareText.length() == 0)
                            {
                                // The app name fallback is used only when describeItem returns an
                                // empty string.
                                shareText = AppInfo.getAppName(this, this.defaultTheme);
                                shareText = getString(R.string.listening_to, shareText);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // Show track info
                if (this.playlist != null)
                {
                    AudioItem listItem = this.playlist.getItem(position);
                    if (listItem != null)
                    {
                        // The fetch itself starts in onPrepareDialog, which reads pendingItem when
                        // the progress dialog is shown.
                        this.pendingItem = listItem;
                        showDialog(DIALOG_DOWNLOADING_TRACK_INFO_ID);
                    }
                }
                break;

            case 11:
                // Download and play
                if (this.playlist != null)
                {
                    AudioItem listItem = this.playlist.getItem(position);
                    if (listItem != null && listItem.isDownloadable())
                    {
                        if (!listItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // so it is not matched to an earlier PendingIntent with an equal
                            // intent.
                            int requestCode = RequestCodes.next();
                            PendingIntent autoPlayIntent;

                            Playlist originalPlaylist = this.playlist;
                            String trackTitle = listItem.title;

                            // Intent that plays the track once it has been cached
                            Intent playIntent = new Intent("com.mivorio.dev452380.app450189.audio.action.PLAY",
                                    null, this,
                                    AudioService.class);

                            // The play intent carries the track index, the playlist id, the
                            // manager's action prefix, the title and a PendingIntent that reloads
                            // the saved list, so it names the track by more than a position in a
                            // list that may have been reloaded.
                            playIntent.putExtra("com.mivorio.dev452380.app450189.extra.TRACK_INDEX",
                                    position);
                            playIntent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYER_TYPE",
                                    0);

                            if (originalPlaylist != null)
                            {
                                playIntent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYLIST_ID",
                                        originalPlaylist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio58191_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty())
                            {
                                playIntent.putExtra("com.mivorio.dev452380.app450189.extra.TITLE", trackTitle);
                            }

                            // Provide a means of reloading the playlist
                            Intent loadIntent = Audio58191_PlaylistManager.createLoadIntent(this,
                                    "Audio58191_playlist.json");
                            playIntent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            autoPlayIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);
                            if (autoPlayIntent != null)
                            {
                                // With the cache service bound the download starts directly;
                                // otherwise a DOWNLOAD intent starts AudioCacheService and passes
                                // the uri and the autoplay PendingIntent along with it.
                                if (this.cacheService != null)
                                {
                                    this.cacheService.startDownload(listItem.uri,
                                            false, true, autoPlayIntent);
                                } else
                                {
                                    Intent cacheIntent = new Intent("com.mivorio.dev452380.app450189.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);

                                    cacheIntent.putExtra("com.mivorio.dev452380.app450189.extra.FROM_URI",
                                            listItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev452380.app450189.extra.AUTOPLAY",
                                            true);
                                    cacheIntent.putExtra("com.mivorio.dev452380.app450189.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else
                            {
                                // Report an error can't start audio service
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12:
                // Start download
                if (this.playlist != null)
                {
                    AudioItem listItem = this.playlist.getItem(position);
                    if (listItem != null && listItem.isDownloadable())
                    {
                        if (!listItem.type.isLiveStream())
                        {
                            Intent intent = null;

                            // Only downloadable, non-live items are downloaded; other rows fall
                            // through without any feedback.
                            if (this.cacheService == null)
                            {
                                intent = new Intent("com.mivorio.dev452380.app450189.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);

                                // Since the service isn't up, have the cache command start it
                                intent.putExtra("com.mivorio.dev452380.app450189.extra.FROM_URI",
                                        listItem.uri);
                                intent.putExtra("com.mivorio.dev452380.app450189.extra.AUTOPLAY",
                                        false);
                            } else
                            {
                                // A bound cache service queues the download itself, and no intent
                                // is sent.
                                this.cacheService.queueDownload(listItem.uri);
                            }

                            if (intent != null)
                            {
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (this.playlist != null && this.cacheService != null)
                {
                    AudioItem listItem = this.playlist.getItem(position);
                    if (listItem != null)
                    {
                        // Cancel needs the bound cache service; without it the selection does
                        // nothing.
                        this.cacheService.cancelDownload(listItem.uri);
                    }
                }
                break;
            case 14:
                // Play
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                // Open
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause
                if (this.audioService != null)
                {
                    // Pause and stop apply only to the row the service is on in this same
                    // playlist; other rows are ignored.
                    boolean currentItem = (this.playlist != null ?
                            this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position) :
                            false);

                    if (currentItem)
                    {
                        // resumePosition and auto-play are reset on the service before the action
                        // is sent to it.
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass());

                        startService(intent);
                    }
                }
                break;
            case 17:
                // Stop
                if (this.audioService != null)
                {
                    boolean currentItem = (this.playlist != null ?
                            this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position) :
                            false);

                    if (currentItem)
                    {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                                this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null)
                {
                    // See if this is the currently playing audio
                    boolean playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(position);
                    boolean updateAdapter = false;

                    if (playing)
                    {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null)
                        {
                            // The size is reset by the row's uri, so the same track in another
                            // list shares that entry.
                            this.cacheService.setItemSize(this.playlist.getUri(position), 0);
                        }
                        updateAdapter = true;
                    } else if (this.cacheService != null)
                    {
                        this.cacheService.setItemSize(this.playlist.getUri(position), 0);
                        updateAdapter = true;
                    }

                    if (updateAdapter)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete download
                if (this.playlist != null)
                {
                    AudioItem listItem = this.playlist.getItem(position);
                    if (listItem != null)
                    {
                        Intent intent;
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent starts AudioCacheService to do it.
                        if (this.cacheService == null)
                        {
                            intent = new Intent("com.mivorio.dev452380.app450189.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                            // Since the service isn't up, have the cache command start it
                            intent.putExtra("com.mivorio.dev452380.app450189.extra.FROM_URI",
                                    listItem.uri);
                            startService(intent);
                        } else
                        {
                            this.cacheService.deleteCache(listItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);

        }

        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ACTIVITY_TYPE;
    }

    private static String getEventName()
    {
        // Gives 'audio_event' for ACTIVITY_TYPE 'Audio'.
        return (ACTIVITY_TYPE.toLowerCase() + "_event");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio58191_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Second stage of setting a sound, reached once write-settings is held: WRITE_EXTERNAL_STORAGE
     * is needed too. If it is missing, the permission is requested, with an explanation first when
     * the platform says one is due, using the sound kind as the request code, and
     * onRequestPermissionsResult finishes the job. If it is granted, setRingtone runs at once.
     */
    private void setRingtoneWithPermission(int type, int position)
    {
        // pendingPermissionRequest holds the sound kind (RINGTONE, NOTIFICATION or ALARM) and
        // pendingPermissionPosition holds the list position. Every reader uses them in that order, so
        // keep the two in step if either is renamed.
        this.pendingPermissionRequest = type;
        this.pendingPermissionPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                      != PackageManager.PERMISSION_GRANTED)
        {
            // No external storage permission, so request it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why we need access
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int button)
                            {
                                switch (button)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The kind is the request code, so
                                        // onRequestPermissionsResult can tell which sound to set,
                                        // and it takes the position from
                                        // pendingPermissionPosition.
                                        ActivityCompat.requestPermissions(Audio58191.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio58191.this.pendingPermissionRequest);
                                        break;
                                    default:
                                        // Just ignore the request
                                        Audio58191.this.pendingPermissionRequest = -1;
                                        Audio58191.this.pendingPermissionPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // Ignore the request
                                Audio58191.this.pendingPermissionRequest = -1;
                                Audio58191.this.pendingPermissionPosition = -1;
                            }
                        });
            } else
            {
                // No explanation needed, request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else
        {
            // Maps the menu kind to its RingtoneManager type; any other value sets nothing but
            // still clears the pending pair.
            switch (type)
            {
                case RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // No need to start a permission request
            this.pendingPermissionRequest = -1;
            this.pendingPermissionPosition = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Finishes a storage permission request started in setRingtoneWithPermission, where the
        // request code is the sound kind; the sound is set only on a grant.
        switch (requestCode)
        {
            case RINGTONE:
            {
                // If request is cancelled, result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION:
            {
                // If request is cancelled, result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM:
            {
                // If request is cancelled, result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every request code, including those passed to the
        // superclass.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionPosition = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists reload on restart: an EXPANDED status expands again, a SAVED
        // status loads the saved file if it is under 24 hours old, and other statuses do nothing.
        if (this.playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio58191_PlaylistManager.loadStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(TWENTY_FOUR_HOURS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        // Always call the superclass method first
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is under way, so onCreate can restart the
        // fetch.
        if (this.pendingItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, this.pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML, this.lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // left out and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_REFRESH_ACTION_READY, this.progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        // statusText is saved so onCreate can put the same title back before the service
        // reconnects.
        outState.putString(STATUS_TEXT, this.statusText);
    }

    @Override
    public void onStart()
    {
        // Bind to Audio Service
        super.onStart();

        // Get player type
        this.playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound once per start with BIND_AUTO_CREATE, which creates the
        // service if needed without starting it; bindRequested blocks a second bind until onStop.
        if (!this.serviceBound && !this.bindRequested)
        {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev452380.app450189.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev452380.app450189.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unbind onStop makes every time.
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        if (this.serviceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev452380.app450189.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev452380.app450189.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev452380.app450189.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev452380.app450189.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev452380.app450189.broadcast.ERROR");

            // With DEFAULT listed in the filter, broadcasts carrying that category still match,
            // and broadcasts with no category match as well.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.serviceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev452380.app450189.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev452380.app450189.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev452380.app450189.Audio58191.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev452380.app450189.Audio58191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev452380.app450189.Audio58191.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev452380.app450189.Audio58191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev452380.app450189.Audio58191.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
            {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Update the play/pause UI for the new activity
        updatePlayerUi();
    }

    @Override
    public void onStop()
    {
        // Unbind from Audio Service
        super.onStop();

        // Save the playlist
        if (this.playlistExpandable && !Audio58191_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (this.syncTask != null)
        {
            // cancel(true) marks the task cancelled, so its loop stops at the next track and
            // onPostExecute skips the redraw.
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        // Unbinds once a bind was requested, whether or not its connection arrived.
        if (this.serviceBound || this.bindRequested)
        {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        unbindService(this.cacheConnection);
        this.cacheBound = false;

        if (this.serviceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // titleView and seekBar are dropped so the next lookup finds the views again after a
        // restart.
        this.titleView = null;
        this.seekBar = null;

        // The spinner stops, and progressWhenReady is cleared so a later menu build does not
        // restart it.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor)
    {
        // -1 means no swatch background; the controls keep their color, and applyThemeColors
        // resolves a theme color if titleColor is -1 as well.
        if (backgroundColor != -1)
        {
            this.toolbarColor = backgroundColor;

            LinearLayout musicControls =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(titleColor);
    }

    @Override
    protected void setContentView()
    {
        // audio_main must contain the music_controls stub, the recycler and the control ids looked
        // up in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /*
    ** Private methods
    */
    private void startRefreshAnimation()
    {
        // Expanding the refresh item's action view shows the progress; if the menu is not built
        // yet, progressWhenReady makes onCreateOptionsMenu call this again.
        boolean startLater = true;

        if (this.refreshMenuItem != null)
        {
            // Start the icon animation
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startLater = false;
        }

        // Start the animation later if the menu item isn't ready yet
        this.progressWhenReady = startLater;
    }

    /**
     * Collapses the action view and clears progressWhenReady, so a menu built later does not
     * restart the animation.
     */
    private void stopRefreshAnimation()
    {
        if (this.refreshMenuItem != null)
        {
            // Stop the icon animation
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressWhenReady = false;
    }

    private void updatePlayerUi()
    {
        // Redraws the controls from the service. With the service on this list, the bar is enabled
        // and, when the service has a track, its max, position and times come from the service,
        // with polling started while playing. Otherwise everything is disabled and zeroed, the
        // no_track title is shown, blinking stops and the rows are redrawn.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (this.seekBar != null)
        {
            if (this.audioService != null && this.isPlayingCurrentPlaylist())
            {
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack())
                {
                    // Update the rest of the UI to reflect the current audio item
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's title is taken only when nothing real is showing, so an error
                    // message set by the ERROR broadcast stays until something replaces it.
                    if (this.titleView == null || this.statusText == null ||
                            this.statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    // Example: position 65000 with a 200000 max puts the thumb about a third of
                    // the way along; -1 puts it at 0 and shows 0:00.
                    int position = this.audioService.getPosition();
                    String timeText;

                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else
                    {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    this.setCurrentTimeText(timeText);

                    int duration = this.audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (this.audioService.isPlaying())
                    {
                        // Start updating the progress
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else
                {
                    this.seekBar.setProgress(0);
                }

                // A new listener is installed on each refresh. Only drags by the user are handled:
                // the service seeks only when it plays this list, and otherwise the time text just
                // follows the thumb.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && Audio58191.this.audioService != null)
                        {
                            // Move to the new position
                            if (isPlayingCurrentPlaylist())
                            {
                                Audio58191.this.audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                }
                );

                // Set the button state correctly
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else
            {
                // With no service on this list the bar is disabled, so the user cannot seek a
                // track that is not loaded.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null)
                {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is shown only when playing is requested and the service is on this list; in every
        // other case play is shown and pause is GONE.
        playing = (playing && isPlayingCurrentPlaylist());

        if (this.playButton == null)
        {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            if (playing)
            {
                this.playButton.setVisibility(View.GONE);
            } else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            if (playing)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev452380.app450189.Audio58191.PlaylistManager.action.SAVE", null,
                this, Audio58191_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME",
                "Audio58191_playlist.json");

        // The list to save goes through the manager's static holder, not in the intent, so
        // setLoadedPlaylist must run before startService.
        Audio58191_PlaylistManager.setLoadedPlaylist(this.playlist);

        startService(saveIntent);
    }

    // Repeat mode
    private Playlist.RepeatMode getRepeatMode()
    {
        // The saved preference comes first, then the activity's list, then the service, then OFF.
        // The fallbacks apply only when getPrefs gives null, since loadRepeatMode otherwise
        // returns the stored name or OFF.
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        // If there is no saved repeat mode, use the playlist's mode,
        // or the audio service's repeat mode
        if (repeatMode == null)
        {
            if (this.playlist != null)
            {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null)
            {
                repeatMode = this.audioService.getRepeatMode();
            } else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusString)
    {
        if (this.audioService != null)
        {
            // The mode is applied to the service and to the list separately, so both follow it
            // even when they hold different lists.
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit writes the preference synchronously before returning; getRepeatMode reads
                // it back the next time.
                editor.putString(PLAYLIST_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and show no toast; the indicator button passes a message.
        if (statusString != null && statusString.length() > 0)
        {
            showToast(statusString);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIcon != null)
        {
            int color;

            // OFF shows the plain icon in the secondary color, ONE_TRACK the repeat-one icon in
            // the primary color and ALL_TRACKS the plain icon in the primary color; any other
            // value gets the plain icon in the secondary color.
            switch (repeatMode)
            {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Shuffle mode
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode: the saved preference, then the list, then the service, then
        // SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null)
        {
            if (this.playlist != null)
            {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null)
            {
                shuffleMode = this.audioService.getShuffleMode();
            } else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffle, String statusString)
    {
        // Turning shuffle on reshuffles the activity's list; turning it off only changes the mode
        // field and leaves the order as it is.
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (this.audioService != null ?
                this.audioService.getPlaylist() : null);

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled only when its order differs from the
                // activity's, so a list shared by both, already shuffled above, is not shuffled
                // twice.
                if (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the indicator
        updateShuffleIndicator(shuffle);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_SHUFFLE_MODE, shuffle.name());
                editor.commit();
            }
        }

        if (statusString != null && statusString.length() > 0)
        {
            showToast(statusString);
        }
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // A missing key gives OFF; PlayerMode names are read with valueOf, which throws if the
            // stored name no longer matches a RepeatMode constant.
            String name = prefs.getString(PLAYLIST_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // A missing key gives SEQUENTIAL; valueOf throws if the stored name no longer matches
            // a ShuffleMode constant.
            String name = prefs.getString(PLAYLIST_SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        return mode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)
    {
        // SHUFFLE keeps the current drawable and only recolors it with the primary color;
        // SEQUENTIAL resets the drawable and uses the secondary color.
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            int color;

            switch (shuffle)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even when the view is missing, so the checks against no_track
        // elsewhere see the latest text.
        this.statusText = text;

        if (this.titleView == null)
        {
            this.titleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.titleView != null)
        {
            this.titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        // The view is looked up once and kept; onStop does not clear this reference, unlike
        // titleView and seekBar.
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(text);
        }
    }

    private void applyThemeColors(int colorFromSwatch)
    {
        // -1 means no swatch color. The primary color is then the foreground of the toolbar theme,
        // and stays as it was when the theme has no toolbar_theme attribute.
        if (colorFromSwatch == -1)
        {
            int attrResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attrResId != 0)
            {
                colorFromSwatch = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, attrResId));
                this.primaryColor = colorFromSwatch;
            }
        } else
        {
            this.primaryColor = colorFromSwatch;
        }

        // The secondary color starts equal to the primary and is derived from it through the
        // toolbar theme when one exists.
        this.secondaryColor = this.primaryColor;

        int attrResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (attrResId != 0)
        {
            this.secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, attrResId), this.primaryColor);
        }

        // Play, pause, prev, next, the title and both times take the primary color; the shuffle
        // and repeat icons take the secondary.
        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null)
        {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null)
        {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(this.primaryColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(this.primaryColor);
        }

        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null)
        {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.next);
        if (icon != null)
        {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Now update shuffle and repeat indicators to reflect the new secondary color
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null)
        {
            icon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null)
        {
            icon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(this.primaryColor);
        }
    }

    private void playTrackAt(int trackIndex)
    {
        if (this.playlist != null)
        {
            // The index is set first, even when nothing is played, so the rows show it as current
            // after the next redraw.
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        // The item comes from the adapter, so an index the adapter has no item for plays nothing.
        AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);

        if (item != null && this.audioService != null)
        {
            // The list is handed over before the PLAY action, so the TRACK_INDEX extra refers to
            // this list.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());

            intent.putExtra("com.mivorio.dev452380.app450189.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // titleView is cleared so the next setTrackTitle looks the view up again.
            this.titleView = null;

            // When the service is not bound, the same intent is used to bind, and
            // onServiceConnected refreshes the controls when it arrives.
            if (!this.serviceBound)
            {
                this.bindRequested = true;
                bindService(intent, this.serviceConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayerUi();
        }
    }

    private void refreshPlaylistAdapter()
    {
        if (this.recyclerView == null)
        {
            return;
        }

        // The adapter is created on the first call; later calls only swap its list.
        if (this.recyclerView.getAdapter() == null)
        {
            // Initialize it
            this.recyclerView.setAdapter(
                    new AudioListAdapter(this, this, this, this.playlist,
                            R.layout.audio_list_row_audio58191));
        } else
        {
            // Just refresh it
            AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        // The saved first row is restored each time, so a refreshed or reloaded list opens where
        // the user left it.
        restoreScrollPosition();

        if (this.playlist != null && this.audioService != null)
        {
            if (this.pendingAutoPlayTrack >= 0)
            {
                // A pending track is started only when the player is stopped, or paused on another
                // list, and it is discarded either way. Example: AutoPlayTrack 2 while the service
                // is playing another list is dropped without playing.
                boolean onCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !onCurrentPlaylist))
                {
                    // Player is idle, or paused on another playlist, so start playing now
                    playTrackAt(this.pendingAutoPlayTrack);
                }

                // Reset the pending auto-play track
                this.pendingAutoPlayTrack = -1;
            } else
            {
                if (!this.refreshPending)
                {
                    return;
                }

                boolean onCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !onCurrentPlaylist))
                {
                    playTrackAt(0);
                }
            }

            // This is reached only when a pending track or refreshPending was handled, and it
            // clears refreshPending in both cases.
            this.refreshPending = false;
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // This means the service's playlist is the same playlist as this one; it does not check
        // whether audio is playing, so a paused or stopped service on this list counts too.
        return this.audioService != null && this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Runs the cache sync once both the playlist and the cache service are there, unless one is
     * still running.
     */
    private void startCacheSync()
    {
        // A task that is still running is left alone, so a request made during a run is dropped
        // rather than queued.
        if (this.playlist != null && this.cacheService != null &&
                (this.syncTask == null || this.syncTask.getStatus() == AsyncTask.Status.FINISHED))
        {
            this.syncTask = new CacheSyncTask();
            this.syncTask.activity = this;
            this.syncTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Always call superclass
        super.onCreate(savedInstanceState);

        // This must be set before onStart registers the receivers.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio58191_activity_title);

        ViewStub controlsView = (ViewStub)this.findViewById(R.id.music_controls);

        if (controlsView != null)
        {
            // With NO_ID the inflated root keeps the id set in its own layout.
            controlsView.setLayoutResource(R.layout.music_controls);
            controlsView.setInflatedId(View.NO_ID);

            View view = controlsView.inflate();
            if (view == null)
            {
                // Hide the music controls
                controlsView.setVisibility(View.GONE);
            }
        }

        // Each control button is optional; a missing one is skipped without a listener.
        if (this.playButton == null)
        {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        this.recyclerView =
                (RecyclerView)findViewById(R.id.recycler);

        // setHasFixedSize lets RecyclerView skip measuring itself again when the rows change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // The theme is read only once, on the first onCreate of this instance.
        if (this.defaultTheme == -1)
        {
            this.defaultTheme = AppInfo.getDefaultTheme(this);
        }

        boolean getTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Restore any latest track info
            this.showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            // A showing dialog or a pending item marks track info as involved, which sets the max
            // age to 0 below.
            getTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            this.pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            if (this.pendingItem != null)
            {
                getTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The saved title is shown at once, so the screen does not flash no_track before the
            // service reconnects.
            this.statusText = savedInstanceState.getString(STATUS_TEXT);
            if (this.statusText != null)
            {
                setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.
                    getBoolean(START_PROGRESS_WHEN_REFRESH_ACTION_READY);
            this.needRefreshAction = savedInstanceState.
                    getBoolean(NEED_REFRESH_ACTION);
            this.playlistExpandable =
                    savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Check the intent for a track to auto-play
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no auto-play; the track plays once the service connects or the adapter is
            // refreshed with the service bound.
            this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create, so nothing set by an earlier instance plays track 0.
        this.refreshPending = false;

        // When the manager is not loading, an expandable list is loaded from the manager and a fixed list
        // is built directly from the resource arrays.
        if (!Audio58191_PlaylistManager.isLoading(this))
        {
            // Should this playlist automatically expand with tracks from the server?
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio58191_track_types,
                    R.array.Audio58191_track_files);

            if (this.playlistExpandable)
            {
                // Reset the refresh action
                this.needRefreshAction = true;

                // 86,400,000 ms is 24 hours, the same limit onRestart uses for a SAVED list.
                long maxAge = TWENTY_FOUR_HOURS;
                if (this.showingTrackInfo || getTrackInfo)
                {
                    // No max age while track info is being shown or fetched
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else
            {
                // Create it from R.arrays
                Playlist.Builder builder = new Playlist.Builder(this);
                // The name, source type, modes and id match those expandPlaylist gives its empty
                // list, so both paths describe the same playlist.
                builder.name = "Audio58191/playlist_6";
                builder = builder.fromResources(this,
                        R.array.Audio58191_track_files,
                        R.array.Audio58191_track_titles,
                        R.array.Audio58191_track_descriptions,
                        R.array.Audio58191_track_types);
                builder.sourceType = Playlist.SourceType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else
        {
            // After recreation the saved expandable flag is kept; only a fresh start recomputes it
            // while the manager is loading.
            if (savedInstanceState == null)
            {
                // Should this playlist automatically expand with tracks from the server?
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio58191_track_types,
                        R.array.Audio58191_track_files);
                // Reset the refresh action
                this.needRefreshAction = this.playlistExpandable;
            }

            // An expansion still running from before shows the refresh animation, which is held
            // until the menu exists.
            if (Audio58191_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Limit volume control to media stream as this is an audio activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad goes into contentAdLayout here and again in onDelayedAdLoad.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            this.lastRotation = display.getRotation();
        }

        // Force the theme colors to be initialized
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Builds the two managed dialogs. Activity keeps each dialog and calls onPrepareDialog
        // before every show, which is where the content is filled in and the fetch starts;
        // removeDialog forces the next show to build the dialog again.
        switch (id)
        {
            case DIALOG_TRACK_INFO_ID:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int button)
                            {
                                // Both OK and cancel clear showingTrackInfo, so a later save does
                                // not reopen the dialog.
                                Audio58191.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                Audio58191.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_DOWNLOADING_TRACK_INFO_ID:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and drops the pending
                // item; without a running task it only closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancel the running track info task
                        if (Audio58191.this.metadataTask != null)
                        {
                            Audio58191.this.metadataTask.cancel(true);
                            Audio58191.this.metadataTask = null;
                            Audio58191.this.pendingItem = null;
                            Audio58191.this.removeDialog(DIALOG_DOWNLOADING_TRACK_INFO_ID);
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
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // For the info dialog, each section is filled from the trackInfo fields, and an empty
        // section's heading, line and text are hidden together. For the progress dialog, the fetch
        // for pendingItem starts here.
        if (id == DIALOG_TRACK_INFO_ID)
        {
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title falls back to the track_has_no_title string.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
                            this.trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Every section follows this pattern: a non-empty value shows all three views and
                // sets the text, an empty one hides all three.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the view is laid out
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, Audio58191.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_DOWNLOADING_TRACK_INFO_ID)
        {
            // Live streams get listener stats, asset items the asset's metadata and other items
            // StreamInfoTask by uri; each path ends by removing the progress dialog and showing
            // the info dialog on the handler.
            final AudioItem item = this.pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A uri that failed last time skips the fetch and shows the bare item at once.
                    if (differsFromLastBadHtml(item.uri))
                    {
                        this.pendingItem = item;
                        RemoteInfoTask streamTask = new RemoteInfoTask(new RemoteInfoTask.LoaderCallback()
                        {
                            @Override
                            public void onResult(ListenerStats metadata)
                            {
                                // A failed lookup marks this uri, so it is not fetched again.
                                if (metadata == null)
                                    Audio58191.this.lastBadHtml = item.uri;
                                Audio58191.this.showStreamInfo(item, metadata);
                            }
                        });
                        // The task is stored so the progress dialog's cancel and onDestroy can
                        // stop it.
                        this.metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    // ListenerStats.empty() leads setStreamTrackInfo to the bare-title branch.
                    showStreamInfo(item, ListenerStats.empty());
                    return;
                }

                this.pendingItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfo(final String title, final String artist,
                                            final String album, final String year)
                    {
                        // The fields are cleared as soon as a result arrives; the dialog swap is
                        // posted to the handler.
                        Audio58191.this.metadataTask = null;
                        Audio58191.this.pendingItem = null;

                        if (Audio58191.this.handler != null)
                        {
                            Audio58191.this.handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    Audio58191.this.removeDialog(DIALOG_DOWNLOADING_TRACK_INFO_ID);
                                    // An empty title from the file falls back to the playlist's
                                    // title, while artist, album and year are shown as read, and a
                                    // null value hides its section.
                                    Audio58191.this.trackInfoTitle = (title != null && title.length() > 0 ?
                                            title : item.title);
                                    Audio58191.this.trackInfoAlbum = album;
                                    Audio58191.this.trackInfoArtist = artist;
                                    Audio58191.this.trackInfoYear = year;
                                    Audio58191.this.trackInfoShoutcast = "";
                                    Audio58191.this.trackInfoDescription = item.description;
                                    Audio58191.this.trackInfoScrollY = 0;
                                    Audio58191.this.showingTrackInfo = true;
                                    Audio58191.this.showDialog(DIALOG_TRACK_INFO_ID);
                                }
                            });
                        }
                    }
                };

                // Asset items are opened from the app's assets. Other non-live items go to
                // StreamInfoTask by uri.
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.metadataTask = assetTask;
                    try
                    {
                        String fileName = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3". A null or
                        // empty folder, or a list still loading, leaves the uri as the path.
                        String path = (folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName);
                        // openFd throws IOException for a missing path or a compressed asset; the
                        // catch then shows the basic info instead.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (this.handler != null)
                        {
                            // Show the basic track info instead
                            this.handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    Audio58191.this.removeDialog(DIALOG_DOWNLOADING_TRACK_INFO_ID);
                                    Audio58191.this.setStreamTrackInfo(item, null);
                                    Audio58191.this.trackInfoScrollY = 0;
                                    Audio58191.this.showingTrackInfo = true;
                                    Audio58191.this.showDialog(DIALOG_TRACK_INFO_ID);
                                }
                            });
                        }
                        return;
                    }
                }

                // Items that are neither live streams nor assets go to StreamInfoTask with their
                // uri.
                StreamInfoTask mediaTask = new StreamInfoTask(listener);
                this.metadataTask = mediaTask;
                mediaTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item there is nothing to fetch, so the progress dialog is just
            // removed.
            if (this.handler != null)
            {
                // Nothing to get info on
                this.handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        Audio58191.this.removeDialog(DIALOG_DOWNLOADING_TRACK_INFO_ID);
                    }
                });
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    public void onDestroy()
    {
        // Cleanup the track info task if it is still running
        if (this.metadataTask != null)
        {
            // Cancels a running info fetch and drops the pending item and the service reference
            // before the superclass tears down.
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share becomes an always-visible action with its icon when shareAsAction is set, and is
        // removed otherwise.
        if (this.shareAsAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set; it is the one
        // startRefreshAnimation expands, and a pending animation starts here.
        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady)
            {
                startRefreshAnimation();
            }
        } else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                // The submenu entry matching the current mode is checked each time the menu opens,
                // so it follows changes made with the indicator buttons.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // Any mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                int itemId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;

        // Shuffle items change the mode but leave processed false, so the superclass also sees
        // them; repeat items count as handled only when a list exists.
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.goto_current_track:
                // This item only shows a toast; it does not scroll the list.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.share:
            {
                String shareText = "";

                // Prefers the service's now-playing text, unless it is empty or no_track, and
                // appends the current item's link; without a track, the list's current item is
                // described, and the app name is the last fallback.
                if (this.audioService != null && this.audioService.hasTrack())
                {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isLink())
                    {
                        String link = currentItem.uri;
                        shareText += (shareText.length() > 0 ? " " : "") + link;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    // describeItem wraps its result in listening_to, so this text already carries
                    // that prefix.
                    shareText = describeItem(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                {
                    shareText = AppInfo.getAppName(this, this.defaultTheme);
                    shareText = getString(R.string.listening_to, shareText);
                }

                // ACTION_SEND with text/plain lets any app that accepts plain text receive the
                // share.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                processed = true;
                break;
            }
            case R.id.stop:
                // Stop sends the service's own stop action whatever list it is playing, and counts
                // as handled even without a service.
                if (this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    startService(intent);
                }

                processed = true;
                break;
            case R.id.refresh:
                // The scroll row is saved first so refreshPlaylistAdapter can restore it after the
                // expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            default:
                break;
        }

        return (processed || super.onOptionsItemSelected(item));
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        // Before Android 6 (M) the write-settings permission is granted at install, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts; storage mounted read-only returns false.
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    private boolean hasPhoneService()
    {
        // A phone is assumed when no TelephonyManager is available; only PHONE_TYPE_NONE reports
        // false.
        boolean hasPhone = true;
        TelephonyManager telMgr = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);

        if (telMgr != null)
        {
            if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    private void setRingtone(int position, int ringtoneType)
    {
        // Make sure external storage is mounted and writable
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist != null)
        {
            AudioItem item = null;

            // An out-of-range position gives no item and shows the could-not-get-item error.
            if (this.playlist.isValidIndex(position))
            {
                item = this.playlist.getItem(position);
            }
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A live stream can't be used as a ringtone
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Notification and alarm sounds can still be set without a phone radio; only
                // ringtones are refused.
                if (!hasPhoneService() &&
                        ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    // No phone, so no ringtones
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev452380.app450189.SetRingtoneService.AUDIO_ITEM", item);
                // The folder travels with the item so the service can locate asset files, as
                // onPrepareDialog does with folder plus uri.
                intent.putExtra("com.mivorio.dev452380.app450189.SetRingtoneService.AUDIO_FOLDER",
                        this.playlist.folder);
                intent.putExtra("com.mivorio.dev452380.app450189.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                startService(intent);
            } else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type)
    {
        int id;
        // Throws IllegalArgumentException for any type other than the three RingtoneManager types;
        // setRingtone passes only those.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    @Override
    public void onPause()
    {
        // Always call the superclass method first
        super.onPause();

        // Save the current position
        saveScrollPosition();

        this.retainingInstance = false;
    }

    private void loadPlaylist(long maxAge)
    {
        // Asks the manager to load the saved JSON list if it is no older than maxAge ms;
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED comes back to PlaylistManagerReceiver.
        Intent intent = new Intent(
                "com.mivorio.dev452380.app450189.Audio58191.PlaylistManager.action.LOAD",
                null, this, Audio58191_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME",
                "Audio58191_playlist.json");
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(intent);
    }

    private void expandPlaylist()
    {
        // Seeds the manager with an empty list carrying this playlist's identity and modes, then
        // asks it to fill the list from the resource arrays and save it; the result arrives as
        // PLAYLIST_EXPANDED or ERROR. The intent uses the application context.
        Intent intent = new Intent(
                "com.mivorio.dev452380.app450189.Audio58191.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio58191_PlaylistManager.class);

        // Fill in some Playlist values here
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio58191/playlist_6";
        builder.sourceType = Playlist.SourceType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Playlist emptyPlaylist = builder.build();

        // The seeded list sits in the same static holder that PlaylistManagerReceiver reads with
        // getLoadedPlaylist.
        Audio58191_PlaylistManager.setLoadedPlaylist(emptyPlaylist);

        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio58191_track_files);
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio58191_track_titles);
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio58191_track_descriptions);
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio58191_track_types);
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.FILENAME",
                "Audio58191_playlist.json");
        // Saving after expanding replaces the save that the loaded branch of the receiver performs
        // itself.
        intent.putExtra("com.mivorio.dev452380.app450189.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // The animation starts after the request is sent and stops when the receiver gets
        // PLAYLIST_EXPANDED or ERROR_EXPANDING.
        startRefreshAnimation();
    }

    private void showToast(String message)
    {
        // Empty messages are ignored; one Toast is reused with its text replaced, so rapid mode
        // changes show the latest message.
        if (message == null || message.length() == 0)
        {
            return;
        }

        if (this.toast == null)
        {
            this.toast = Toast.makeText(this, "",
                    Toast.LENGTH_SHORT);
        }
        if (this.toast != null)
        {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share clickListener, which tells them apart by the button argument; back or
        // a touch outside goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private SharedPreferences getPrefs()
    {
        // A fixed named preferences file, unlike getPreferences in saveScrollPosition, whose file
        // belongs to this activity alone.
        return getSharedPreferences("com.mivorio.dev452380.app450189.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void saveScrollPosition()
    {
        if (this.layoutManager != null)
        {
            // The first fully visible row is stored, or 0 when none is fully visible, together
            // with the list's player state and current index.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }

            // Save the scroll position in saved preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null)
                    {
                        editor.putString("playerState",
                                this.playlist.playerState.name());
                        editor.putInt("currentTrack",
                                this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition()
    {
        // Restore the scroll position from saved preferences
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // A missing value gives row 0, the top of the list.
            int prevFirstVisible = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(prevFirstVisible);
            }
        }
    }

    private void requestWriteSettingsPermission(int type, int position)
    {
        // Remembers the request, explains it, and on OK opens the system write-settings screen for
        // this package; onActivityResult picks up from there, and declining or cancelling clears
        // the request.
        this.pendingPermissionRequest = type;
        this.pendingPermissionPosition = position;

        // Explain why we need access
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code lets onActivityResult tell this screen's return
                                // from other results.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev452380.app450189"));
                                Audio58191.this.startActivityForResult(intent, PERMISSIONS_WRITE_SETTINGS_REQUEST);
                                break;
                            default:
                                // Just ignore the request
                                Audio58191.this.pendingPermissionRequest = -1;
                                Audio58191.this.pendingPermissionPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Ignore the request
                        Audio58191.this.pendingPermissionRequest = -1;
                        Audio58191.this.pendingPermissionPosition = -1;
                    }
                });
    }

    private void stopBlinking()
    {
        // Stops the timer and makes the time visible; it does nothing before the time view has
        // been looked up.
        if (this.blinkHelper != null && this.currentTimeView != null)
        {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}

/*
 * Keeps the audio cache map for the selected cache file and drives the separate services that
 * download, load, save and update cache files. Requests come in through bound calls or start
 * intents. Work is handed to FileDownloader, AudioCacheLoader, AudioCacheSaver or
 * AudioCacheUpdater, and their local broadcasts come back to four inner receivers. Those receivers
 * update item status in the map and re-broadcast the results under the AudioCache actions. The
 * static registry cacheMap lets the loader and saver reach a map by file name. The fields
 * savingFilename and loadingFilename stop the same job from starting twice. pendingDownloads and
 * foregroundCount keep the download notification up until the last tracked download ends, and a
 * save runs at that point if anything changed.
 */
package com.mivorio.dev452380.app450189;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The object is both started and bound. onCreate has to run before any broadcast is sent, because
 * broadcastManager is only assigned there.
 */
public class AudioCacheService extends Service
        implements CacheListener
{
    /**
     * Both listeners are built here, so they exist before onCreate. The map created here gets its
     * status listener only when onCreate attaches it.
     */
    public AudioCacheService()
    {
        // Deletes reported by the map become a DELETED broadcast on success. On failure they
        // become an ERROR broadcast whose text is the unable_to_delete_file string with filePath
        // filled in.
        deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String key, String filePath, boolean success)
        {
            if(success)
                broadcastDeleted(key, filePath);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, new Object[] {
                    filePath
                }));
        }
        };
        // statusListener is still null at this point, so this map has no status listener until
        // onCreate sets cache.statusListener.
        cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        // Every item status change runs this listener. It stamps lastChangeTime, broadcasts
        // STATUS_CHANGE with the status name and item key, and then forwards the change to
        // externalListener if one is set.
        statusListener = new CacheListener.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status)
        {
            // isChangedSinceSave compares this stamp with lastSaveTime. Any status change
            // therefore makes the next saveIfChanged start a save.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev452380.app450189.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.dev452380.app450189.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev452380.app450189.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if(externalListener != null)
                externalListener.onStatusChanged(key, status);
        }
        };
    }

    /**
     * Each accepted download raises the count by one. The downloader and updater receivers lower
     * it as tracked downloads end and stop the foreground state at zero. The id matches the one
     * used for PROGRESS updates, so both refresh the same notification.
     */
    private void showForeground(Notification notification)
    {
        foregroundCount = foregroundCount + 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * The registry is static, so the loader and saver can find a map by file name through
     * getCache. A null map removes the entry, and a null or empty name is ignored. The checks
     * above keep null keys and values away from the ConcurrentHashMap, which rejects both.
     */
    public static void registerCache(String filename, AudioCacheMap audioCache)
    {
        if(filename == null || filename.length() <= 0){
            return;}
        if(cacheMap == null){
            cacheMap = new ConcurrentHashMap<>();
        }
        if(cacheMap == null){
            return;
        }
        if(audioCache != null) {
            cacheMap.put(filename, audioCache);
        }else {
            cacheMap.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or for a name that was
     * never registered.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if(filename != null && filename.length() > 0)
            if(cacheMap != null)
                return cacheMap.get(filename);

        return null;
    }

    /**
     * Stores the flag under the key "notfound_" plus the name in the private preferences file
     * AudioCacheService; for "a.cache" the key is "notfound_a.cache". apply writes asynchronously.
     * isNotFound reads the flag so that mergeAndDelete skips files already merged or known to be
     * missing.
     */
    private static void markNotFound(Context context, String filename)
    {
        if(filename == null || filename.length() <= 0)
            return;
        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                editor.putBoolean((new StringBuilder()).append("notfound_").append(filename).toString(), true);
                editor.apply();
            }
        }
    }

    /**
     * Reads the same key written by markNotFound. It defaults to false, including for a null or
     * empty name.
     */
    private static boolean isNotFound(Context context, String filename)
    {
        if(filename == null || filename.length() <= 0)
            return false;
        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if(sharedPreferences != null)
            return sharedPreferences.getBoolean((new StringBuilder()).append("notfound_").append(filename).toString(), false);
        return false;
    }

    /**
     * The map is registered under the name before the saver starts, so the saver can look it up by
     * that name. savingFilename blocks a second save of the same name until the saver receiver
     * resets it to "" on SAVED, CANCELLED or ERROR.
     */
    private void startSaver(String filename, AudioCacheMap saveCache)
    {
        if(filename == null || filename.length() <= 0 || saveCache == null)
            return;
        // A request for the name already being saved is dropped, not queued.
        if(filename.equals(savingFilename))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, saveCache);
        intent.putExtra("com.mivorio.dev452380.app450189.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Used when the last tracked download ends and in onDestroy. It saves only when a status
     * change is newer than the last confirmed save.
     */
    private void saveIfChanged()
    {
        if(isChangedSinceSave())
        {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Whatever the name, the map in use is the one saved.
     */
    private void saveCache(String filename)
    {
        startSaver(filename, cache);
    }

    /**
     * loadingFilename keeps a second load of the same name from starting. The loader receiver
     * resets it when LOADED, CANCELLED, FILE_NOT_FOUND or ERROR arrives for that name.
     */
    final void startLoader(String filename)
    {
        if(filename == null || filename.length() <= 0 || filename.equals(loadingFilename))
        {
            return;
        }else
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev452380.app450189.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if(filename.equals(pendingFilename))
                pendingFilename = "";
            return;
        }
    }

    /**
     * Returns the text after the last '/' or, if there is no '/', after the last '\'.
     * "/data/c/song.mp3" gives "song.mp3", "a\b.mp3" gives "b.mp3", "dir/" gives "", a name with
     * no separator is returned unchanged, and null gives "".
     */
    private static String fileNameOf(String path)
    {
        if(path == null)
            return "";
        int separatorPos = path.lastIndexOf('/');
        if(separatorPos < 0)
            separatorPos = path.lastIndexOf('\\');
        if(separatorPos >= 0)
            return path.substring(1 + separatorPos);
        return path;
    }

    /**
     * Built once and reused, so PROGRESS updates change the same builder. The channel id
     * "audio_cache" is the one created in onCreate. Ongoing and alert-once keep repeated progress
     * updates quiet.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
            notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache")).setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * The DEFAULT category is added to each broadcast, so a receiver's filter must list DEFAULT to
     * match. An intent filter matches only when every category of the intent is in the filter.
     */
    final void broadcastDownloaded(String fromUri, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev452380.app450189.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev452380.app450189.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev452380.app450189.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev452380.app450189.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev452380.app450189.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev452380.app450189.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev452380.app450189.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The deleteListener also calls this method and passes the map's item key as fromUri.
     */
    final void broadcastDeleted(String fromUri, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev452380.app450189.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev452380.app450189.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev452380.app450189.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra carries the item key or file name that failed.
     */
    final void broadcastErrorMessage(String file, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev452380.app450189.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev452380.app450189.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev452380.app450189.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This variant sends no ERROR_MESSAGE and an empty FILE, so listeners must handle a missing
     * message.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev452380.app450189.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev452380.app450189.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload when the item is already available and its file still exists, in place
     * of starting a download.
     */
    private void broadcastAlreadyInCache(String fromUri, String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev452380.app450189.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev452380.app450189.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev452380.app450189.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The set is created lazily and set back to null by the receivers once it empties. Adding a
     * URI already present changes nothing.
     */
    private void addPending(String fromUri)
    {
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * The null checks cover the lazily created set and a missing URI.
     */
    final boolean isPending(String fromUri)
    {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Called by selectFile before switching files. When no file is selected, currentFilename is ""
     * and startSaver returns without saving.
     */
    private void saveCurrentCache()
    {
        registerCache(currentFilename, cache);
        saveCache(currentFilename);
    }

    // The cache changed after the last successful save.
    private boolean isChangedSinceSave()
    {
        // Both values are System.currentTimeMillis stamps that start at 0. A new instance counts
        // as unchanged until its first status change.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * A name not yet in the registry gets a fresh empty map, or keeps the map in use when complete
     * is set; that map is registered, and a load is started. When LOADED arrives, this runs again
     * with complete set to true. If the registry then holds a different map for the name, the map
     * in use is merged into it.
     */
    private void setCurrentFile(String filename, boolean complete)
    {
        AudioCacheMap registered = getCache(filename);
        if(registered == null)
        {
            if(!complete)
            {
                // Only a plain file switch reaches this line. selectFile has already saved the old
                // map, so replacing it here loses no unsaved items.
                cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
                cache.statusListener = statusListener;
            }
            registerCache(filename, cache);
            startLoader(filename);
        } else
        {
            // The listeners move onto the registered map so its status changes and deletes reach
            // this service.
            registered.deleteListener = deleteListener;
            registered.statusListener = statusListener;
            // The merge happens only when a load completes. With complete false, the registered
            // map is adopted as it is.
            if(complete && cache != null && registered != cache)
                registered.merge(cache);
            cache = registered;
        }
        currentFilename = filename;
    }

    /**
     * When cache is null, which is the case after onDestroy, the accessors in this group return
     * "", an empty item or false in place of calling the map.
     */
    public final String getCachePath()
    {
        if(cache != null)
        {
            return cache.getCachePath();
        } else
        {
            return "";
        }
    }

    public final String getFilePath(String key)
    {
        if(cache != null)
            return cache.getFilePath(key);
        else
            return "";
    }

    public final String getCacheFilePath(String fileName)
    {
        return cache != null ? cache.getCacheFilePath(fileName) : "";
    }

    public final String getCacheKey(String filePath)
    {
        if(cache != null)
            return cache.getCacheKey(filePath);
        else
            return "";
    }

    public final void setStatus(String key, CacheItem.Status newStatus)
    {
        if(cache != null)
            cache.setItemStatus(key, newStatus);
    }

    public final void setCached(String key, boolean value)
    {
        if(cache != null)
            cache.setItemFlag(key, value);
    }

    public final void setItemSize(String key, int size)
    {
        if(cache != null)
            cache.setItemSize(key, size);
    }

    public final void setItemSizeAndStatus(String key, int size, CacheItem.Status newStatus)
    {
        if(cache != null)
            cache.setItemSizeAndStatus(key, size, newStatus);
    }

    public final CacheItem getCacheItem(String key)
    {
        if(cache != null)
            return cache.getItem(key);
        else
            return CacheItem.empty();
    }

    public final boolean hasCacheItem(String key)
    {
        if(cache != null)
            return cache.hasItem(key);
        else
            return false;
    }

    public final boolean isAvailable(String key)
    {
        if(cache != null)
            return cache.isAvailable(key);
        else
            return false;
    }

    /**
     * Returns true without a new job when the URI is already pending, or when the item is
     * available and its file exists. Returns false when there is no map, the URI is empty, or
     * caching is disabled. Otherwise the item is marked QUEUED, a file name is assigned,
     * FileDownloader is started, foregroundCount rises by one, and the URI becomes pending.
     */
    public final boolean startDownload(String fromUri, boolean overwriteExisting, boolean startPlaying, PendingIntent autoplayIntent)
    {
        if(isPending(fromUri))
            return true;
        if(cache == null)
            return false;
        if(fromUri == null || fromUri.length() <= 0)
            return false;
        // If an item is marked available but its file is gone, the code falls through and
        // downloads it again.
        if(!overwriteExisting && cache.isAvailable(fromUri))
        {
            String filePath = cache.getFilePath(fromUri);
            if((new File(filePath)).exists())
            {
                // Setting READY fires statusListener, which also stamps lastChangeTime.
                cache.setItemStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, filePath);
                return true;
            }
        }
        if(CachePreferences.isCacheEnabled())
        {
            cache.setItemStatus(fromUri, CacheItem.Status.QUEUED);
            (new File(cache.getCachePath())).mkdirs();
            String fileName = cache.generateFilename(fromUri);
            // The assigned name must be set before getFilePath below, which builds TO_PATH from
            // it.
            cache.setFilename(fromUri, fileName);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev452380.app450189.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev452380.app450189.extra.TO_PATH", cache.getFilePath(fromUri));
            intent.putExtra("com.mivorio.dev452380.app450189.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev452380.app450189.extra.AUTOPLAY", startPlaying);
            // FileDownloader echoes this name back, and FileDownloaderReceiver compares it with
            // currentFilename to decide whether a result belongs to the map in use.
            intent.putExtra("com.mivorio.dev452380.app450189.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.mivorio.dev452380.app450189.extra.TIMESTAMP", System.currentTimeMillis());
            if(autoplayIntent != null)
                intent.putExtra("com.mivorio.dev452380.app450189.extra.AUTOPLAY_INTENT", autoplayIntent);
            // The downloader always receives false here. overwriteExisting only decides whether
            // the already-cached early return above is taken.
            intent.putExtra("com.mivorio.dev452380.app450189.extra.OVERWRITE", false);
            ArrayList<String> mimes = new ArrayList<>();
            mimes.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev452380.app450189.extra.UNACCEPTABLE_MIME_TYPES", mimes);
            // The content text stays empty until the first PROGRESS broadcast fills in the file
            // name.
            Notification notification = getNotificationBuilder().setContentText("").build();
            showForeground(notification);
            startService(intent);
            // Added after the service starts. A repeated call for the same URI then returns true
            // at the top without starting another job.
            addPending(fromUri);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled, and any other state does nothing. The status
     * changes only later, when FileDownloader sends its CANCELLED broadcast.
     */
    public final void cancelDownload(String fromUri)
    {
        if(cache != null && fromUri != null && fromUri.length() > 0)
        {
            CacheItem.Status itemStatus = cache.getItemStatus(fromUri);
            if(itemStatus == CacheItem.Status.QUEUED || itemStatus == CacheItem.Status.DOWNLOADING)
            {
                Intent intent = new Intent("com.mivorio.dev452380.app450189.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev452380.app450189.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev452380.app450189.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev452380.app450189.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
                return;
            }
        }
    }

    /**
     * Same as startDownload without overwrite or autoplay.
     */
    public final boolean queueDownload(String fromUri)
    {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns false when there is no map, the URI is empty, caching is disabled, or the item is
     * not available. Otherwise it returns true at once, even while the file is still being deleted
     * in the background. An empty file path returns true and changes nothing.
     */
    public final boolean deleteCache(final String fromUri)
    {
        if(cache == null || fromUri == null || fromUri.length() <= 0)
            return false;
        if(!CachePreferences.isCacheEnabled())
            return false;
        if(!cache.isAvailable(fromUri))
            return false;
        final String filePath = cache.getFilePath(fromUri);
        if(filePath != null && filePath.length() > 0)
        {
            if((new File(filePath)).exists())
            {
                // The callback runs after the background delete. On success it clears the item
                // flag, sets READY and broadcasts DELETED. On failure it broadcasts an error
                // message that names the path.
                FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public final void onResult(boolean success)
                {
                    if(success)
                    {
                        cache.setItemFlag(fromUri, false);
                        cache.setItemStatus(fromUri, CacheItem.Status.READY);
                        broadcastDeleted(fromUri, filePath);
                        return;
                    } else
                    {
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, new Object[] {
                            filePath
                        }));
                        return;
                    }
                }
                });
                fileDeleteTask.execute(new String[] {
                filePath
                });
            } else
            {
                // The file is already gone, so the item is reset at once and no broadcast is sent.
                cache.setItemFlag(fromUri, false);
                cache.setItemStatus(fromUri, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * filename must not be null, because length is called on it. The first selection, made while
     * currentFilename is still "", keeps the items already in the map and loads the file into it.
     * Any later switch saves the old file first and starts from a fresh map. If cache is null, the
     * code skips straight to the fresh-map path.
     */
    public final void selectFile(String filename)
    {
        if(filename.length() <= 0)
            return;
        if(cache != null)
        {
            if(filename.equals(currentFilename))
                return;
            if(currentFilename == null || currentFilename.length() <= 0)
            {
                setCurrentFile(filename, true);
                return;
            }
            saveCurrentCache();
        }
        setCurrentFile(filename, false);
    }

    /**
     * Starts a load flagged MERGE_AND_DELETE. It is skipped for the current file and for names
     * marked not found. It does not use the loadingFilename guard, and AudioCacheLoaderReceiver
     * does the merging.
     */
    public final void mergeAndDelete(String filename)
    {
        if(filename.length() <= 0 || isNotFound(this, filename))
            return;
        if(filename.equals(currentFilename))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev452380.app450189.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev452380.app450189.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the platform call onRebind, not onBind, when a client binds again
        // after all clients have unbound.
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The receivers, statusListener and broadcast helpers depend on this, so it must be set
        // before they can fire.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // "notification" is the value of Context.NOTIFICATION_SERVICE.
        notificationManager = (NotificationManager)getSystemService("notification");
        CachePreferences.init(this);
        // Notification channels are required from API 26. The id "audio_cache" must match the one
        // used in getNotificationBuilder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A null map, or the shared AudioCacheMap.EMPTY, is replaced with a fresh map. The
        // listener is then attached to whichever map is in use.
        if(cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        cache.statusListener = statusListener;
        // Each receiver is registered only when its field is null. onDestroy sets the fields back
        // to null, so a later onCreate can register them again.
        if(downloaderReceiver == null)
        {
            IntentFilter filters = new IntentFilter("com.mivorio.dev452380.app450189.FileDownloader.broadcast.DOWNLOADED");
            filters.addAction("com.mivorio.dev452380.app450189.FileDownloader.broadcast.DOWNLOADING");
            filters.addAction("com.mivorio.dev452380.app450189.FileDownloader.broadcast.PROGRESS");
            filters.addAction("com.mivorio.dev452380.app450189.FileDownloader.broadcast.CANCELLED");
            filters.addAction("com.mivorio.dev452380.app450189.FileDownloader.broadcast.ERROR");
            filters.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filters);
        }
        if(saverReceiver == null)
        {
            IntentFilter filters = new IntentFilter("com.mivorio.dev452380.app450189.AudioCacheSaver.broadcast.SAVED");
            filters.addAction("com.mivorio.dev452380.app450189.AudioCacheSaver.broadcast.CANCELLED");
            filters.addAction("com.mivorio.dev452380.app450189.AudioCacheSaver.broadcast.ERROR");
            filters.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filters);
                // savingFilename starts as null, and it is set to "" here so it means idle.
                savingFilename = "";
            }
        }
        if(loaderReceiver == null)
        {
            IntentFilter filters = new IntentFilter("com.mivorio.dev452380.app450189.AudioCacheLoader.broadcast.LOADED");
            filters.addAction("com.mivorio.dev452380.app450189.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filters.addAction("com.mivorio.dev452380.app450189.AudioCacheLoader.broadcast.CANCELLED");
            filters.addAction("com.mivorio.dev452380.app450189.AudioCacheLoader.broadcast.ERROR");
            filters.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filters);
                // loadingFilename is set to "" for the same reason.
                loadingFilename = "";
            }
        }
        if(updaterReceiver == null)
        {
            IntentFilter filters = new IntentFilter("com.mivorio.dev452380.app450189.AudioCacheUpdater.broadcast.SAVED");
            filters.addAction("com.mivorio.dev452380.app450189.AudioCacheUpdater.broadcast.CANCELLED");
            filters.addAction("com.mivorio.dev452380.app450189.AudioCacheUpdater.broadcast.ERROR");
            filters.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filters);
        }
    }

    @Override
    public void onDestroy()
    {
        // The receivers are unregistered before the final save. The saver's SAVED reply therefore
        // does not reach this instance, and lastSaveTime is left as it was.
        if(downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save runs while cache is still set. Afterwards the listeners are detached, so a map
        // kept in the static registry no longer calls into this instance.
        saveIfChanged();
        if(cache != null)
        {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A start intent must carry an action, because equals is called on it directly. Every
        // branch returns START_NOT_STICKY, so the system does not restart the service and
        // deliver a null intent.
        String action = intent.getAction();
        if(action.equals("com.mivorio.dev452380.app450189.AudioCache.action.START"))
            return START_NOT_STICKY;
        if(action.equals("com.mivorio.dev452380.app450189.AudioCache.action.SAVE_CACHE"))
        {
            String savefilename = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.FILENAME");
            // If no name is given, the current file is used. If both are empty, startSaver ignores
            // the request.
            if((savefilename == null || savefilename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                savefilename = currentFilename;
            // When ONLY_IF_CHANGED is true, the save runs only if a status change came after the
            // last confirmed save. When it is absent or false, the save always runs.
            if(!intent.getBooleanExtra("com.mivorio.dev452380.app450189.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave())
                saveCache(savefilename);
            return START_NOT_STICKY;
        }
        if(action.equals("com.mivorio.dev452380.app450189.AudioCache.action.LOAD_CACHE"))
        {
            String loadfilename = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.FILENAME");
            // Falls back to the current file the same way. An empty result is ignored by
            // startLoader.
            if((loadfilename == null || loadfilename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                loadfilename = currentFilename;
            startLoader(loadfilename);
            return START_NOT_STICKY;
        }
        if(action.equals("com.mivorio.dev452380.app450189.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev452380.app450189.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev452380.app450189.extra.AUTOPLAY", false);
            // A missing AUTOPLAY_INTENT extra gives null, and startDownload then adds no autoplay
            // intent.
            android.app.PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev452380.app450189.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        }
        if(action.equals("com.mivorio.dev452380.app450189.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.FROM_URI");
            deleteCache(fromUri);
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager broadcastManager;
    private AudioCacheMap cache;
    /**
     * Holds the URIs of downloads this instance is tracking. It is null whenever it would be
     * empty.
     */
    private Set<String> pendingDownloads;
    /**
     * "" means no cache file is selected yet.
     */
    private String currentFilename = "";
    /**
     * When set, it receives each status change after the STATUS_CHANGE broadcast.
     */
    private CacheListener.StatusListener externalListener;
    /**
     * Holds the name of the save in progress, or "" when idle.
     */
    private String savingFilename;
    /**
     * Holds the name of the load in progress, or "" when idle.
     */
    private String loadingFilename;
    private String pendingFilename = "";
    /**
     * Counts the tracked downloads that keep the foreground notification. The receivers clamp it
     * at 0.
     */
    private int foregroundCount = 0;
    private long lastSaveTime = 0L;
    private long lastChangeTime = 0L;
    /**
     * Shared by all instances in the process. It is created on the first registerCache call.
     */
    private static Map<String, AudioCacheMap> cacheMap;
    private AudioCacheMap.DeleteListener deleteListener;
    private CacheListener.StatusListener statusListener;

    /**
     * Only replies for savingFilename are handled; a reply for any other name is ignored. SAVED
     * stamps lastSaveTime and re-broadcasts SAVED. CANCELLED and ERROR leave lastSaveTime as it
     * was, so a later saveIfChanged tries again. Every handled reply clears the guard and starts a
     * pending load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev452380.app450189.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename))
                {
                    // From this point, isChangedSinceSave stays false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev452380.app450189.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.mivorio.dev452380.app450189.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if(pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            if("com.mivorio.dev452380.app450189.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if(pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            if("com.mivorio.dev452380.app450189.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";
                    if(pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }

        public AudioCacheSaverReceiver()
        {
        }
    }


    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // For a MERGE_AND_DELETE load, the loaded map is expected in the registry under
            // filename, which is read back through getCache.
            if("com.mivorio.dev452380.app450189.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.FILENAME");
                if(filename == null || filename.length() <= 0)
                    return;
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev452380.app450189.extra.MERGE_AND_DELETE", false);
                // The map loaded from filename becomes the map in use, after the previous map is
                // merged into it. It is registered under currentFilename, not under filename.
                if(mergeAndDelete)
                {
                    // Merge the loaded cache into the current one, then delete its file.
                    boolean success = false;
                    // An empty name or the current file gives no merge and no LOADED broadcast.
                    if(filename.length() > 0 && !filename.equals(currentFilename))
                    {
                        AudioCacheMap newCache = getCache(filename);
                        if(newCache != null)
                        {
                            newCache.deleteListener = deleteListener;
                            newCache.statusListener = statusListener;
                            // Items from the map in use are merged into the loaded map, which then
                            // becomes the map in use.
                            if(newCache != cache && cache != null)
                                newCache.merge(cache);
                            cache = newCache;
                            // Registering under the current name means the next save writes the
                            // merged result to the current file.
                            registerCache(currentFilename, cache);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The delete runs in the background, and its result is
                            // ignored.
                            File oldFile = getFileStreamPath(filename);
                            String oldPath = oldFile.getAbsolutePath();
                            if(oldFile.exists())
                            {
                                FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {

                                    @Override
                                    public final void onResult(boolean success)
                                    {
                                    }

                                }
);
                                fileDeleteTask.execute(new String[] {
                                    oldPath
                                });
                            }
                            // Marking the name as not found and dropping it from the registry
                            // stops mergeAndDelete from loading this file again.
                            markNotFound(AudioCacheService.this, filename);
                            if(cacheMap != null)
                                cacheMap.remove(filename);
                            success = true;
                        } else
                        {
                            success = false;
                        }
                    } else
                    {
                        success = false;
                    }
                    if(success)
                    {
                        // The change stamp makes the next saveIfChanged write the merged map.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else
                if(filename.equals(currentFilename))
                {
                    // Running again with complete true adopts the loaded map and merges the items
                    // collected meanwhile into it.
                    setCurrentFile(filename, true);
                    if(filename.equals(pendingFilename))
                        pendingFilename = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                    return;
                }
            } else
            {
                if("com.mivorio.dev452380.app450189.AudioCacheLoader.broadcast.CANCELLED".equals(action))
                {
                    String filename = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.FILENAME");
                    if(filename != null && filename.equals(loadingFilename))
                    {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                    return;
                }
                if("com.mivorio.dev452380.app450189.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
                {
                    String filename = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.FILENAME");
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev452380.app450189.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete)
                    {
                        // For a merge request, a missing file is marked so that mergeAndDelete
                        // will not ask for it again.
                        markNotFound(AudioCacheService.this, filename);
                        return;
                    }
                    if(filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                    return;
                }
                if("com.mivorio.dev452380.app450189.AudioCacheLoader.broadcast.ERROR".equals(action))
                {
                    String filename = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.FILENAME");
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev452380.app450189.extra.MERGE_AND_DELETE", false);
                    // A failed merge load is not marked, so a later mergeAndDelete can retry it.
                    if(mergeAndDelete)
                        return;
                    if(filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                        return;
                    }
                }
            }
        }

        public AudioCacheLoaderReceiver()
        {
        }
    }


    /**
     * isCurrent is worked out when each broadcast arrives. A result for another cache file is
     * still applied when the map in use has the same URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFilename);
            if("com.mivorio.dev452380.app450189.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri)))
                {
                    String toPath = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.TO_PATH");
                    cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // A download this instance did not start is also tracked from here, so its end
                    // updates the foreground count.
                    addPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev452380.app450189.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.mivorio.dev452380.app450189.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev452380.app450189.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if("com.mivorio.dev452380.app450189.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    // With a download started under another file whose URI is not in this map,
                    // this block is skipped and only the hand-off below runs.
                    if(isCurrent || cache.hasItem(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.TO_PATH");
                        cache.setItemFlag(fromUri, true);
                        cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev452380.app450189.extra.AUTOPLAY", false);
                        if(autoplay)
                        {
                            android.app.PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev452380.app450189.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null)
                                try
                                {
                                    // A cancelled PendingIntent throws CanceledException, which is
                                    // ignored here, so the rest of the bookkeeping still runs.
                                    autoplayIntent.send();
                                }
                                catch(android.app.PendingIntent.CanceledException e) { }
                        }
                        // This is worked out before the URI leaves the pending set, because
                        // isPending would be false afterwards.
                        boolean updateForeground = isCurrent || isPending(fromUri);
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if(updateForeground)
                        {
                            // With two downloads running, the count is 2. The first DOWNLOADED
                            // lowers it to 1 and the notification stays. The second lowers it to
                            // 0, which saves the map if it changed and removes the notification.
                            foregroundCount = -1 + foregroundCount;
                            if(foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started for another cache file is handed to AudioCacheUpdater, so
                    // that file records it. This happens even when the block above also updated
                    // the map in use; AUTOPLAY is then cleared, as that block already played it.
                    if(!isCurrent)
                    {
                        // The download belongs to another cache file; let the updater record it there.
                        String toPath = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.TO_PATH");
                        // Every one of the name, URI and path must be non-empty for the hand-off
                        // to start.
                        if(filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty())
                        {
                            Intent updateIntent = new Intent("com.mivorio.dev452380.app450189.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // The original extras, including AUTOPLAY_INTENT, are copied first,
                            // and the puts below override the keys they name.
                            if(intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.mivorio.dev452380.app450189.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.mivorio.dev452380.app450189.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.dev452380.app450189.extra.PATH", toPath);
                            if(cache.hasItem(fromUri))
                                updateIntent.putExtra("com.mivorio.dev452380.app450189.extra.AUTOPLAY", false);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                return;
            }
            if("com.mivorio.dev452380.app450189.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (isCurrent || cache.hasItem(fromUri)))
                {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev452380.app450189.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev452380.app450189.extra.TOTAL_BYTES", 0L);
                    String filePath = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.TO_PATH");
                    String fileName = AudioCacheService.fileNameOf(filePath);
                    // The file name comes from TO_PATH. For example, 512000 of 1024000 bytes shows
                    // "song.mp3" with a half-full bar. When TOTAL_BYTES is absent, both values are
                    // 0, and the platform shows no bar.
                    Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if("com.mivorio.dev452380.app450189.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(isCurrent || cache.hasItem(fromUri))
                    {
                        // A cancel sends no AudioCache broadcast of its own. Listeners see only
                        // the STATUS_CHANGE that this status update fires.
                        cache.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
                        boolean updateForeground = isCurrent || isPending(fromUri);
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if(updateForeground)
                        {
                            foregroundCount = -1 + foregroundCount;
                            if(foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if("com.mivorio.dev452380.app450189.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(isCurrent || cache.hasItem(fromUri))
                    {
                        cache.setItemStatus(fromUri, CacheItem.Status.ERROR);
                        // A message from the downloader is sent with the item URI as FILE. Without
                        // a message, the generic error with an empty FILE is sent.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.ERROR_MESSAGE");
                        if(errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev452380.app450189.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory("android.intent.category.DEFAULT");
                            errorIntent.putExtra("com.mivorio.dev452380.app450189.extra.ERROR_MESSAGE", errorMessage).putExtra("com.mivorio.dev452380.app450189.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                            broadcastError();
                        boolean updateForeground = isCurrent || isPending(fromUri);
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if(updateForeground)
                        {
                            foregroundCount = -1 + foregroundCount;
                            if(foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    return;
                }
            }
        }

        public FileDownloaderReceiver()
        {
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which carries the item URI in KEY and the file path
     * in PATH. The foreground bookkeeping applies only to URIs still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev452380.app450189.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.KEY");
                if(fromUri != null && fromUri.length() > 0)
                {
                    String toPath = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev452380.app450189.extra.AUTOPLAY", false);
                    // AUTOPLAY is false when FileDownloaderReceiver already played the file, so
                    // each download plays at most once.
                    if(autoplay)
                    {
                        android.app.PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev452380.app450189.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null)
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch(android.app.PendingIntent.CanceledException e) { }
                    }
                    if(isPending(fromUri))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        foregroundCount = -1 + foregroundCount;
                        if(foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                        return;
                    }
                    // A URI that is not pending still gets a DOWNLOADED broadcast, but the
                    // foreground count is left as it was.
                    broadcastDownloaded(fromUri, toPath);
                }
                return;
            }
            if("com.mivorio.dev452380.app450189.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.KEY");
                // CANCELLED sends no broadcast. It only ends the tracking of a pending URI.
                if(fromUri != null && fromUri.length() > 0 && isPending(fromUri))
                {
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    foregroundCount = -1 + foregroundCount;
                    if(foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if("com.mivorio.dev452380.app450189.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev452380.app450189.extra.KEY");
                // ERROR also sends no broadcast. It only ends the tracking, the same way as
                // CANCELLED.
                if(fromUri != null && fromUri.length() > 0)
                    if(isPending(fromUri))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount = -1 + foregroundCount;
                        if(foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                            return;
                        }
                    }
            }
        }

        public AudioCacheUpdaterReceiver()
        {
        }
    }

}

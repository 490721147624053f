/*
 * Runs each queued download request on the service's worker thread. It saves a URI to a file or a
 * directory and announces DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED through
 * LocalBroadcastManager, with the request's own extras copied in. Cancel requests are read first
 * in onStartCommand on the main thread. One that matches the running download sets the shared
 * volatile cancelled flag and the current ProgressReporter's flag; others record the URI in
 * cancelledUris so that request is skipped when dequeued. The cancel intent is then queued as
 * well, and when onHandleIntent reaches it the URI is dropped from the set.
 */
package com.mivorio.dev452380.app450189;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a file in the background and reports its state and progress
 * through local broadcasts.
 */
public class FileDownloader extends IntentService {

  /**
   * Callback for one transfer: it forwards each progress report as a broadcast and answers with
   * the combined cancel state, and the service keeps it in progressListener so a cancel or
   * onDestroy can flag it.
   */
  final class ProgressReporter implements Downloader.DownloadListener {
    private String fromUri;
    private long totalBytes;
    private Intent originalIntent;
    /**
     * Set by onStartCommand or onDestroy; once true, progress reports are no longer broadcast.
     */
    boolean cancelled;

    ProgressReporter(String fromUri, Intent originalIntent) {
      super();
      this.fromUri = fromUri;
      this.originalIntent = originalIntent;
    }

    @Override
    public final boolean onProgress(long progressBytes) {

      if (!cancelled) {
        broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
      }

      // Returns true if either this reporter or the service was cancelled, so the cancel state
      // reaches Downloader on every progress report.
      return cancelled || FileDownloader.this.cancelled;
    }

    @Override
    public final void setTotalBytes(long bytes) {
      totalBytes = bytes;
    }

    /**
     * Example: a 100 MB total gives 5 MB, while a 10 MB total gives 0.5 MB, which is raised to 2
     * MB; before setTotalBytes runs, totalBytes is 0 and the result is 2 MB.
     */
    @Override
    public final int getBufferSize() {
      // 5% of the total size, but at least 2 MB
      return Math.max((int)(0.05d * totalBytes), 2 * 1024 * 1024);
    }
  }

  private static final String ACTION_DOWNLOADING = "com.mivorio.dev452380.app450189.FileDownloader.broadcast.DOWNLOADING";
  private static final String ACTION_DOWNLOADED = "com.mivorio.dev452380.app450189.FileDownloader.broadcast.DOWNLOADED";
  private static final String ACTION_PROGRESS = "com.mivorio.dev452380.app450189.FileDownloader.broadcast.PROGRESS";
  private static final String ACTION_ERROR = "com.mivorio.dev452380.app450189.FileDownloader.broadcast.ERROR";
  private static final String ACTION_CANCEL = "com.mivorio.dev452380.app450189.FileDownloader.action.CANCEL";
  private static final String ACTION_CANCELLED = "com.mivorio.dev452380.app450189.FileDownloader.broadcast.CANCELLED";

  private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev452380.app450189.extra.PROGRESS_BYTES";
  private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev452380.app450189.extra.TOTAL_BYTES";
  private static final String EXTRA_FROM_URI = "com.mivorio.dev452380.app450189.extra.FROM_URI";
  private static final String EXTRA_TO_PATH = "com.mivorio.dev452380.app450189.extra.TO_PATH";
  private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev452380.app450189.extra.ACCEPT_HEADER";
  private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev452380.app450189.extra.UNACCEPTABLE_MIME_TYPES";
  private static final String EXTRA_OVERWRITE = "com.mivorio.dev452380.app450189.extra.OVERWRITE";
  private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev452380.app450189.extra.ERROR_MESSAGE";
  private static final String EXTRA_TIMESTAMP = "com.mivorio.dev452380.app450189.extra.TIMESTAMP";

  /**
   * URI and start timestamp of the current download; they are written on the worker thread and
   * read on the main thread by onStartCommand to match cancel requests, hence volatile.
   */
  private volatile String sourceUri;
  /**
   * Cancel state of the current download; it is reset from cancelledUris in each onHandleIntent
   * and set by onStartCommand or onDestroy.
   */
  private volatile boolean cancelled;
  private volatile long timestamp;
  // Sources cancelled while still queued; each is skipped when its turn comes.
  private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
  LocalBroadcastManager broadcastManager;
  /**
   * Reporter of the latest download, replaced for each one; a cancel flags it directly so its next
   * onProgress returns true.
   */
  ProgressReporter progressListener;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Flags both the service and the running reporter so a transfer still on the worker thread
    // sees the cancel at its next progress callback.
    cancelled = true;
    if (progressListener != null) {
      progressListener.cancelled = true;
    }
    super.onDestroy();
  }

  /**
   * Returns the saved or already existing file, or null when fromUri or toPath is null or the
   * transfer throws IOException, which first sends an ERROR broadcast. A directory with no
   * guessable file name throws IllegalArgumentException, which neither this method nor
   * onHandleIntent catches.
   */
  private File downloadFile(String fromUri, String toPath, String acceptHeader,
                             Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
    File saved = null, output;

    if (fromUri != null && toPath != null) {
      output = new File(toPath);

      // A directory target gets a file name guessed by URLUtil from the URI alone, with no content
      // disposition or MIME type.
      if (output.isDirectory()) {
        String filename = URLUtil.guessFileName(fromUri, null, null);

        if (filename != null) {
          output = new File(output, filename);
        } else {
          throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
        }
      }

      // With overwrite false, an existing file is returned as saved with no transfer and no
      // DOWNLOADING broadcast.
      if (overwrite || !output.exists()) {
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
            .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
          // keep the wifi on while downloading
          if (wifiLock != null) {
            // Not reference-counted, so the single release in finally frees the lock however many
            // acquires ran.
            wifiLock.setReferenceCounted(false);
            try {
              wifiLock.acquire();
            } catch (UnsupportedOperationException e) {
              // the wifi lock is optional, the download goes on without it
              e.printStackTrace();
            }
          }

          broadcastDownloading(fromUri, output.getAbsolutePath(), originalIntent);

          // Each download gets a new reporter, so its cancelled flag starts false, and it is
          // handed a copy of the request intent.
          progressListener = new ProgressReporter(fromUri, new Intent(originalIntent));

          Downloader.download(fromUri, output, acceptHeader, unacceptableMimeTypes, progressListener);

          // Reached only when download returns without IOException; a cancel during the transfer
          // still leaves saved set, and onHandleIntent then chooses CANCELLED over DOWNLOADED.
          saved = output;

        } catch (IOException e) {
          e.printStackTrace();
          broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
          // The isHeld check means a lock whose acquire failed is not released.
          if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
          }
        }
      } else {
        saved = output;
      }
    }

    return saved;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A cancel acted in onStartCommand; reaching here, the downloads queued before it are done.
    if (ACTION_CANCEL.equals(intent.getAction())) {
      // Every request queued before this cancel has been dequeued, so its set entry is cleared;
      // left in place, it would skip a later request for the same URI.
      cancelledUris.remove(intent.getStringExtra(EXTRA_FROM_URI));
      return;
    }
    sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
    timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    // Set.remove both reports and consumes a queued cancel: true skips this request, and false
    // clears any flag left by the previous download.
    cancelled = cancelledUris.remove(sourceUri);
    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
    final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
    ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
    // A missing overwrite extra means overwrite.
    final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

    if (sourceUri != null && toPath != null) {
      // A request cancelled while still queued never reaches downloadFile.
      final File savedFile = cancelled ? null : this.downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

      // When a cancel arrives during the transfer, CANCELLED replaces DOWNLOADED even if the file
      // was written; a null result sends nothing here, because downloadFile has already broadcast
      // any IOException.
      if (!cancelled) {
        if (savedFile != null) {
          broadcastDownloaded(sourceUri, savedFile.getAbsolutePath(), intent);
        }
      } else {
        broadcastCancelled(sourceUri, intent);
      }
    } else {
      // sourceUri may itself be null in this ERROR broadcast.
      broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel takes effect while the
    // worker is still busy.
    if (intent != null) {
      final String action = intent.getAction();
      if (action != null && action.equals(ACTION_CANCEL)) {
        final String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
        final long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // a cancel without a uri stops any download; otherwise the uri must match, and
        // if dates are set, the cancellation must not be older than the download start

        if (cancelUri == null ||
            cancelUri.length() > 0 &&
            cancelUri.equals(sourceUri) &&
            (cancelTimestamp == 0 ||
                timestamp == 0 ||
                cancelTimestamp >= timestamp)) {
          // Example: a download of U started at timestamp 100. A cancel for U with timestamp 120
          // or 0 stops it; one with timestamp 90 does not match and is added to the set below.
          cancelled = true;
          if (progressListener != null) {
            progressListener.cancelled = true;
          }
        } else if (cancelUri != null) {
          // A non-matching URI, including an empty string, is remembered for a request not yet
          // started.
          cancelledUris.add(cancelUri);
        }
      }
    }
    // The cancel intent is queued like any other, so onHandleIntent clears its set entry in order.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Each broadcast helper copies the request's extras first, so receivers see the caller's own
   * extras, then writes FROM_URI and its action-specific keys over them.
   */
  private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
    Intent downloading = new Intent();
    downloading.setAction(ACTION_DOWNLOADING);
    downloading.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) {
      downloading.putExtras(originalIntent.getExtras());
    }
    // Written after putExtras so the actual URI and the resolved absolute path win over values
    // copied from the request.
    downloading.putExtra(EXTRA_FROM_URI, fromUri);
    downloading.putExtra(EXTRA_TO_PATH, toPath);
    broadcastManager.sendBroadcast(downloading);
  }

  private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
    Intent downloaded = new Intent();
    downloaded.setAction(ACTION_DOWNLOADED);
    downloaded.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) {
      downloaded.putExtras(originalIntent.getExtras());
    }
    downloaded.putExtra(EXTRA_FROM_URI, fromUri);
    downloaded.putExtra(EXTRA_TO_PATH, toPath);
    broadcastManager.sendBroadcast(downloaded);
  }

  private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
    Intent progress = new Intent();
    progress.setAction(ACTION_PROGRESS);
    progress.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) {
      progress.putExtras(originalIntent.getExtras());
    }
    progress.putExtra(EXTRA_FROM_URI, fromUri);
    progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
    // This is 0 until Downloader calls setTotalBytes.
    progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
    broadcastManager.sendBroadcast(progress);
  }

  private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
    Intent error = new Intent();
    error.setAction(ACTION_ERROR);
    error.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) {
      error.putExtras(originalIntent.getExtras());
    }
    error.putExtra(EXTRA_FROM_URI, fromUri);
    error.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
    broadcastManager.sendBroadcast(error);
  }

  /**
   * Also used for requests cancelled while still queued, which never sent DOWNLOADING.
   */
  private void broadcastCancelled(String fromUri, Intent originalIntent) {
    Intent canceled = new Intent();
    canceled.setAction(ACTION_CANCELLED);
    canceled.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) {
      canceled.putExtras(originalIntent.getExtras());
    }
    canceled.putExtra(EXTRA_FROM_URI, fromUri);
    broadcastManager.sendBroadcast(canceled);
  }

}

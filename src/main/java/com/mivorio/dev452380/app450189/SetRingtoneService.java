/*
 * Handles one request per intent on the IntentService worker thread. onHandleIntent reads the
 * item, folder and type extras, and setSound copies the file, adds it to the media store and
 * changes the default sound. Any IOException or RuntimeException from setSound counts as a
 * failure. The outcome goes out twice: as a local RINGTONE_SET or ERROR broadcast for the screens,
 * and as a toast posted to the main thread. The ringtone type picks both the target public
 * directory and the string that names it in the message.
 */
package com.mivorio.dev452380.app450189;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track (an asset, or a remote file it downloads) to external storage, adds it to the
 * media store and makes it the default ringtone, notification sound or alarm. The screens' receivers
 * show nothing, so the outcome is told to the user here.
 */
public class SetRingtoneService extends IntentService {

    /**
     * This prefix keeps the extra and action names specific to this service.
     */
    private static final String P = "com.mivorio.dev452380.app450189.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = P + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = P + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = P + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = P + "RINGTONE_SET";
    static final String BROADCAST_ERROR = P + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without a type extra, the track becomes the ringtone, and any type other than
        // notification or alarm is labelled as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        int label = type == RingtoneManager.TYPE_NOTIFICATION ? R.string.set_ringtone_type_notification
                : type == RingtoneManager.TYPE_ALARM ? R.string.set_ringtone_type_alarm : R.string.set_ringtone_type_ringtone;
        // The message shows the title, or the uri when the title is null or empty; with no item,
        // the name is empty.
        String name = item == null ? "" : item.title != null && item.title.length() != 0 ? item.title : item.uri;
        boolean done = false;
        try {
            // A missing item or uri skips setSound and is reported as a failure.
            if (item != null && item.uri != null) {
                setSound(item, folder, type, name);
                done = true;
            }
        } catch (IOException | RuntimeException e) {
            done = false;
        }
        Intent result = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        final String message = getString(done ? R.string.set_ringtone_done : R.string.set_ringtone_failed, name, getString(label));
        // The toast is posted to the main looper, so it does not depend on the worker thread,
        // which ends once the IntentService has no more intents.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setSound(AudioItem item, String folder, int type, String name) throws IOException {
        // The type picks the public folder: notifications, alarms, or otherwise ringtones.
        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        // An existing directory is used as it is; otherwise creating it must succeed.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // The copy keeps the uri's last segment, so "sounds/bell.mp3" gives bell.mp3 and setting
        // the same track again overwrites the earlier copy. A uri with no segment gives "sound".
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        if (fileName == null || fileName.length() == 0) {
            fileName = "sound";
        }
        File file = new File(dir, fileName);
        InputStream in;
        HttpURLConnection connection = null;
        // For an asset, the uri is a path inside the assets, under the folder when one is given:
        // folder "tones" with uri "bell.mp3" opens tones/bell.mp3. Any other item is downloaded.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() != 0 ? folder + "/" + item.uri : item.uri);
        } else {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            in = connection.getInputStream();
        }
        // The nested finally blocks close the file, then the input, then the connection, even when
        // the copy fails, and the exception still reaches onHandleIntent.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }

        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String mimeType = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) : null;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        if (item.artist != null) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        // Only the flag that matches the type is true, and IS_MUSIC marks the copy as not music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // A copy set before replaces its old media store row.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
        Uri uri = getContentResolver().insert(table, values);
        // A null insert becomes an IOException, so the default sound changes only once the media
        // store has the row.
        if (uri == null) {
            throw new IOException("Not added to the media store");
        }
        // The new row's uri becomes the system default for this type.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}

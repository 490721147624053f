package com.mivorio.dev452380.app450189;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String P = "com.mivorio.dev452380.app450189.SetRingtoneService.";

    @Test
    public void assetBecomesTheRingtoneAndAMissingOneIsReported() {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                results.add(i.getAction().substring(P.length()));
            }
        }, filter);
        // The media store is the host's: a stand-in that keeps the last row added.
        final ContentValues[] row = new ContentValues[1];
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri u) { return row[0].getAsString(MediaStore.MediaColumns.MIME_TYPE); }
            @Override public Uri insert(Uri u, ContentValues v) { row[0] = v; return ContentUris.withAppendedId(u, 1); }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();

        // As the screens start it: the item, its playlist folder and RingtoneManager.TYPE_RINGTONE.
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", new AudioItem("beep.wav", "Beep", "", AudioItem.TrackType.ASSET));
        intent.putExtra(P + "AUDIO_FOLDER", "playback");
        intent.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "beep.wav");
        assertEquals(444, copy.length());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(copy.getPath()), 1), uri);
        assertEquals(Boolean.TRUE, row[0].getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(copy.getPath(), row[0].getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Beep is now your ringtone", ShadowToast.getTextOfLatestToast());

        intent.putExtra(P + "AUDIO_ITEM", new AudioItem("gone.wav", "Gone", "", AudioItem.TrackType.ASSET));
        intent.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to set Gone as your alarm sound", ShadowToast.getTextOfLatestToast());
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertEquals(2, results.size());
        assertEquals("RINGTONE_SET", results.get(0));
        assertEquals("ERROR", results.get(1));
    }
}

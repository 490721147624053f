/*
 * Runs SetRingtoneService.onHandleIntent directly under Robolectric, with AppHost providing the
 * media store whose inserted row the test reads back. One intent is reused: first with an asset
 * that exists, which should be copied into the public Ringtones directory, recorded as a ringtone
 * row and made the default ringtone, with a RINGTONE_SET broadcast and a toast; then with a
 * missing asset and the alarm type, which should broadcast ERROR and toast a failure. The receiver
 * keeps only the action suffix after P, so results lists outcomes in delivery order.
 */
package com.mivorio.dev452380.app450189;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
        // Admits broadcasts that carry CATEGORY_DEFAULT, since every category of an intent must be
        // in the filter for it to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                results.add(i.getAction().substring(P.length()));
            }
        }, filter);
        // host.mediaRow holds the values the service inserted, which are checked below.
        AppHost host = new AppHost(); // the media store is the host's
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();

        // As the screens start it: the item, its playlist folder and RingtoneManager.TYPE_RINGTONE.
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", new AudioItem("tone1.wav", "Tone one", "", AudioItem.TrackType.ASSET));
        intent.putExtra(P + "AUDIO_FOLDER", "audio58186");
        intent.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        service.onHandleIntent(intent);
        // Idling delivers the queued local broadcast and shows the toast before the assertions
        // read them.
        shadowOf(Looper.getMainLooper()).idle();
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone1.wav");
        assertEquals(8044, copy.length());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        // The expected default is the media content URI for the copy's path with row id 1.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(copy.getPath()), 1), uri);
        assertEquals(Boolean.TRUE, host.mediaRow.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(copy.getPath(), host.mediaRow.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Tone one is now your ringtone", ShadowToast.getTextOfLatestToast());

        // Reusing the intent keeps AUDIO_FOLDER "audio58186"; only the item and the type change.
        intent.putExtra(P + "AUDIO_ITEM", new AudioItem("gone.wav", "Gone", "", AudioItem.TrackType.ASSET));
        intent.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // For TYPE_ALARM the failure toast names the type "alarm sound".
        assertEquals("Unable to set Gone as your alarm sound", ShadowToast.getTextOfLatestToast());
        // The ringtone default set by the first call is unchanged after the failed call.
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertEquals(2, results.size());
        assertEquals("RINGTONE_SET", results.get(0));
        assertEquals("ERROR", results.get(1));
    }
}

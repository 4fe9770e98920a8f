/*
 * Drives SetRingtoneService the way the app's screens start it: an intent carries an audio item,
 * an empty folder and a ringtone type, and the test checks the broadcast the service answers with.
 * setUp hands a list and a filter for the service's two result actions to Device.record. Each test
 * then reads the first intent in that list after calling set. The first test checks the stored
 * media entry and the system default for three sound types, and the second checks that a live
 * stream is refused.
 */
package com.lorvedex.maherzain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService driven through its intent, as the screens start it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extra keys and broadcast actions are all this prefix plus a short name, so the test and the
     * service must agree on it.
     */
    private static final String PREFIX = "com.lorvedex.maherzain.SetRingtoneService.";
    private final List<Intent> broadcasts = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Device.record(context, filter, broadcasts);
    }

    /**
     * Builds and creates a new service instance on each call and passes it the intent through
     * PlaylistManagerTest.deliver.
     */
    private void set(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        PlaylistManagerTest.deliver(Robolectric.buildService(SetRingtoneService.class).create().get(), intent);
    }

    @Test
    public void setsATrackAsRingtoneNotificationSoundAndAlarm() throws Exception {
        AudioItem item = new AudioItem("audio/526198_1.wav", "Morning Tone", null, AudioItem.Source.ASSET);
        byte[] track;
        try (InputStream in = context.getAssets().open(item.uri)) {
            track = in.readAllBytes();
        }
        // Both lookup tables are indexed by the RingtoneManager type constants, which are 1, 2 and
        // 4, so five slots are enough to reach the alarm's index 4 and leave slots 0 and 3 unused.
        String[] flags = new String[5];
        flags[RingtoneManager.TYPE_RINGTONE] = MediaStore.Audio.Media.IS_RINGTONE;
        flags[RingtoneManager.TYPE_NOTIFICATION] = MediaStore.Audio.Media.IS_NOTIFICATION;
        flags[RingtoneManager.TYPE_ALARM] = MediaStore.Audio.Media.IS_ALARM;
        String[] directories = new String[5];
        directories[RingtoneManager.TYPE_RINGTONE] = Environment.DIRECTORY_RINGTONES;
        directories[RingtoneManager.TYPE_NOTIFICATION] = Environment.DIRECTORY_NOTIFICATIONS;
        directories[RingtoneManager.TYPE_ALARM] = Environment.DIRECTORY_ALARMS;
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            // Cleared each round so that get(0) is the broadcast from this type's call, not one
            // left over from the previous type.
            broadcasts.clear();
            set(item, type);
            assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(0).getAction());
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
            // The default must point at a row under the external audio collection, not at the
            // asset itself.
            assertTrue(uri.toString(), uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
            // The media store entry is marked as that kind of sound and holds the track's bytes.
            try (Cursor entry = context.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(entry.moveToFirst());
                assertEquals(1, entry.getInt(entry.getColumnIndex(flags[type])));
                // Each type is filed in its own standard folder, for example an alarm under
                // Environment.DIRECTORY_ALARMS.
                assertEquals(directories[type], entry.getString(entry.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
            }
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                assertArrayEquals(track, in.readAllBytes());
            }
        }
    }

    @Test
    public void aLiveStreamIsRefusedWithTheErrorBroadcast() {
        set(new AudioItem("http://radio.example.com/one", "Station One", null, AudioItem.Source.LIVE),
                RingtoneManager.TYPE_RINGTONE);
        assertEquals(PREFIX + "ERROR", broadcasts.get(0).getAction());
        // A refused item must leave the ringtone setting unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}

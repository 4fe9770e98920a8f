/*
 * Copies a non-live track from the app's assets, a local file or a URL into the public folder for
 * its kind of sound, enters it in the media store with that kind's flag set, and makes the new
 * entry the system default for that kind. Requests run one at a time on the IntentService worker
 * thread and answer with a local broadcast: RINGTONE_SET once the default is set, ERROR otherwise.
 */
package com.lorvedex.maherzain;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the shared sound folder of its kind, enters it in the media store and sets
 * it as the default ringtone, notification sound or alarm; answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.lorvedex.maherzain.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.lorvedex.maherzain.SetRingtoneService.AUDIO_FOLDER";
    /**
     * One of RingtoneManager's TYPE_ values; a request without it is treated as TYPE_RINGTONE.
     */
    public static final String RINGTONE_TYPE = "com.lorvedex.maherzain.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.lorvedex.maherzain.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.lorvedex.maherzain.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The answer starts as ERROR and its action changes only after the default is set, so a
        // missing item, a live source or an IOException all leave it ERROR.
        Intent result = new Intent(ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // A live stream has no end, so there is nothing to copy.
        if (item != null && !item.source.isLive()) {
            try {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, copy(item, folder, type));
                result.setAction(RINGTONE_SET);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the track into the shared folder of its kind of sound; returns its media store entry. */
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        // Asset example: folder "tones" and uri "a.mp3" open "tones/a.mp3"; a null or empty folder
        // opens "a.mp3". Sources other than assets and files are read from item.uri as a URL.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (item.source == AudioItem.Source.FILE) {
            in = new FileInputStream(item.uri);
        } else {
            in = new URL(item.uri).openStream();
        }
        // TYPE_NOTIFICATION goes to Notifications, TYPE_ALARM to Alarms, and any other type to
        // Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        // The file name is the uri's last segment, e.g. "b.mp3" for ".../a/b.mp3"; its extension
        // also gives the guessed MIME type.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Only the flag of the chosen type is true, and IS_MUSIC false keeps the copy out of music
        // listings.
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri;
        OutputStream out;
        if (Build.VERSION.SDK_INT >= 29) {
            // Scoped storage: the media store places the file and hands out a stream to write it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = getContentResolver().openOutputStream(uri);
        } else {
            // Before API 29 the file is written straight into the public folder, created if
            // missing, and DATA gives the media store its path.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = new FileOutputStream(file);
        }
        try {
            // Copies in 8192-byte chunks until read returns -1 at end of stream; the finally
            // closes both streams even when a read or write throws.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        } finally {
            out.close();
            in.close();
        }
        return uri;
    }
}

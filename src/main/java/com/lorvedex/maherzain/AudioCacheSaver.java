/*
 * Serialises the map that AudioCacheService holds for a file name into JSON and writes it to the
 * app's private files on the worker thread, then broadcasts SAVED or ERROR. The map comes from the
 * service's registry, not from the intent, so it has to be registered under that name before a
 * save is asked for. The write helper and the foreground notice are shared with AudioCacheUpdater.
 */
package com.lorvedex.maherzain;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's
 * files, and answers SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.lorvedex.maherzain.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // Only path, downloaded and state are stored per key, the fields AudioCacheLoader.read
        // expects; state goes in by enum name so valueOf can rebuild it.
        for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("path", item.path)
                    .put("downloaded", item.downloaded).put("state", item.state.name()));
        }
        // MODE_PRIVATE replaces the whole file, so each save writes every item of the map.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** The foreground notification that a service started with startForegroundService owes. */
    static void startForeground(android.app.Service service) {
        // Both the saver and the updater call this from onCreate, so the notice is up before their
        // work starts.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null)
            return;
        String fileName = request.getStringExtra("com.lorvedex.maherzain.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "SAVED";
        try {
            // A name with no registered map counts as a failure rather than writing an empty file.
            if (map == null)
                result = "ERROR";
            else
                write(this, fileName, map);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorvedex.maherzain.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

package com.lorvedex.maherzain;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in a cache file that is not the service's
 * current one (AUDIO_CACHE_FILENAME), and answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.lorvedex.maherzain.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.lorvedex.maherzain.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.lorvedex.maherzain.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Any other action, or a null intent, gets no answer at all.
        if (request == null || !ACTION_SET_DOWNLOADED.equals(request.getAction()))
            return;
        String fileName = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String result = "SAVED";
        try {
            // The registered map if the service still holds one for the file, else the file's.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null)
                map = AudioCacheLoader.read(this, fileName);
            // With no registered map and no readable file, the file ends up holding just this one
            // entry.
            if (map == null)
                map = new AudioCacheMap(null);
            // Set on the item itself so that no listener of the service is called off the main
            // thread.
            CacheItem item = new CacheItem();
            item.path = request.getStringExtra(EXTRA + "PATH");
            item.downloaded = true;
            item.state = CacheItem.CacheState.DOWNLOADED;
            // Replaces whatever item the key held, in any state.
            map.items.put(request.getStringExtra(EXTRA + "KEY"), item);
            AudioCacheSaver.write(this, fileName, map);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request comes back, so a receiver can match the answer by KEY and
        // AUDIO_CACHE_FILENAME.
        intent.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

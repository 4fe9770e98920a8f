/*
 * Reads a JSON cache file from the app's private files on the IntentService worker thread,
 * rebuilds an AudioCacheMap from it and registers that map with AudioCacheService, then broadcasts
 * the outcome locally. The result name is appended to BROADCAST, so receivers filter on actions
 * such as BROADCAST + "LOADED".
 */
package com.lorvedex.maherzain;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Loads the cache file FILENAME from the app's files, registers the map under that name with
 * AudioCacheService and answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.lorvedex.maherzain.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** The map saved in the file, or null when there is no such file. */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        // getFileStreamPath points into the same private folder that openFileInput reads, so a
        // missing file is told apart from a read error without an exception.
        File file = context.getFileStreamPath(fileName);
        if (!file.exists())
            return null;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(fileName);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                text.write(buffer, 0, n);
        } finally {
            in.close();
        }
        // Each key maps to an object holding path, downloaded and state, the fields
        // AudioCacheSaver.write stores; progress is not saved and is not read back.
        JSONObject json = new JSONObject(text.toString("UTF-8"));
        // The map gets no delete listener, and items go straight into the backing map, so no
        // status listener fires while loading.
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.path = entry.getString("path");
            item.downloaded = entry.getBoolean("downloaded");
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            map.items.put(key, item);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null)
            return;
        String fileName = request.getStringExtra("com.lorvedex.maherzain.extra.FILENAME");
        // Stays LOADED unless the file is missing or reading it fails.
        String result = "LOADED";
        try {
            AudioCacheMap map = read(this, fileName);
            if (map == null)
                result = "FILE_NOT_FOUND";
            else
                AudioCacheService.registerCacheMap(fileName, map);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras, FILENAME included, go back with the answer so the sender
        // can match it to its request.
        intent.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

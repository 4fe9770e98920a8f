/*
 * Runs HTTP downloads queued as intents on the IntentService worker thread, one after another,
 * writing FROM_URI's body to TO_PATH. A cancel intent is taken in onStartCommand on the main
 * thread and stored per URI in cancelTimes; the worker checks that map before connecting and after
 * every buffer read. onHandleIntent turns a false return from download into CANCELLED and an
 * IOException into ERROR, deleting the partial file in both cases.
 */
package com.lorvedex.maherzain;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into the file TO_PATH, one request at a time, and answers with
 * local broadcasts that carry the request's extras: DOWNLOADING, PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR (with ERROR_MESSAGE). A failed or cancelled download leaves no file.
 */
public class FileDownloader extends IntentService {
    /**
     * Action of a cancel intent; it carries FROM_URI and TIMESTAMP like a request, and
     * onHandleIntent skips it.
     */
    static final String ACTION_CANCEL = "com.lorvedex.maherzain.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.lorvedex.maherzain.FileDownloader.broadcast.";
    private static final String EXTRA = "com.lorvedex.maherzain.extra.";
    /**
     * Minimum gap between PROGRESS broadcasts, so a fast download does not send one per 8 KB
     * buffer.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** Cancel times by URI: a download of that URI requested up to that time is cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is taken here on the main thread, because onHandleIntent would only reach it
        // after the running download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // Example: a cancel stamped 2000 cancels requests for that URI stamped 2000 or earlier,
        // while one stamped 2500 still runs. A missing TIMESTAMP reads as 0 on either side.
        return cancelTime != null && request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
    }

    private void broadcast(Intent request, String name, Intent extras) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go in first, so on a shared key the event's own extras, such as
        // ERROR_MESSAGE, win.
        intent.putExtras(request.getExtras());
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Cancel intents were recorded in onStartCommand, yet IntentService still queues them
        // here, where they must not start a download.
        if (request == null || ACTION_CANCEL.equals(request.getAction()))
            return;
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        try {
            broadcast(request, "DOWNLOADING", new Intent());
            if (!download(request, file)) {
                file.delete();
                broadcast(request, "CANCELLED", new Intent());
                return;
            }
            broadcast(request, "DOWNLOADED", new Intent());
        } catch (IOException e) {
            file.delete();
            broadcast(request, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
    }

    /** Returns false when the download was cancelled. */
    private boolean download(Intent request, File file) throws IOException {
        if (isCancelled(request))
            return false;
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
        try {
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Any status but 200, such as 206 or 404, becomes an IOException and so an ERROR
            // broadcast.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(getString(R.string.download_failed, connection.getResponseCode() + " " + connection.getResponseMessage()));
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // A Content-Type starting with any listed prefix is rejected; for example the prefix
            // text/ rejects text/html; charset=utf-8.
            if (type != null && unacceptable != null)
                for (String mimeType : unacceptable)
                    if (type.startsWith(mimeType))
                        throw new IOException(getString(R.string.download_failed, type));
            // total is -1 when the server sends no Content-Length and goes out as such in
            // TOTAL_BYTES; sentAt of 0 makes the first buffer send a PROGRESS broadcast.
            long total = connection.getContentLength(), progress = 0, sentAt = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // Returning false inside the loop still runs the finally that closes both streams;
                // onHandleIntent then deletes the partial file.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled(request))
                        return false;
                    out.write(buffer, 0, n);
                    progress += n;
                    if (System.currentTimeMillis() - sentAt >= PROGRESS_INTERVAL_MILLIS) {
                        sentAt = System.currentTimeMillis();
                        broadcast(request, "PROGRESS", new Intent()
                                .putExtra(EXTRA + "PROGRESS_BYTES", progress)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }
}

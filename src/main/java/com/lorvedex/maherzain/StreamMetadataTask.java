/*
 * Opens a remote track with MediaMetadataRetriever on the task's background thread and builds a
 * BookInfo from its tags, which TrackInfoTask passes to the processor.
 */
package com.lorvedex.maherzain;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote track over HTTP; null when they can't be read. */
public class StreamMetadataTask extends TrackInfoTask<String, BookInfo> {

    public StreamMetadataTask(ResultProcessor<BookInfo> processor) {
        super(processor);
    }

    @Override
    protected BookInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first uri is read; any RuntimeException while opening or reading gives
            // null, and the finally releases the retriever either way.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return BookInfo.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}

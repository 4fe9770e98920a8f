/*
 * Turns one asset track's tags into a BookInfo in the task's background step, using the
 * descriptor's offset and length to read just that track's bytes out of the app package.
 */
package com.lorvedex.maherzain;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track shipped in the app's assets; null when they can't be read. */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, BookInfo> {

    public AssetMetadataTask(ResultProcessor<BookInfo> processor) {
        super(processor);
    }

    @Override
    protected BookInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only files[0] is used; a runtime failure of the retriever ends in the catch below.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return BookInfo.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released and the descriptor closed on success and failure alike.
            try {
                retriever.release();
                files[0].close();
            } catch (IOException ignored) {
            }
        }
    }
}

/*
 * Holds a track file's tags, read through MediaMetadataRetriever, with empty strings in place of
 * nulls, plus one shared empty instance. from reads title, artist, album and year, then turns each
 * non-empty genre or composer value into a TrackDescription, in that order.
 */
package com.lorvedex.maherzain;

import android.media.MediaMetadataRetriever;

import java.util.ArrayList;
import java.util.List;

/** The tags of a track file: title, artist, album, year and its descriptive tags. */
public class BookInfo {
    /**
     * Returned by none() to every caller; artist, album and year are public and mutable, so a
     * write to them changes this shared instance for all.
     */
    private static final BookInfo NONE = new BookInfo();

    private String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    private TrackDescription[] trackInfo = new TrackDescription[0];

    public static BookInfo none() {
        return NONE;
    }

    public String getTitle() {
        return title;
    }

    public TrackDescription[] getTrackInfo() {
        return trackInfo;
    }

    /** Reads the tags from a retriever whose data source is set; genre and composer describe it. */
    static BookInfo from(MediaMetadataRetriever retriever) {
        BookInfo info = new BookInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        List<TrackDescription> descriptions = new ArrayList<TrackDescription>();
        for (int key : new int[]{MediaMetadataRetriever.METADATA_KEY_GENRE,
                MediaMetadataRetriever.METADATA_KEY_COMPOSER}) {
            String value = tag(retriever, key);
            if (value.length() > 0) {
                descriptions.add(new TrackDescription(value));
            }
        }
        // Example: with genre set and composer missing the array has one element; with neither it
        // is empty, never null.
        info.trackInfo = descriptions.toArray(new TrackDescription[0]);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A null from extractMetadata becomes an empty string, so the length check in from and any
        // caller never meet null.
        return value != null ? value : "";
    }
}

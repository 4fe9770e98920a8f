/*
 * Holds one playlist track and carries it between components as a Parcelable. Source sorts the
 * track by its track type and address, and the playback code branches on it: ASSET opens from the
 * app package, the others by address. isSame compares uri and title only, so two items loaded
 * separately for the same track count as one.
 */
package com.lorvedex.maherzain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it plays from and what the screens show of it.
 */
public class AudioItem implements Parcelable {

    /** Where a track plays from, as its track type in the playlist arrays names it. */
    public enum Source {
        ASSET, FILE, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Checks run in order: stream or live wins, then file; any other type without a scheme,
         * such as "track1.mp3", is an asset, while an address with "://" and no matching type
         * becomes REMOTE.
         */
        static Source fromTrackType(String trackType, String uri) {
            if ("stream".equals(trackType) || "live".equals(trackType))
                return LIVE;
            if ("file".equals(trackType))
                return FILE;
            if ("asset".equals(trackType) || uri == null || !uri.contains("://"))
                return ASSET;
            return REMOTE;
        }
    }

    /**
     * One shared item returned by every empty() call; its empty uri makes isPlayable false, and
     * because the fields are public, a change to it is seen by every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String uri;
    public String title;
    public String description;
    public Source source;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isPlayable() {
        return uri != null && uri.length() > 0;
    }

    /** Live streams show their address beside the title; files do not. */
    public boolean showsUri() {
        return source.isLive();
    }

    /**
     * description, source, artist, album and year are not compared, so an item whose tags were
     * filled in later still matches.
     */
    public boolean isSame(AudioItem other) {
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSame(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The write order must match createFromParcel's read order exactly; source goes by name,
        // so it must be non-null.
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

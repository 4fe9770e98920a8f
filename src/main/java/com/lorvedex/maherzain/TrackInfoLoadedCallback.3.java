package com.lorvedex.maherzain;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio526209 outer;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio526209 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Removes dialog 3 before the info dialog (2) is shown.
        outer.removeDialog(3);

        Audio526209.access$5300(this.outer);

        // Title and description always come from the item; artist, album and year come from
        // trackInfo when it is present.
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            // Empty strings clear values left over from a previously shown track.
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;

        Audio526209.access$5100(this.outer);
        this.outer.showingTrackInfo = true;

        Audio526209.access$5500(this.outer);

        this.outer.showDialog(2);
    }
}

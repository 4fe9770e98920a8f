package com.lorvedex.maherzain;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio526209 outer;
    final AudioItem item;

    ShowTrackInfoRunnable(final Audio526209 audio526209, final AudioItem audioItem) {
        this.outer = audio526209;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same display as the loaded callback, but with only the item's own title and description
        // and every other field cleared.
        outer.removeDialog(3);
        Audio526209.access$5300(this.outer);
        Audio526209.access$5500(this.outer);

        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;

        // The fields must be filled in before dialog 2 is shown so that it displays this track.
        Audio526209.access$5100(this.outer);
        this.outer.showingTrackInfo = true;

        this.outer.showDialog(2);
    }
}

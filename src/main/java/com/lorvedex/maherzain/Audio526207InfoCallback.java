/*
 * Takes a book-info lookup result for one item, closes dialog 3, fills the outer object's
 * track-info fields and opens dialog 2. Title and description always come from the item; artist,
 * album and year come from the result, or are blank when the result is null.
 */
package com.lorvedex.maherzain;

final class Audio526207InfoCallback implements ResultProcessor<BookInfo> {
    final Audio526207 outer;
    final AudioItem item;

    Audio526207InfoCallback(Audio526207 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(BookInfo trackinfo) {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.trackInfoTitle = item.title;
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}

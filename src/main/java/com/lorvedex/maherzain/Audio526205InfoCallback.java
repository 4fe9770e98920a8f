/*
 * Takes the result of a book-info lookup for one audio item, fills the player's track-info fields
 * from the item and the result, clears the pending task and item, and opens dialog 2.
 */
package com.lorvedex.maherzain;

final class Audio526205InfoCallback implements ResultProcessor<BookInfo> {
    final Audio526205 outer;
    final AudioItem item;

    Audio526205InfoCallback(Audio526205 player, AudioItem item) {
        this.outer = player;
        this.item = item;
    }

    @Override
    public final void onResult(final BookInfo info) {
        this.outer.removeDialog(3);  //dialog 3 is the progress dialog
        this.outer.pendingTask = null;

        this.outer.trackInfoTitle = this.item.title;

        if (null != info) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;

        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Resets scrolling so the new info starts at the top.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.pendingItem = null;
        this.outer.showDialog(2);  //2 is the track info dialog
    }

}

/*
 * Shows track info for an item with no lookup result. It closes dialog 3, clears the pending task
 * and item, blanks artist, album, year and shoutcast, takes title and description from the item,
 * and opens dialog 2.
 */
package com.lorvedex.maherzain;

final class Audio526207InfoRunnable implements Runnable {
    final Audio526207 outer;
    final AudioItem item;

    Audio526207InfoRunnable(Audio526207 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

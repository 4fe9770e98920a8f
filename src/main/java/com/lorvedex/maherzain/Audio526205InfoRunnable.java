/*
 * Shows the track-info dialog for one item using only its title and description, after closing
 * dialog 3 and clearing the player's pending task and item; artist, album, year and shoutcast are
 * left blank.
 */
package com.lorvedex.maherzain;

final class Audio526205InfoRunnable implements Runnable {
    final Audio526205 outer;
    final AudioItem item;

    Audio526205InfoRunnable(Audio526205 player, AudioItem item) {
        this.outer = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.pendingTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Starts the description view scrolled to the top.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

}

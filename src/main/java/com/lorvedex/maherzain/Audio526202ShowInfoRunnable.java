/*
 * Shows info for one AudioItem using only its title and description. It closes dialog 3, stops
 * audio loading, clears the artist, album, year and shoutcast fields, saves them and opens dialog
 * 2.
 */
package com.lorvedex.maherzain;

final class Audio526202ShowInfoRunnable implements Runnable {
  final Audio526202 owner;
  final AudioItem item;
  
  Audio526202ShowInfoRunnable(final Audio526202 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.cancelLoadingAudio();
    owner.displayMessage();
    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.saveTrackInfo();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}

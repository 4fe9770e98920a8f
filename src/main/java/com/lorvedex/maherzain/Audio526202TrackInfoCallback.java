/*
 * Fills the owner's track fields from a loaded TrackInfo, saves them and opens dialog 2 after
 * closing dialog 3.
 */
package com.lorvedex.maherzain;

final class Audio526202TrackInfoCallback implements TrackInfoCallback {
  final Audio526202 owner;
  final AudioItem item;

  Audio526202TrackInfoCallback(final Audio526202 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.cancelLoadingAudio();
    owner.trackTitle = item.title;
    // A null TrackInfo gives an empty artist, album and year, so the dialog still opens with the
    // item's title and description.
    if (trackInfo != null) {
      owner.trackArtist = trackInfo.artist;
      owner.trackAlbum = trackInfo.album;
      owner.trackYear = trackInfo.year;
    } else {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    }
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.saveTrackInfo();
    owner.showingTrackInfo = true;
    owner.displayMessage();
    owner.showDialog(2);
  }
}

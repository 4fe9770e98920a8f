package com.lorvedex.maherzain;

/**
 * Fills the track-info fields from the lookup result and switches from dialog 3 to dialog 2.
 */
final class Audio526210InfoCallback implements TrackInfoCallback {
	final Audio526210 owner;
	final AudioItem item;

	Audio526210InfoCallback(Audio526210 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, just with empty artist, album and year.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.populateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoDialog();
		owner.showDialog(2);
	}
}

package com.lorvedex.maherzain;

/**
 * Opens the track-info dialog using only the item's own title and description.
 */
final class Audio526210InfoRunnable implements Runnable {
	final Audio526210 owner;
	final AudioItem item;

	Audio526210InfoRunnable(Audio526210 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		// Unlike the callback, the dialog is refreshed before the fields are filled, so the
		// refresh sees the cleared state.
		owner.refreshTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.populateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

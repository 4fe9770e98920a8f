/*
 * Receives a BookInfo result, closes dialog 3, and clears the owner's pending task and item. It
 * fills the owner's track-info fields from the item's title and description and the info's artist,
 * album and year, using empty strings when info is null. Then it resets the scroll to 0 and shows
 * dialog 2.
 */
package com.lorvedex.maherzain;

final class Audio526210InfoCallback implements ResultProcessor<BookInfo> {
	final Audio526210 owner;
	final AudioItem item;

	Audio526210InfoCallback(Audio526210 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(BookInfo info) {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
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
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}

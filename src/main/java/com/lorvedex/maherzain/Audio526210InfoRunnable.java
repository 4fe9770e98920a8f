/*
 * Shows track info without fetched data: it closes dialog 3, clears the owner's pending task and
 * item, and takes the title and description from the item. The remaining track-info fields are set
 * to empty strings before the scroll is reset and dialog 2 is shown.
 */
package com.lorvedex.maherzain;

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
		owner.pendingTask = null;
		// Unlike the callback, the pending item is cleared before the fields are filled.
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

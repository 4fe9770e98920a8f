/*
 * Shows track info from the AudioItem alone. It closes dialog 3, clears the pending task, sets
 * title and description from the item, leaves artist, album, year and shoutcast empty, and opens
 * dialog 2.
 */
package com.lorvedex.maherzain;

final class TrackInfoLoadedRunnable implements Runnable {
	
	final AudioItem item;
	
	final Audio526200 activity;
	
	TrackInfoLoadedRunnable(Audio526200 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.infoLoadTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}

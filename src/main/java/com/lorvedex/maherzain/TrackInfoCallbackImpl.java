/*
 * Takes the result of a track-info lookup for one AudioItem, copies the item and the result into
 * the activity's track-info fields, and swaps dialog 3 for dialog 2.
 */
package com.lorvedex.maherzain;

final class TrackInfoCallbackImpl implements
		ResultProcessor<BookInfo> {
	
	final Audio526200 activity;
	
	final AudioItem item;
	
	TrackInfoCallbackImpl(Audio526200 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(BookInfo info) {
		// Dialog 3 shows the progress of fetching the track info, dialog 2 shows the track info
		activity.removeDialog(3);
		activity.infoLoadTask = null;
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoItem = null;
		activity.showDialog(2);
	}

}

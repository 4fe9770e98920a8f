/*
 * Takes a BookInfo lookup result, removes dialog 3, fills audio's track-info fields from the item
 * and result, then shows dialog 2.
 */
package com.lorvedex.maherzain;

final class Audio526204InfoCallback implements ResultProcessor<BookInfo> {
	final Audio526204 audio;
	final AudioItem item;

	Audio526204InfoCallback(Audio526204 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void onResult(BookInfo trackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of keeping an earlier track's
		// values.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}

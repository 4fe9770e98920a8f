/*
 * Shows dialog 2 with only the item's title and description, blanking artist, album, year and
 * shoutcast so no earlier track's values remain.
 */
package com.lorvedex.maherzain;

final class Audio526204InfoRunnable implements Runnable {
	final Audio526204 audio;
	final AudioItem item;

	Audio526204InfoRunnable(Audio526204 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}

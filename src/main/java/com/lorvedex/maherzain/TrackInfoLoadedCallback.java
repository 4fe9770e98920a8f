/*
 * Shows fetched BookInfo in Audio526201's info dialog, with title and description from the
 * AudioItem and artist, album and year from the result.
 */
package com.lorvedex.maherzain;

/*
 * Callback for displaying Track Info.
 */
final class TrackInfoLoadedCallback implements ResultProcessor<BookInfo>
{
	final Audio526201 audio;
	final AudioItem item;

	TrackInfoLoadedCallback(final Audio526201 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final BookInfo trackInfo)
	{
		audio.removeDialog(3);

		audio.closeInfo();

		audio.infoTitle = item.title;

		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null)
		{
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoYear = trackInfo.year;
		}
		else
		{
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}

		audio.infoShoutcast = "";
		audio.infoDescription = item.description;

		audio.trackInfoReady();

		audio.showingInfo = true;

		audio.showDialog(2);
	}
}

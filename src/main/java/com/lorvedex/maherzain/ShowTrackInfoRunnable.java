/*
 * Fills Audio526201's info fields from an AudioItem alone, leaving artist, album, year and
 * shoutcast empty, then opens the info dialog.
 */
package com.lorvedex.maherzain;

/*
 * Runnable that displays track info based on the AudioItem passed.
 */
final class ShowTrackInfoRunnable implements Runnable
{
	final Audio526201 audio;
	final AudioItem item;

	ShowTrackInfoRunnable(final Audio526201 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.closeInfo();

		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";

		audio.infoShoutcast = "";
		audio.infoDescription = item.description;

		// Called only after all info fields are set.
		audio.trackInfoReady();

		audio.showingInfo = true;

		audio.showDialog(2);
	}
}

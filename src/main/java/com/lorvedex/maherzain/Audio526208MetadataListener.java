/*
 * Passes the outcome of a metadata fetch for one audio item to the player: a success shows its
 * track info, and some failures store the returned text.
 */
package com.lorvedex.maherzain;

final class Audio526208MetadataListener implements MetadataFetchTask.AudioItemListener
{
	final Audio526208 outer;
	final AudioItem item;

	Audio526208MetadataListener(Audio526208 player, AudioItem audioItem)
	{
		outer = player;
		item = audioItem;
	}

	@Override
	public final void onResult(StreamInfo streamInfo)
	{
		outer.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onFailure(String html, int resultCode)
	{
		// Only results -3 and -1 record the text as lastBadHtml.
		if (resultCode != -3 && resultCode != -1) {
			// Any other failure code leaves the earlier lastBadHtml in place.
			return;
		}
		outer.lastBadHtml = html;
	}
}

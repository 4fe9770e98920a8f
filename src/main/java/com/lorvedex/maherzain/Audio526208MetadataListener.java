package com.lorvedex.maherzain;

/**
 * Forwards dialog results for one audio item back to the owning Audio526208.
 */
final class Audio526208MetadataListener implements MetadataFetchTask.AudioItemListener
{
	final Audio526208 outer;
	final AudioItem item;

	Audio526208MetadataListener(Audio526208 audio526208, AudioItem audioItem)
	{
		outer = audio526208;
		item = audioItem;
	}

	@Override
	public final void onResult(StreamInfo s)
	{
		outer.showTrackInfo(item, s);
	}

	@Override
	public final void onFailure(String s, int i)
	{
		// Only results -3 and -1 record the text as lastBadHtml.
		if (i != -3 && i != -1) {
			return;
		}
		outer.lastBadHtml = s;
	}
}

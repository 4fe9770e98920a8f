package com.lorvedex.maherzain;

/**
 * Forwards dialog results for one audio item back to the owning Audio526208.
 */
final class Audio526208$16 implements DialogHost.ItemListener
{
	final Audio526208 outer;
	final AudioItem item;

	Audio526208$16(Audio526208 audio526208, AudioItem audioItem)
	{
		outer = audio526208;
		item = audioItem;
	}

	@Override
	public final void onItemLoaded(FileEntry s)
	{
		outer.downloadPlaylist(item, s);
	}

	@Override
	public final void onFileNameResult(String s, int i)
	{
		// Only results -3 and -1 update the stored file name.
		if (i != -3 && i != -1) {
			return;
		}
		outer.selectedFileName = s;
	}
}

/*
 * Shows track info from the audio item alone: title and description come from the item, the other
 * fields are blanked, and dialog 3 gives way to dialog 2.
 */
package com.lorvedex.maherzain;

final class Audio526208InfoRunnable implements Runnable
{
	final Audio526208 outer;
	final AudioItem item;

	Audio526208InfoRunnable(Audio526208 player, AudioItem audioItem)
	{
		outer = player;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoShowing = true;
		outer.showDialog(2);
	}
}

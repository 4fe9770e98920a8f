/*
 * Takes a BookInfo result for one audio item and fills the player's track-info fields from it and
 * from the item, then swaps dialog 3 for dialog 2.
 */
package com.lorvedex.maherzain;

final class Audio526208InfoCallback implements ResultProcessor<BookInfo>
{
	final Audio526208 outer;
	final AudioItem item;

	Audio526208InfoCallback(Audio526208 player, AudioItem audioItem)
	{
		outer = player;
		item = audioItem;
	}

	@Override
	public final void onResult(BookInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.trackInfoTitle = item.title;
		// A null result blanks the artist, album and year fields instead of failing.
		if(trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoShowing = true;
		outer.showDialog(2);
	}
}

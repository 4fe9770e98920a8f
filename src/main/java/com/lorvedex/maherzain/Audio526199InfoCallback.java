/*
 * Handles a BookInfo lookup result for one item: it closes dialog 3, clears the pending loader and
 * item, fills the activity's track-info fields from the item and the result, and then opens dialog
 * 2.
 */
package com.lorvedex.maherzain;

final class Audio526199InfoCallback
implements ResultProcessor<BookInfo>
{
  final Audio526199 activity;
  final AudioItem item;

  Audio526199InfoCallback(Audio526199 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(BookInfo info)
  {
    this.activity.removeDialog(3);
    this.activity.currentLoader = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year as empty strings rather than null.
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.pendingTrackItem = null;
    this.activity.showDialog(2);
  }
}

/*
 * Shows track info for one item without any lookup result: it closes dialog 3, clears the pending
 * loader and item, takes title and description from the item, blanks the other fields and opens
 * dialog 2.
 */
package com.lorvedex.maherzain;

final class Audio526199InfoRunnable
  implements Runnable
{
  final Audio526199 activity;
  final AudioItem item;

  Audio526199InfoRunnable(Audio526199 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.currentLoader = null;
    this.activity.pendingTrackItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}

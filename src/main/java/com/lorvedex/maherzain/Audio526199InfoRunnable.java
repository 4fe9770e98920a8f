package com.lorvedex.maherzain;

/**
 * Fallback that shows dialog 2 with only the item's title and description, with all other fields
 * empty.
 */
final class Audio526199InfoRunnable
  implements Runnable
{
  final Audio526199 this$0;
  final AudioItem val$item;

  Audio526199InfoRunnable(Audio526199 paramAudio526199, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio526199;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.currentLoader = null;
    this.this$0.pendingTrackItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}

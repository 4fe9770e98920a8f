package com.lorvedex.maherzain;

/**
 * Callback for a finished track-info lookup; it closes dialog 3 and opens dialog 2 with the
 * results.
 */
final class Audio526199InfoCallback
implements ResultProcessor<BookInfo>
{
  final Audio526199 this$0;
  final AudioItem val$item;

  Audio526199InfoCallback(Audio526199 paramAudio526199, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio526199;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onResult(BookInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.currentLoader = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    // Without info the artist, album and year are set to empty strings, so no earlier track's
    // values are left showing.
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // The shoutcast field is always cleared here.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.pendingTrackItem = null;
    // The dialog is shown last, after every field and the showingTrackInfo flag have been set.
    this.this$0.showDialog(2);
  }
}

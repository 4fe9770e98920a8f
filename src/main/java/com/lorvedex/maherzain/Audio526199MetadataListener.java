package com.lorvedex.maherzain;

/**
 * Picker listener for one audio item; the item is captured when the dialog is opened.
 */
final class Audio526199MetadataListener
  implements MetadataFetchTask.AudioItemListener
{
  final Audio526199 this$0;
  final AudioItem val$item;

  Audio526199MetadataListener(Audio526199 paramAudio526199, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio526199;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onResult(StreamInfo paramStreamInfo)
  {
    this.this$0.showTrackInfo(this.val$item, paramStreamInfo);
  }

  @Override
  public final void onFailure(String paramString, int paramInt)
  {
    // Only fail types -3 and -1 record the returned text as lastBadHtml.
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastBadHtml = paramString;
  }
}

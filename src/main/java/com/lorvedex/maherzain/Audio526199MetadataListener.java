/*
 * Passes a successful metadata fetch for one item on to the activity's showTrackInfo; a failed
 * fetch shows nothing and at most keeps the returned text.
 */
package com.lorvedex.maherzain;

final class Audio526199MetadataListener
  implements MetadataFetchTask.AudioItemListener
{
  final Audio526199 activity;
  final AudioItem item;

  Audio526199MetadataListener(Audio526199 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(StreamInfo info)
  {
    this.activity.showTrackInfo(this.item, info);
  }

  @Override
  public final void onFailure(String html, int failType)
  {
    // Only fail types -3 and -1 record the returned text as lastBadHtml.
    if ((failType == -3) || (failType == -1))
      this.activity.lastBadHtml = html;
  }
}

/*
 * Routes fetch results for one AudioItem back to its owner: success hands the item and stream info
 * to onTrackInfoFetched, and failure only records the response text.
 */
package com.lorvedex.maherzain;

final class Audio526202ItemListener implements MetadataFetchTask.AudioItemListener {
  final Audio526202 owner;
  final AudioItem item;

  Audio526202ItemListener(final Audio526202 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onInfoFetched(final StreamInfo streamInfo) {
    owner.onTrackInfoFetched(item, streamInfo);
  }

  @Override
  public final void onFetchFailed(final String response, final int errorCode) {
    // Only error codes -3 and -1 keep the response in lastBadHtml; other codes are ignored.
    switch (errorCode) {
    case -3:
    case -1:
      owner.lastBadHtml = response;
      break;
    }
  }
}

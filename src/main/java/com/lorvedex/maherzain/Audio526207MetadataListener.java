/*
 * Passes a stream-metadata result for one item to the outer object's showShoutcastTrackInfo.
 */
package com.lorvedex.maherzain;

final class Audio526207MetadataListener implements MetadataFetchTask.AudioItemListener {
    final Audio526207 outer;
    final AudioItem item;

    Audio526207MetadataListener(Audio526207 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo streaminfo) {
        outer.showShoutcastTrackInfo(item, streaminfo);
    }

    @Override
    public final void onFailure(String html, int code) {
        // Only codes -3 and -1 store the failing HTML in lastBadHtml; any other code is ignored
        // and leaves the earlier value in place.
        switch (code) {
            case -3:
            case -1:
                outer.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}

package com.lorvedex.maherzain;

/**
 * Track info loading listener of the associated track
 */
final class TrackInfoListener implements MetadataFetchTask.AudioItemListener {
    final Audio526209 outer;
    final AudioItem item;

    TrackInfoListener(final Audio526209 audio526209, final AudioItem audioItem) {
        this.outer = audio526209;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo si) {
        // Passes the stream info on together with the track it was requested for.
        this.outer.showTrackInfo(this.item, si);
    }

    @Override
    public final void onFailure(String msg, int code) {
        // Only the messages for error codes -3 and -1 are kept.
        if (code != -3
                && code != -1) return;

        this.outer.lastBadHtml = msg;
    }
}

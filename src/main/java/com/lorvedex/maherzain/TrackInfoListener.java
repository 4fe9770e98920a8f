package com.lorvedex.maherzain;

/**
 * Track info loading listener of the associated track
 */
final class TrackInfoListener implements MetadataFetchTask.AudioItemListener {
    final Audio526209 outer;
    final AudioItem item;

    TrackInfoListener(final Audio526209 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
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

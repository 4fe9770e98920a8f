/*
 * Forwards a fetched stream's info for one item to the player's track-info display; on failure it
 * keeps the returned HTML only for result codes -3 and -1.
 */
package com.lorvedex.maherzain;

final class Audio526205MetadataListener implements MetadataFetchTask.AudioItemListener {
    final Audio526205 outer;
    final AudioItem item;

    Audio526205MetadataListener(Audio526205 player, AudioItem item) {
        this.outer = player;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        this.outer.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onFailure(String html, int resultCode) {
        if (resultCode == -3 || resultCode == -1) {
            this.outer.lastBadHtml = html;
        }
    }

}

package com.lorvedex.maherzain;

final class Audio526207InfoRunnable implements Runnable {
    final Audio526207 this$0;
    final AudioItem val$a;

    Audio526207InfoRunnable(Audio526207 audio, AudioItem audioitem) {
        this$0 = audio;
        val$a = audioitem;
    }

    /**
     * Fallback that opens dialog 2 with only the item's title and description, every fetched field
     * left empty.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}

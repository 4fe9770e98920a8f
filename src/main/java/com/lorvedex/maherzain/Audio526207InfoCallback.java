package com.lorvedex.maherzain;

final class Audio526207InfoCallback implements ResultProcessor<BookInfo> {
    final Audio526207 this$0;
    final AudioItem val$a;

    Audio526207InfoCallback(Audio526207 audio, AudioItem audioitem) {
        this$0 = audio;
        val$a = audioitem;
    }

    /**
     * Dismisses dialog 3 and shows dialog 2 with the fetched details; a null trackinfo leaves
     * artist, album and year empty while title and description come from the item.
     */
    @Override
    public final void onResult(BookInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.trackInfoTitle = val$a.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
}

package com.lorvedex.maherzain;

final class Audio526207MetadataListener implements MetadataFetchTask.AudioItemListener {
    final Audio526207 this$0;
    final AudioItem val$a;

    Audio526207MetadataListener(Audio526207 audio, AudioItem audioitem) {
        this$0 = audio;
        val$a = audioitem;
    }

    @Override
    public final void onResult(StreamInfo streaminfo) {
        this$0.showShoutcastTrackInfo(val$a, streaminfo);
    }

    /**
     * Only codes -3 and -1 keep the returned HTML in lastBadHtml; other codes are ignored.
     */
    @Override
    public final void onFailure(String html, int code) {
        switch (code) {
            case -3:
            case -1:
                this$0.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}

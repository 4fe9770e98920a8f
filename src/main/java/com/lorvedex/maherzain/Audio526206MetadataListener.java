package com.lorvedex.maherzain;

final class Audio526206MetadataListener
    implements MetadataFetchTask.AudioItemListener {
    
    Audio526206MetadataListener(Audio526206 a, AudioItem audioitem) {
        activity = a;
        item = audioitem;
    }
    
    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        Audio526206.access$3300(activity, item, streaminfo);
    }
    
    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the returned text as lastBadHtml; other codes are
        // ignored.
        if (i == -3 || i == -1) {
            activity.lastBadHtml = s;
            return;
        }
        
    }

    final Audio526206 activity;
    final AudioItem item;
}

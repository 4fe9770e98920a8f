/*
 * Forwards stream info for one item to the activity. On error code -3 or -1 it keeps the response
 * text in the activity's lastBadHtml, and any other error code is ignored.
 */
package com.lorvedex.maherzain;

final class Audio526206MetadataListener
    implements MetadataFetchTask.AudioItemListener {
    
    Audio526206MetadataListener(Audio526206 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Audio526206.access$3300(activity, item, streamInfo);
    }
    
    @Override
    public final void onError(String response, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = response;
            return;
        }
        
    }

    final Audio526206 activity;
    final AudioItem item;
}

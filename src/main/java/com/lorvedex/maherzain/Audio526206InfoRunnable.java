/*
 * Dismisses dialog 3 and opens dialog 2 showing the item's title and description only, with the
 * artist, album, year and shoutcast fields set to empty strings.
 */
package com.lorvedex.maherzain;

final class Audio526206InfoRunnable
    implements Runnable {
    
    Audio526206InfoRunnable(Audio526206 activity, AudioItem item) {
	this.activity = activity;
	this.item = item;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio526206.access$5300(activity);
        Audio526206.access$5500(activity);
        // The activity fields are filled before showingTrackInfo is set and dialog 2 is shown, so
        // the dialog opens with this item's values.
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        Audio526206.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
    
    final Audio526206 activity;
    final AudioItem item;
}

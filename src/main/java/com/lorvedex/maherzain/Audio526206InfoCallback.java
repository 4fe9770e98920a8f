/*
 * Receives track info for one item, dismisses dialog 3, copies the item's title and description
 * plus the artist, album and year into the activity's track-info fields, then marks the info as
 * showing and opens dialog 2.
 */
package com.lorvedex.maherzain;

final class Audio526206InfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio526206 activity;
    
    Audio526206InfoCallback(Audio526206 activity, AudioItem item) {
	this.activity = activity;
	this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio526206.access$5300(activity);
        activity.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year as empty strings, so the dialog still
        // opens with the title and description; the shoutcast field is cleared in both cases.
        if (trackInfo != null) {
	    activity.trackInfoArtist = trackInfo.artist;
	    activity.trackInfoAlbum = trackInfo.album;
	    activity.trackInfoYear = trackInfo.year;
        } else {
	    activity.trackInfoArtist = "";
	    activity.trackInfoAlbum = "";
	    activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        Audio526206.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio526206.access$5500(activity);
        activity.showDialog(2);
    }
}

package com.lorvedex.maherzain;

/**
 * Calback for when all available metadata is acquired.
 * 
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Audio526203 owner;
	final AudioItem item;
	
    /**
     * Constructor.
     */
    TrackInfoLoadedCallback(final Audio526203 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
     * Handles the case where all available metadata has been acquired.
     */
@Override
public final void onTrackInfo(final TrackInfo trackInfo) {
	// Dialog 3 is the loading dialog, closed before the track info dialog (2) is shown.
	owner.removeDialog(3);
	owner.dismissTrackInfoErrorToast();
	// Set artist, album, and year (if available), or empty strings
	owner.trackInfoTitle = item.c;
	if (trackInfo != null) {
		owner.trackInfoArtist = trackInfo.c;
		owner.trackInfoAlbum = trackInfo.d;
		owner.trackInfoYear = trackInfo.e;
	} else {
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
	}
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.d;
	owner.setupTrackInfoDialog();
	owner.showingTrackInfo = true;
	owner.prepareTrackInfo();
	owner.showDialog(2);
	}
}

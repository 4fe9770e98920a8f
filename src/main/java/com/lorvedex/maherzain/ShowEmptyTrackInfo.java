package com.lorvedex.maherzain;

/**
 * Sets up an 'empty' track info dialog, with track and description fields, and empty
 * fields for everything else. 
 */
final class ShowEmptyTrackInfo implements Runnable {
	final Audio526203 owner;
	final AudioItem item;
	
    /**
     * Constructor.
     */
    ShowEmptyTrackInfo(final Audio526203 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
    
    /**
     * Removes the loading dialog and shows the track info dialog.
     */
    @Override
    public final void run() {
		// Closes the loading dialog first so it doesn't stay over the info dialog.
		owner.removeDialog(3);
		owner.metadataLoader = null;
    	// Unlike TrackInfoLoadedCallback, this runs before the fields are set.
    	owner.pendingItem = null;
    	// Set title and description, and empty everything else
    	owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

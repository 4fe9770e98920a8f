package com.lorvedex.maherzain;

/**
 * Listener for TrackInfo items.
 * 
 */
final class TrackInfoItemListener implements MetadataFetchTask.AudioItemListener {
	final Audio526203 owner;
	final AudioItem item;
	
    /**
     * Constructor.
     * 
     * @param owner Owner/outer instance.
     * @param item AudioItem that might possess a one-to-one TrackInfo object.
     */
    TrackInfoItemListener(final Audio526203 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
     * Handles the case where the one-to-one TrackInfo for this item is
     * acquired.
     */
    @Override
    public final void onResult(final StreamInfo streamInfo) {
    	owner.showTrackInfo(item, streamInfo);
    }
    
    /**
     * Handles the case where the one-to-one TrackInfo for this item is
     * not acquired.
     */
    @Override
    public final void onFailure(final String html, final int errorCode) {
    	switch (errorCode) {
    	// Only these two codes keep the returned HTML on the owner; other codes are ignored.
    	case -3:
    	case -1:
    		// Keep the returned text for these error codes.
    		owner.lastBadHtml = html;
    		break;
    	}
    }
}

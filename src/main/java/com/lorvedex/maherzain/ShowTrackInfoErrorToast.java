package com.lorvedex.maherzain;

import android.widget.Toast;

/**
 * Runnable to show toast message if a metadata fetch task failed to
 * retrieve any metadata.
 * 
 */
final class ShowTrackInfoErrorToast implements Runnable {
	final Audio526203 owner;
	
    /**
     * Constructor.
     * 
     * @param owner Owner/outer instance.
     */
    ShowTrackInfoErrorToast(final Audio526203 owner) {
		this.owner = owner;
	}
    
    /**
     * Removes the loading dialog and shows the error toast.
     */
    @Override
    public final void run() {
		// Closes the loading dialog; the toast then reports that no metadata was retrieved.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}
}

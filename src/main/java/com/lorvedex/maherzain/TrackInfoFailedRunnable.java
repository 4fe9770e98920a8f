/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.lorvedex.maherzain;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	
	final Audio526200 activity;
	
	TrackInfoFailedRunnable(Audio526200 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}

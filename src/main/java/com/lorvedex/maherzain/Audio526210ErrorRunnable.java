/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package com.lorvedex.maherzain;

import android.widget.Toast;

final class Audio526210ErrorRunnable implements Runnable {
	final Audio526210 owner;

	Audio526210ErrorRunnable(Audio526210 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

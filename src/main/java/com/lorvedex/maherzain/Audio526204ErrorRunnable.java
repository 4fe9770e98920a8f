/*
 * Removes dialog 3 from audio and shows a long toast saying track info could not be fetched.
 */
package com.lorvedex.maherzain;

import android.widget.Toast;

final class Audio526204ErrorRunnable implements Runnable {
	final Audio526204 audio;

	Audio526204ErrorRunnable(Audio526204 audio) {
		this.audio = audio;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

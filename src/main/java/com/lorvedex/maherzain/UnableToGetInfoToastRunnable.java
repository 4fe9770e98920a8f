package com.lorvedex.maherzain;

import android.widget.Toast;

/*
 * Runnable that shows a Toast indicating that the current Track's Info is unavailable.
 */
final class UnableToGetInfoToastRunnable implements Runnable
{
	final Audio526201 audio;

	UnableToGetInfoToastRunnable(final Audio526201 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Dialog 3 is removed first so it does not stay open behind the toast.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Removes dialog 3 from the given player, then shows a long toast saying track info could not be
 * fetched.
 */
package com.lorvedex.maherzain;

import android.widget.Toast;

final class Audio526208ErrorRunnable implements Runnable
{
	final Audio526208 outer;

	Audio526208ErrorRunnable(Audio526208 player)
	{
		outer = player;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

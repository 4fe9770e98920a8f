/*
 * Dismisses dialog 3 on the activity and shows a long toast saying that track info could not be
 * fetched.
 */
package com.lorvedex.maherzain;

import android.widget.Toast;

final class Audio526206ErrorRunnable
    implements Runnable {
    
    Audio526206ErrorRunnable(Audio526206 activity) {
	this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Audio526206 activity;
}

/*
 * Dismisses dialog 3 on the activity and shows a long toast saying the track info could not be
 * obtained.
 */
package com.lorvedex.maherzain;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio526209 outer;

    TrackInfoErrorRunnable(final Audio526209 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
